/*
 * Implements LocationDao by hand against the locations table. The constructor prepares one
 * insertion adapter whose SQL and bind method map each Location to seven columns, turning its two
 * list fields into strings. insert runs that adapter over a list inside a transaction. getAll
 * returns a Single that queries the table each time it runs and rebuilds Location objects column
 * by column.
 */
package com.obnebex.testi.data.database.user;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obnebex.testi.constants.StringListConverter;
import com.obnebex.testi.data.Location;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Written in the style of Room's generated code. The lists are stored as JSON text through
 * StringListConverter.
 */
public final class LocationDao_Impl implements LocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Location> __insertionAdapterOfLocation;

  /**
   * One converter per DAO, used both by bind to write the lists and by getAll to read them back,
   * so both directions share one format.
   */
  private final StringListConverter stringListConverter = new StringListConverter();

  public LocationDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocation = new EntityInsertionAdapter<Location>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row with an existing _id overwrite the old one, matching the
        // REPLACE strategy on the interface.
        return "INSERT OR REPLACE INTO `locations` (`_id`,`name`,`dates`,`datesUT`,`postCode`,`_created`,`_updated`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Location value) {
        // Positions 1 to 7 follow the column order in createQuery. bindString rejects null, in
        // line with the table's NOT NULL columns.
        stmt.bindString(1, value.get_id());
        stmt.bindString(2, value.getName());
        stmt.bindString(3, stringListConverter.serializeStringList(value.getDates()));
        stmt.bindString(4, stringListConverter.serializeIntList(value.getDatesUT()));
        stmt.bindString(5, value.getPostCode());
        stmt.bindString(6, value.get_created());
        stmt.bindString(7, value.get_updated());
      }
    };
  }

  @Override
  public void insert(final List<Location> locations) {
    // Throws if called inside a suspending transaction; the insert then runs in its own
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts every element with the one compiled statement. If any row throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back the whole list.
      __insertionAdapterOfLocation.insert(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<Location>> getAll() {
    // Has zero bound arguments. Acquired once per getAll call and released in the Callable's
    // finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM locations", 0);
    // RxRoom.createSingle runs call() when the Single is subscribed. An empty table yields an
    // empty list.
    return RxRoom.createSingle(new Callable<List<Location>>() {
      @Override
      public List<Location> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by column name, so the table's column order does not matter; a
          // missing column throws.
          final int _cId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cDates = CursorUtil.getColumnIndexOrThrow(_cursor, "dates");
          final int _cDatesUT = CursorUtil.getColumnIndexOrThrow(_cursor, "datesUT");
          final int _cPostCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postCode");
          final int _cCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "_created");
          final int _cUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "_updated");
          final List<Location> _result = new ArrayList<>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new Location(_cursor.getString(_cId), _cursor.getString(_cName),
                stringListConverter.deserializeStringList(_cursor.getString(_cDates)),
                stringListConverter.deserializeIntList(_cursor.getString(_cDatesUT)),
                _cursor.getString(_cPostCode), _cursor.getString(_cCreated), _cursor.getString(_cUpdated)));
          }
          return _result;
        } finally {
          // Closed in finally, so the cursor is released even when a converter or getString
          // throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
