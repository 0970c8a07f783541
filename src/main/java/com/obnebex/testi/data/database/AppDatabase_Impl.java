/*
 * Builds the SQLite schema for the app database and hands out its two DAOs. createOpenHelper wraps
 * a RoomOpenHelper whose delegate creates the users and locations tables plus Room's master table
 * holding IDENTITY_HASH. On open, the delegate stores the database and starts invalidation
 * tracking over both tables. clearAllTables deletes every row in one transaction, and each DAO
 * getter builds its DAO lazily, once per database.
 */
package com.obnebex.testi.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.obnebex.testi.data.database.user.LocationDao;
import com.obnebex.testi.data.database.user.LocationDao_Impl;
import com.obnebex.testi.data.database.user.UserDao;
import com.obnebex.testi.data.database.user.UserDaoImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written in the style of Room's generated code; Room.databaseBuilder(...).build() finds it by
 * name. The `users` columns are those of UserDaoImpl's SQL.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table on create and passed as both identity hashes to RoomOpenHelper,
  // which compares it with the stored row when the database opens. Changing it for an existing
  // database file makes that comparison fail.
  private static final String IDENTITY_HASH = "testi-schema-2";

  private volatile LocationDao _locationDao;

  private volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version RoomOpenHelper uses to choose between creating and upgrading.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL, so each value bound on insert must be non-null. _id is the
        // primary key, so a second row with the same _id conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`_id` TEXT NOT NULL, `licenceNumber` TEXT NOT NULL, `theoryNumber` TEXT NOT NULL, `location` TEXT NOT NULL, `testDateAndTime` TEXT NOT NULL, `testDateAndTimeUT` INTEGER NOT NULL, `token` TEXT NOT NULL, `premium` INTEGER NOT NULL, `lastDateToChangeTest` TEXT NOT NULL, `lastDateToChangeTestUT` INTEGER NOT NULL, `active` INTEGER NOT NULL, `email` TEXT NOT NULL, `nearByLocations` TEXT NOT NULL, `notifyByPush` INTEGER NOT NULL, `notifyByMail` INTEGER NOT NULL, `notifyBySMS` INTEGER NOT NULL, `lastFailedTime` TEXT NOT NULL, `irn` TEXT NOT NULL, `testType` TEXT NOT NULL, `testFee` TEXT NOT NULL, `testStatus` TEXT NOT NULL, `extendedTest` TEXT NOT NULL, `mobileOS` TEXT NOT NULL, `_created` TEXT NOT NULL, `_updated` TEXT NOT NULL, PRIMARY KEY(`_id`))");
        // dates and datesUT are TEXT because LocationDao_Impl stores both lists as serialized
        // strings.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`_id` TEXT NOT NULL, `name` TEXT NOT NULL, `dates` TEXT NOT NULL, `datesUT` TEXT NOT NULL, `postCode` TEXT NOT NULL, `_created` TEXT NOT NULL, `_updated` TEXT NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row even if this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two data tables are dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `users`");
        _db.execSQL("DROP TABLE IF EXISTS `locations`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
        .builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory from the builder's configuration opens the file named by configuration.name with
    // this callback.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
    // Lists the tables whose writes are tracked; a table left out here would not notify observers
    // when its rows change.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "locations");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Both deletes share one transaction. If either throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back, so no table is emptied.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `users`");
      _db.execSQL("DELETE FROM `locations`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    // Both DAOs declare no required converters; LocationDao_Impl creates its own converter
    // instance.
    _typeConvertersMap.put(LocationDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(UserDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public LocationDao getLocationDao() {
    // Double-checked locking. The volatile field lets the fast path return without the lock, and
    // the second null check inside it stops two threads from each building a DAO.
    if (_locationDao != null) return _locationDao;
    synchronized (this) {
      if (_locationDao == null) _locationDao = new LocationDao_Impl(this);
      return _locationDao;
    }
  }

  @Override
  public UserDao getUserDao() {
    if (_userDao != null) return _userDao;
    synchronized (this) {
      // Same pattern as getLocationDao, here building UserDaoImpl.
      if (_userDao == null) _userDao = new UserDaoImpl(this);
      return _userDao;
    }
  }
}
