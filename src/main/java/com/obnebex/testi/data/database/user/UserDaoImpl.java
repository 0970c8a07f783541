/*
 * Persists User records in a users table and reads them back by id. insert writes a whole User in
 * one transaction through the insertion adapter, whose bind step copies 25 getters onto 25
 * numbered placeholders. getUserById returns an RxJava Single that queries lazily and turns the
 * first matching row back into a User through cursorToUser. Both directions share one
 * StringListConverter for the nearByLocations list, store booleans as 0 or 1, and must agree on
 * the same 25 columns, so adding a field means changing createQuery, bind, cursorToUser and the
 * User constructor call together.
 */
package com.obnebex.testi.data.database.user;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.obnebex.testi.constants.StringListConverter;
import com.obnebex.testi.data.User;

import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.Callable;

public final class UserDaoImpl implements UserDao {
  /**
   * Every statement here runs against this database; getUserById captures it in its callable, so
   * it is used when the Single is subscribed rather than when it is built.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  /**
   * One instance serves both bind and cursorToUser, so the text serializeStringList writes is in
   * the form deserializeStringList later parses; changing one side alone would garble stored
   * nearByLocations.
   */
  private final StringListConverter stringListConverter = new StringListConverter();

  /**
   * Builds the insertion adapter up front, so insert only has to bind values and run it.
   */
  public UserDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // Keep this text in step with bind() below and with cursorToUser: 25 columns and 25
        // placeholders, bound by 1-based position in this order. With OR REPLACE, a unique-key
        // clash makes SQLite delete the old row and insert this one whole, so nothing is merged
        // from the earlier row.
        return "INSERT OR REPLACE INTO `users` (`_id`,`licenceNumber`,`theoryNumber`,`location`,`testDateAndTime`,`testDateAndTimeUT`,`token`,`premium`,`lastDateToChangeTest`,`lastDateToChangeTestUT`,`active`,`email`,`nearByLocations`,`notifyByPush`,`notifyByMail`,`notifyBySMS`,`lastFailedTime`,`irn`,`testType`,`testFee`,`testStatus`,`extendedTest`,`mobileOS`,`_created`,`_updated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 25 in the order of the column list in createQuery; each index must
      // match the column at that position, or values land in the wrong columns without any error.
      @Override
      public void bind(final SupportSQLiteStatement stmt, final User value) {
        // Nullable text fields are bound as SQL NULL rather than as an empty string, so a null
        // getter reads back as null in cursorToUser.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
        if (value.getLicenceNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLicenceNumber());
        }
        if (value.getTheoryNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTheoryNumber());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLocation());
        }
        if (value.getTestDateAndTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTestDateAndTime());
        }
        // The long fields are primitives with no null case; a value such as 0 is stored as 0 and
        // read back as 0.
        stmt.bindLong(6, value.getTestDateAndTimeUT());
        if (value.getToken() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getToken());
        }
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as integers: true becomes 1 and false
        // becomes 0.
        _tmp = value.getPremium() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (value.getLastDateToChangeTest() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLastDateToChangeTest());
        }
        stmt.bindLong(10, value.getLastDateToChangeTestUT());
        final int _tmp_1;
        _tmp_1 = value.getActive() ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
        if (value.getEmail() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getEmail());
        }
        // The list is flattened to one text value by the shared converter; if the converter hands
        // back null, the column is stored as SQL NULL.
        final String _tmp_2 = stringListConverter.serializeStringList(value.getNearByLocations());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
        final int _tmp_3;
        _tmp_3 = value.getNotifyByPush() ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getNotifyByMail() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getNotifyBySMS() ? 1 : 0;
        stmt.bindLong(16, _tmp_5);
        if (value.getLastFailedTime() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLastFailedTime());
        }
        if (value.getIrn() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getIrn());
        }
        if (value.getTestType() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getTestType());
        }
        if (value.getTestFee() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getTestFee());
        }
        if (value.getTestStatus() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getTestStatus());
        }
        if (value.getExtendedTest() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getExtendedTest());
        }
        if (value.getMobileOS() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getMobileOS());
        }
        if (value.get_created() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.get_created());
        }
        if (value.get_updated() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.get_updated());
        }
      }
    };
    // Delete and update adapters are built but never kept.
    new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `users` WHERE `_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final User value) {
      }
    };
    new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `users` SET `_id` = ?,`licenceNumber` = ?,`theoryNumber` = ?,`location` = ?,`testDateAndTime` = ?,`testDateAndTimeUT` = ?,`token` = ?,`premium` = ?,`lastDateToChangeTest` = ?,`lastDateToChangeTestUT` = ?,`active` = ?,`email` = ?,`nearByLocations` = ?,`notifyByPush` = ?,`notifyByMail` = ?,`notifyBySMS` = ?,`lastFailedTime` = ?,`irn` = ?,`testType` = ?,`testFee` = ?,`testStatus` = ?,`extendedTest` = ?,`mobileOS` = ?,`_created` = ?,`_updated` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final User value) {
      }
    };
  }

  /**
   * Runs synchronously on the calling thread; if the insert throws, the exception propagates after
   * the transaction has been ended without being marked successful, so nothing from it is
   * committed.
   */
  @Override
  public void insert(final User user) {
    // endTransaction() sits in finally so it runs even when insert(user) throws.
    // setTransactionSuccessful() is reached only when the insert returns normally.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Builds and binds the query when called but runs it each time the returned Single is
   * subscribed; the Single either succeeds with a User or fails with EmptyResultSetException, and
   * never emits null.
   */
  @Override
  public Single<User> getUserById(final String userId) {
    final String _sql = "SELECT * FROM users WHERE _id = ?";
    // Takes a statement from Room's pool with room for one argument, matching the single
    // placeholder in _sql; it is handed back only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL, and `_id = NULL` is never true in SQL, so a null userId always
    // ends in EmptyResultSetException.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    return RxRoom.createSingle(new Callable<User>() {
      @Override
      public  User call() {
        // Runs the bound statement against __db and returns a cursor that the finally block below
        // closes.
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final User _result;
          // Only the first row is mapped; if several rows matched, the rest are ignored. With no
          // row, moveToFirst returns false and the result stays null.
          if (_cursor.moveToFirst()) {
            _result =  cursorToUser(_cursor);
          } else {
            _result = null;
          }
          // cursorToUser never returns null, so this branch is taken only when the query matched
          // no row; the error message carries the SQL text of the failed lookup.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor whether mapping succeeds or throws, including the
          // EmptyResultSetException thrown just above.
          _cursor.close();
        }
      }

      // The pooled statement is released when the callable is garbage-collected, not after each
      // run, so every subscription to the same Single reuses the statement and its bound id.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Maps the row the cursor currently points at, so the caller must position it first, as
   * getUserById does with moveToFirst. Columns are found by name, not position, so their order in
   * the result does not matter; a name the cursor lacks gives -1, and that field falls back to a
   * default: null for text and the list, 0 for longs, false for flags.
   */
  private User cursorToUser(final Cursor _cursor) {
    // With SELECT * every stored column is present, so the -1 branches below apply only when a
    // cursor from a narrower query is passed in.
    final int _cursorIndexOfRecordId = _cursor.getColumnIndex("_id");
    final int _cursorIndexOfLicenceNumber = _cursor.getColumnIndex("licenceNumber");
    final int _cursorIndexOfTheoryNumber = _cursor.getColumnIndex("theoryNumber");
    final int _cursorIndexOfLocation = _cursor.getColumnIndex("location");
    final int _cursorIndexOfTestDateAndTime = _cursor.getColumnIndex("testDateAndTime");
    final int _cursorIndexOfTestDateAndTimeUt = _cursor.getColumnIndex("testDateAndTimeUT");
    final int _cursorIndexOfToken = _cursor.getColumnIndex("token");
    final int _cursorIndexOfPremium = _cursor.getColumnIndex("premium");
    final int _cursorIndexOfLastDateToChangeTest = _cursor.getColumnIndex("lastDateToChangeTest");
    final int _cursorIndexOfLastDateToChangeTestUt = _cursor.getColumnIndex("lastDateToChangeTestUT");
    final int _cursorIndexOfActive = _cursor.getColumnIndex("active");
    final int _cursorIndexOfEmail = _cursor.getColumnIndex("email");
    final int _cursorIndexOfNearByLocations = _cursor.getColumnIndex("nearByLocations");
    final int _cursorIndexOfNotifyByPush = _cursor.getColumnIndex("notifyByPush");
    final int _cursorIndexOfNotifyByMail = _cursor.getColumnIndex("notifyByMail");
    final int _cursorIndexOfNotifyBySms = _cursor.getColumnIndex("notifyBySMS");
    final int _cursorIndexOfLastFailedTime = _cursor.getColumnIndex("lastFailedTime");
    final int _cursorIndexOfIrn = _cursor.getColumnIndex("irn");
    final int _cursorIndexOfTestType = _cursor.getColumnIndex("testType");
    final int _cursorIndexOfTestFee = _cursor.getColumnIndex("testFee");
    final int _cursorIndexOfTestStatus = _cursor.getColumnIndex("testStatus");
    final int _cursorIndexOfExtendedTest = _cursor.getColumnIndex("extendedTest");
    final int _cursorIndexOfMobileOs = _cursor.getColumnIndex("mobileOS");
    final int _cursorIndexOfCreated = _cursor.getColumnIndex("_created");
    final int _cursorIndexOfUpdated = _cursor.getColumnIndex("_updated");

    final String _tmpRecordId;
    // For example, a cursor without an _id column yields a User whose _id is null rather than an
    // error.
    if (_cursorIndexOfRecordId == -1) {
      _tmpRecordId = null;
    } else {
      _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
    }
    final String _tmpLicenceNumber;
    if (_cursorIndexOfLicenceNumber == -1) {
      _tmpLicenceNumber = null;
    } else {
      _tmpLicenceNumber = _cursor.getString(_cursorIndexOfLicenceNumber);
    }
    final String _tmpTheoryNumber;
    if (_cursorIndexOfTheoryNumber == -1) {
      _tmpTheoryNumber = null;
    } else {
      _tmpTheoryNumber = _cursor.getString(_cursorIndexOfTheoryNumber);
    }
    final String _tmpLocation;
    if (_cursorIndexOfLocation == -1) {
      _tmpLocation = null;
    } else {
      _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
    }
    final String _tmpTestDateAndTime;
    if (_cursorIndexOfTestDateAndTime == -1) {
      _tmpTestDateAndTime = null;
    } else {
      _tmpTestDateAndTime = _cursor.getString(_cursorIndexOfTestDateAndTime);
    }
    final long _tmpTestDateAndTimeUt;
    if (_cursorIndexOfTestDateAndTimeUt == -1) {
      _tmpTestDateAndTimeUt = 0;
    } else {
      _tmpTestDateAndTimeUt = _cursor.getLong(_cursorIndexOfTestDateAndTimeUt);
    }
    final String _tmpToken;
    if (_cursorIndexOfToken == -1) {
      _tmpToken = null;
    } else {
      _tmpToken = _cursor.getString(_cursorIndexOfToken);
    }
    final boolean _tmpPremium;
    if (_cursorIndexOfPremium == -1) {
      _tmpPremium = false;
    } else {
      final int _tmp;
      _tmp = _cursor.getInt(_cursorIndexOfPremium);
      // Any nonzero value reads as true: a stored 1 gives true and 0 gives false, matching how
      // bind writes flags.
      _tmpPremium = _tmp != 0;
    }
    final String _tmpLastDateToChangeTest;
    if (_cursorIndexOfLastDateToChangeTest == -1) {
      _tmpLastDateToChangeTest = null;
    } else {
      _tmpLastDateToChangeTest = _cursor.getString(_cursorIndexOfLastDateToChangeTest);
    }
    final long _tmpLastDateToChangeTestUt;
    if (_cursorIndexOfLastDateToChangeTestUt == -1) {
      _tmpLastDateToChangeTestUt = 0;
    } else {
      _tmpLastDateToChangeTestUt = _cursor.getLong(_cursorIndexOfLastDateToChangeTestUt);
    }
    final boolean _tmpActive;
    if (_cursorIndexOfActive == -1) {
      _tmpActive = false;
    } else {
      final int _tmp_1;
      _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
      _tmpActive = _tmp_1 != 0;
    }
    final String _tmpEmail;
    if (_cursorIndexOfEmail == -1) {
      _tmpEmail = null;
    } else {
      _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
    }
    final List<String> _tmpNearByLocations;
    if (_cursorIndexOfNearByLocations == -1) {
      _tmpNearByLocations = null;
    } else {
      final String _tmp_2;
      _tmp_2 = _cursor.getString(_cursorIndexOfNearByLocations);
      // The raw text, which may be null when the column holds SQL NULL, goes to the same converter
      // that produced it in bind.
      _tmpNearByLocations = stringListConverter.deserializeStringList(_tmp_2);
    }
    final boolean _tmpNotifyByPush;
    if (_cursorIndexOfNotifyByPush == -1) {
      _tmpNotifyByPush = false;
    } else {
      final int _tmp_3;
      _tmp_3 = _cursor.getInt(_cursorIndexOfNotifyByPush);
      _tmpNotifyByPush = _tmp_3 != 0;
    }
    final boolean _tmpNotifyByMail;
    if (_cursorIndexOfNotifyByMail == -1) {
      _tmpNotifyByMail = false;
    } else {
      final int _tmp_4;
      _tmp_4 = _cursor.getInt(_cursorIndexOfNotifyByMail);
      _tmpNotifyByMail = _tmp_4 != 0;
    }
    final boolean _tmpNotifyBySMS;
    if (_cursorIndexOfNotifyBySms == -1) {
      _tmpNotifyBySMS = false;
    } else {
      final int _tmp_5;
      _tmp_5 = _cursor.getInt(_cursorIndexOfNotifyBySms);
      _tmpNotifyBySMS = _tmp_5 != 0;
    }
    final String _tmpLastFailedTime;
    if (_cursorIndexOfLastFailedTime == -1) {
      _tmpLastFailedTime = null;
    } else {
      _tmpLastFailedTime = _cursor.getString(_cursorIndexOfLastFailedTime);
    }
    final String _tmpIrn;
    if (_cursorIndexOfIrn == -1) {
      _tmpIrn = null;
    } else {
      _tmpIrn = _cursor.getString(_cursorIndexOfIrn);
    }
    final String _tmpTestType;
    if (_cursorIndexOfTestType == -1) {
      _tmpTestType = null;
    } else {
      _tmpTestType = _cursor.getString(_cursorIndexOfTestType);
    }
    final String _tmpTestFee;
    if (_cursorIndexOfTestFee == -1) {
      _tmpTestFee = null;
    } else {
      _tmpTestFee = _cursor.getString(_cursorIndexOfTestFee);
    }
    final String _tmpTestStatus;
    if (_cursorIndexOfTestStatus == -1) {
      _tmpTestStatus = null;
    } else {
      _tmpTestStatus = _cursor.getString(_cursorIndexOfTestStatus);
    }
    final String _tmpExtendedTest;
    if (_cursorIndexOfExtendedTest == -1) {
      _tmpExtendedTest = null;
    } else {
      _tmpExtendedTest = _cursor.getString(_cursorIndexOfExtendedTest);
    }
    final String _tmpMobileOs;
    if (_cursorIndexOfMobileOs == -1) {
      _tmpMobileOs = null;
    } else {
      _tmpMobileOs = _cursor.getString(_cursorIndexOfMobileOs);
    }
    final String _tmpCreated;
    if (_cursorIndexOfCreated == -1) {
      _tmpCreated = null;
    } else {
      _tmpCreated = _cursor.getString(_cursorIndexOfCreated);
    }
    final String _tmpUpdated;
    if (_cursorIndexOfUpdated == -1) {
      _tmpUpdated = null;
    } else {
      _tmpUpdated = _cursor.getString(_cursorIndexOfUpdated);
    }
    // Arguments follow the User constructor's parameter order, which is also the order of the 25
    // columns in createQuery; swapping two of the same type, such as two Strings, would still
    // compile but put values into the wrong fields.
    return new User(_tmpRecordId, _tmpLicenceNumber, _tmpTheoryNumber, _tmpLocation, _tmpTestDateAndTime, _tmpTestDateAndTimeUt, _tmpToken, _tmpPremium, _tmpLastDateToChangeTest, _tmpLastDateToChangeTestUt, _tmpActive, _tmpEmail, _tmpNearByLocations, _tmpNotifyByPush, _tmpNotifyByMail, _tmpNotifyBySMS, _tmpLastFailedTime, _tmpIrn, _tmpTestType, _tmpTestFee, _tmpTestStatus, _tmpExtendedTest, _tmpMobileOs, _tmpCreated, _tmpUpdated);
  }
}
