/*
 * Stores User records as rows of the `users` table in a RoomDatabase and reads them back, mapping
 * 25 columns to and from User's getters and its constructor. The constructor builds three
 * statement adapters, for insert, delete and update, whose placeholders are bound by column
 * position. Each write method runs one adapter inside its own database transaction. The two read
 * methods acquire a pooled query when called and return an RxJava Single that runs the query and
 * maps cursor rows only when subscribed. One converter instance turns the nearByLocations list
 * into a single string column on write and back into a list on read.
 */
package com.obnebex.testi.data.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.obnebex.testi.data.User;
import com.obnebex.testi.utils.DatabaseTypeConverters;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * All fields are final and are set in the constructor or an initializer, so an instance holds no
 * changing state between calls.
 */
public class UserDao_Impl implements UserDao {
  /**
   * Database that every adapter, transaction and query in this class runs against.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole User as one row. It is used only by insertUser, which wraps it in a
   * transaction.
   */
  private final EntityInsertionAdapter __insertionAdapterOfUser;

  /**
   * Removes rows by matching `_id` alone. The other User fields play no part in which row is
   * deleted.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUser;

  /**
   * Rewrites all 25 columns of the row whose `_id` equals the User's own `_id`.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUser;

  /**
   * Shared by both binding adapters and both read mappers, so the two conversions must agree:
   * whatever stringListToJson writes, jsonToStringList has to read back as the same list.
   */
  private final DatabaseTypeConverters __databaseTypeConverters = new DatabaseTypeConverters();

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // insert(user) gets a statement for the SQL from createQuery, lets bind fill its placeholders
    // from the User, then runs it.
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the placeholder numbers that bind uses, for example `_id` is 1,
        // `token` is 7 and `_updated` is 25. Under OR REPLACE, a row that breaks a unique or
        // primary-key constraint makes SQLite delete the existing row and insert this one instead
        // of failing.
        return "INSERT OR REPLACE INTO `users`(`_id`,`licenceNumber`,`theoryNumber`,`location`,`testDateAndTime`,`testDateAndTimeUT`,`token`,`premium`,`lastDateToChangeTest`,`lastDateToChangeTestUT`,`active`,`email`,`nearByLocations`,`notifyByPush`,`notifyByMail`,`notifyBySMS`,`lastFailedTime`,`irn`,`testType`,`testFee`,`testStatus`,`extendedTest`,`mobileOS`,`_created`,`_updated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // Every nullable string column follows this pattern: a null getter result binds SQL NULL,
        // because bindString does not accept null.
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
        // The UT value is a primitive long, so it is bound directly with no null branch.
        stmt.bindLong(6, value.getTestDateAndTimeUT());
        if (value.getToken() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getToken());
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as an integer: true binds 1 and false
        // binds 0.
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
        final String _tmp_2;
        // The list is turned into one string before binding. If the converter returns null, column
        // 13 gets NULL.
        _tmp_2 = __databaseTypeConverters.stringListToJson(value.getNearByLocations());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
        final int _tmp_3;
        // The three notify flags use the same 1/0 encoding, in columns 14, 15 and 16.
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
        // `_created` and `_updated` are stored as text exactly as the getters return them, with no
        // conversion.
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
    // handle(user) binds the key and runs the delete. The number of affected rows it returns is
    // dropped by deleteUser.
    this.__deletionAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // A null `_id` binds NULL. In SQL, `_id = NULL` is not true for any row, so such a User
        // deletes nothing.
        return "DELETE FROM `users` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
      }
    };
    // Binding must follow the SQL below: placeholders 1–25 carry the new values and 26 picks the
    // row.
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The SET list has the same column order as the insert. With OR REPLACE, new values that
        // clash with a unique constraint on another row cause that other row to be removed.
        return "UPDATE OR REPLACE `users` SET `_id` = ?,`licenceNumber` = ?,`theoryNumber` = ?,`location` = ?,`testDateAndTime` = ?,`testDateAndTimeUT` = ?,`token` = ?,`premium` = ?,`lastDateToChangeTest` = ?,`lastDateToChangeTestUT` = ?,`active` = ?,`email` = ?,`nearByLocations` = ?,`notifyByPush` = ?,`notifyByMail` = ?,`notifyBySMS` = ?,`lastFailedTime` = ?,`irn` = ?,`testType` = ?,`testFee` = ?,`testStatus` = ?,`extendedTest` = ?,`mobileOS` = ?,`_created` = ?,`_updated` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // Placeholders 1 to 25 mirror the insert adapter's bind exactly. A column added to one
        // adapter has to be added to the other in the same position.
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
        stmt.bindLong(6, value.getTestDateAndTimeUT());
        if (value.getToken() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getToken());
        }
        final int _tmp;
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
        final String _tmp_2;
        _tmp_2 = __databaseTypeConverters.stringListToJson(value.getNearByLocations());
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
        // The WHERE key is taken from the same getter as placeholder 1. The row is therefore found
        // by the User's current `_id`, and that `_id` is written back unchanged. For example, a
        // User with `_id` "u1" updates only the row whose `_id` is "u1". A User whose `_id` has no
        // row changes nothing and raises no error.
        if (value.get_id() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.get_id());
        }
      }
    };
  }

  @Override
  public void insertUser(final User user) {
    // Order matters: begin, run the adapter, mark the transaction successful, then end it in
    // finally. If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls
    // the write back.
    __db.beginTransaction();
    try {
      // The row id returned by the adapter is not passed on, so callers cannot learn it from
      // insertUser.
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUser(final User user) {
    __db.beginTransaction();
    try {
      // A User with no matching row deletes zero rows and the method still returns normally.
      __deletionAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUser(final User user) {
    __db.beginTransaction();
    try {
      // An update that matches no row commits an empty transaction and returns without any signal
      // to the caller.
      __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<User>> getAllUsers() {
    // Columns are later looked up by name, so their order in the table does not affect the
    // mapping.
    final String _sql = "SELECT * FROM users";
    // The pooled query takes zero arguments. It is acquired when getAllUsers is called, not when
    // the Single is subscribed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable delays the work: the query runs on the thread that subscribes, a second
    // subscription queries again, and an exception thrown in call reaches the subscriber as an
    // error.
    return Single.fromCallable(new Callable<List<User>>() {
      @Override
      public List<User> call() throws Exception {
        // The cursor holds database resources, so it is closed in the finally block below whether
        // the mapping succeeds or throws.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are resolved once, before the loop, so each row is read by integer
          // index. getColumnIndexOrThrow throws IllegalArgumentException for a missing column, and
          // that fails the Single.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfLicenceNumber = _cursor.getColumnIndexOrThrow("licenceNumber");
          final int _cursorIndexOfTheoryNumber = _cursor.getColumnIndexOrThrow("theoryNumber");
          final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
          final int _cursorIndexOfTestDateAndTime = _cursor.getColumnIndexOrThrow("testDateAndTime");
          final int _cursorIndexOfTestDateAndTimeUT = _cursor.getColumnIndexOrThrow("testDateAndTimeUT");
          final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
          final int _cursorIndexOfPremium = _cursor.getColumnIndexOrThrow("premium");
          final int _cursorIndexOfLastDateToChangeTest = _cursor.getColumnIndexOrThrow("lastDateToChangeTest");
          final int _cursorIndexOfLastDateToChangeTestUT = _cursor.getColumnIndexOrThrow("lastDateToChangeTestUT");
          final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
          final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
          final int _cursorIndexOfNearByLocations = _cursor.getColumnIndexOrThrow("nearByLocations");
          final int _cursorIndexOfNotifyByPush = _cursor.getColumnIndexOrThrow("notifyByPush");
          final int _cursorIndexOfNotifyByMail = _cursor.getColumnIndexOrThrow("notifyByMail");
          final int _cursorIndexOfNotifyBySMS = _cursor.getColumnIndexOrThrow("notifyBySMS");
          final int _cursorIndexOfLastFailedTime = _cursor.getColumnIndexOrThrow("lastFailedTime");
          final int _cursorIndexOfIrn = _cursor.getColumnIndexOrThrow("irn");
          final int _cursorIndexOfTestType = _cursor.getColumnIndexOrThrow("testType");
          final int _cursorIndexOfTestFee = _cursor.getColumnIndexOrThrow("testFee");
          final int _cursorIndexOfTestStatus = _cursor.getColumnIndexOrThrow("testStatus");
          final int _cursorIndexOfExtendedTest = _cursor.getColumnIndexOrThrow("extendedTest");
          final int _cursorIndexOfMobileOS = _cursor.getColumnIndexOrThrow("mobileOS");
          final int _cursorIndexOfCreated = _cursor.getColumnIndexOrThrow("_created");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("_updated");
          // The list is sized to the row count up front. An empty table gives an empty list and a
          // successful Single, unlike findUserById.
          final List<User> _result = new ArrayList<User>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext reaches the first row on its
          // first call and returns false after the last.
          while(_cursor.moveToNext()) {
            final User _item;
            final String _tmp_id;
            // getString returns null for a NULL column, and that null goes straight into the User
            // constructor.
            _tmp_id = _cursor.getString(_cursorIndexOfId);
            final String _tmpLicenceNumber;
            _tmpLicenceNumber = _cursor.getString(_cursorIndexOfLicenceNumber);
            final String _tmpTheoryNumber;
            _tmpTheoryNumber = _cursor.getString(_cursorIndexOfTheoryNumber);
            final String _tmpLocation;
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            final String _tmpTestDateAndTime;
            _tmpTestDateAndTime = _cursor.getString(_cursorIndexOfTestDateAndTime);
            final long _tmpTestDateAndTimeUT;
            _tmpTestDateAndTimeUT = _cursor.getLong(_cursorIndexOfTestDateAndTimeUT);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final boolean _tmpPremium;
            final int _tmp;
            // Any nonzero integer reads as true, so 1 gives true and 0 gives false, matching the
            // 1/0 written by both bind methods.
            _tmp = _cursor.getInt(_cursorIndexOfPremium);
            _tmpPremium = _tmp != 0;
            final String _tmpLastDateToChangeTest;
            _tmpLastDateToChangeTest = _cursor.getString(_cursorIndexOfLastDateToChangeTest);
            final long _tmpLastDateToChangeTestUT;
            _tmpLastDateToChangeTestUT = _cursor.getLong(_cursorIndexOfLastDateToChangeTestUT);
            final boolean _tmpActive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
            _tmpActive = _tmp_1 != 0;
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            final List<String> _tmpNearByLocations;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfNearByLocations);
            // Reverses the stringListToJson call in bind. The raw column string, possibly null, is
            // handed to the converter as it is.
            _tmpNearByLocations = __databaseTypeConverters.jsonToStringList(_tmp_2);
            final boolean _tmpNotifyByPush;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfNotifyByPush);
            _tmpNotifyByPush = _tmp_3 != 0;
            final boolean _tmpNotifyByMail;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfNotifyByMail);
            _tmpNotifyByMail = _tmp_4 != 0;
            final boolean _tmpNotifyBySMS;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfNotifyBySMS);
            _tmpNotifyBySMS = _tmp_5 != 0;
            final String _tmpLastFailedTime;
            _tmpLastFailedTime = _cursor.getString(_cursorIndexOfLastFailedTime);
            final String _tmpIrn;
            _tmpIrn = _cursor.getString(_cursorIndexOfIrn);
            final String _tmpTestType;
            _tmpTestType = _cursor.getString(_cursorIndexOfTestType);
            final String _tmpTestFee;
            _tmpTestFee = _cursor.getString(_cursorIndexOfTestFee);
            final String _tmpTestStatus;
            _tmpTestStatus = _cursor.getString(_cursorIndexOfTestStatus);
            final String _tmpExtendedTest;
            _tmpExtendedTest = _cursor.getString(_cursorIndexOfExtendedTest);
            final String _tmpMobileOS;
            _tmpMobileOS = _cursor.getString(_cursorIndexOfMobileOS);
            final String _tmp_created;
            _tmp_created = _cursor.getString(_cursorIndexOfCreated);
            final String _tmp_updated;
            _tmp_updated = _cursor.getString(_cursorIndexOfUpdated);
            // The arguments must follow the User constructor's parameter order. Most of them are
            // Strings, so swapping two of them would still compile but would put values in the
            // wrong fields.
            _item = new User(_tmp_id,_tmpLicenceNumber,_tmpTheoryNumber,_tmpLocation,_tmpTestDateAndTime,_tmpTestDateAndTimeUT,_tmpToken,_tmpPremium,_tmpLastDateToChangeTest,_tmpLastDateToChangeTestUT,_tmpActive,_tmpEmail,_tmpNearByLocations,_tmpNotifyByPush,_tmpNotifyByMail,_tmpNotifyBySMS,_tmpLastFailedTime,_tmpIrn,_tmpTestType,_tmpTestFee,_tmpTestStatus,_tmpExtendedTest,_tmpMobileOS,_tmp_created,_tmp_updated);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing here also covers the case where a converter or the constructor throws partway
          // through the rows.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<User> findUserById(final String _id) {
    // Selects one row by key. The `?` is filled from the method argument before the Single is
    // built.
    final String _sql = "SELECT * FROM users WHERE _id = ?";
    // One argument slot is reserved, and it is the slot bound at index 1 just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding happens now, on the calling thread. A null `_id` binds NULL, which matches no row,
    // so the Single ends in EmptyResultSetException.
    if (_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _id);
    }
    return Single.fromCallable(new Callable<User>() {
      @Override
      public User call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfLicenceNumber = _cursor.getColumnIndexOrThrow("licenceNumber");
          final int _cursorIndexOfTheoryNumber = _cursor.getColumnIndexOrThrow("theoryNumber");
          final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
          final int _cursorIndexOfTestDateAndTime = _cursor.getColumnIndexOrThrow("testDateAndTime");
          final int _cursorIndexOfTestDateAndTimeUT = _cursor.getColumnIndexOrThrow("testDateAndTimeUT");
          final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
          final int _cursorIndexOfPremium = _cursor.getColumnIndexOrThrow("premium");
          final int _cursorIndexOfLastDateToChangeTest = _cursor.getColumnIndexOrThrow("lastDateToChangeTest");
          final int _cursorIndexOfLastDateToChangeTestUT = _cursor.getColumnIndexOrThrow("lastDateToChangeTestUT");
          final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
          final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
          final int _cursorIndexOfNearByLocations = _cursor.getColumnIndexOrThrow("nearByLocations");
          final int _cursorIndexOfNotifyByPush = _cursor.getColumnIndexOrThrow("notifyByPush");
          final int _cursorIndexOfNotifyByMail = _cursor.getColumnIndexOrThrow("notifyByMail");
          final int _cursorIndexOfNotifyBySMS = _cursor.getColumnIndexOrThrow("notifyBySMS");
          final int _cursorIndexOfLastFailedTime = _cursor.getColumnIndexOrThrow("lastFailedTime");
          final int _cursorIndexOfIrn = _cursor.getColumnIndexOrThrow("irn");
          final int _cursorIndexOfTestType = _cursor.getColumnIndexOrThrow("testType");
          final int _cursorIndexOfTestFee = _cursor.getColumnIndexOrThrow("testFee");
          final int _cursorIndexOfTestStatus = _cursor.getColumnIndexOrThrow("testStatus");
          final int _cursorIndexOfExtendedTest = _cursor.getColumnIndexOrThrow("extendedTest");
          final int _cursorIndexOfMobileOS = _cursor.getColumnIndexOrThrow("mobileOS");
          final int _cursorIndexOfCreated = _cursor.getColumnIndexOrThrow("_created");
          final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("_updated");
          final User _result;
          // moveToFirst reads only the first row. Any further rows that match the key are ignored.
          if(_cursor.moveToFirst()) {
            final String _tmp_id;
            _tmp_id = _cursor.getString(_cursorIndexOfId);
            final String _tmpLicenceNumber;
            _tmpLicenceNumber = _cursor.getString(_cursorIndexOfLicenceNumber);
            final String _tmpTheoryNumber;
            _tmpTheoryNumber = _cursor.getString(_cursorIndexOfTheoryNumber);
            final String _tmpLocation;
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            final String _tmpTestDateAndTime;
            _tmpTestDateAndTime = _cursor.getString(_cursorIndexOfTestDateAndTime);
            final long _tmpTestDateAndTimeUT;
            _tmpTestDateAndTimeUT = _cursor.getLong(_cursorIndexOfTestDateAndTimeUT);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final boolean _tmpPremium;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPremium);
            _tmpPremium = _tmp != 0;
            final String _tmpLastDateToChangeTest;
            _tmpLastDateToChangeTest = _cursor.getString(_cursorIndexOfLastDateToChangeTest);
            final long _tmpLastDateToChangeTestUT;
            _tmpLastDateToChangeTestUT = _cursor.getLong(_cursorIndexOfLastDateToChangeTestUT);
            final boolean _tmpActive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
            _tmpActive = _tmp_1 != 0;
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            final List<String> _tmpNearByLocations;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfNearByLocations);
            _tmpNearByLocations = __databaseTypeConverters.jsonToStringList(_tmp_2);
            final boolean _tmpNotifyByPush;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfNotifyByPush);
            _tmpNotifyByPush = _tmp_3 != 0;
            final boolean _tmpNotifyByMail;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfNotifyByMail);
            _tmpNotifyByMail = _tmp_4 != 0;
            final boolean _tmpNotifyBySMS;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfNotifyBySMS);
            _tmpNotifyBySMS = _tmp_5 != 0;
            final String _tmpLastFailedTime;
            _tmpLastFailedTime = _cursor.getString(_cursorIndexOfLastFailedTime);
            final String _tmpIrn;
            _tmpIrn = _cursor.getString(_cursorIndexOfIrn);
            final String _tmpTestType;
            _tmpTestType = _cursor.getString(_cursorIndexOfTestType);
            final String _tmpTestFee;
            _tmpTestFee = _cursor.getString(_cursorIndexOfTestFee);
            final String _tmpTestStatus;
            _tmpTestStatus = _cursor.getString(_cursorIndexOfTestStatus);
            final String _tmpExtendedTest;
            _tmpExtendedTest = _cursor.getString(_cursorIndexOfExtendedTest);
            final String _tmpMobileOS;
            _tmpMobileOS = _cursor.getString(_cursorIndexOfMobileOS);
            final String _tmp_created;
            _tmp_created = _cursor.getString(_cursorIndexOfCreated);
            final String _tmp_updated;
            _tmp_updated = _cursor.getString(_cursorIndexOfUpdated);
            _result = new User(_tmp_id,_tmpLicenceNumber,_tmpTheoryNumber,_tmpLocation,_tmpTestDateAndTime,_tmpTestDateAndTimeUT,_tmpToken,_tmpPremium,_tmpLastDateToChangeTest,_tmpLastDateToChangeTestUT,_tmpActive,_tmpEmail,_tmpNearByLocations,_tmpNotifyByPush,_tmpNotifyByMail,_tmpNotifyBySMS,_tmpLastFailedTime,_tmpIrn,_tmpTestType,_tmpTestFee,_tmpTestStatus,_tmpExtendedTest,_tmpMobileOS,_tmp_created,_tmp_updated);
          } else {
            // No row leaves the result null, which the check below turns into an error.
            _result = null;
          }
          // RxJava's fromCallable cannot emit null, so a missing user is reported as
          // EmptyResultSetException instead, and its message includes the SQL text.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed in finally, so it is freed even when the EmptyResultSetException
          // is thrown.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query to the pool once the callable is collected. Until then the bound `_id`
        // stays attached to the query for any new subscription.
        _statement.release();
      }
    });
  }
}
