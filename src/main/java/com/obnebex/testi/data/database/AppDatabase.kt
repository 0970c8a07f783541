package com.obnebex.testi.data.database

import androidx.room.RoomDatabase
import com.obnebex.testi.data.database.user.LocationDao
import com.obnebex.testi.data.database.user.UserDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun getLocationDao(): LocationDao

    /**
     * Despite its name, this returns the UserDao.
     */
    abstract fun getCacheDao(): UserDao
}
