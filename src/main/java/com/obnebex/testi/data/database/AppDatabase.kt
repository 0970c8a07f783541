/*
 * Room database over the User and Location tables. Its list fields are stored through
 * StringListConverter, and data is reached through the two DAO getters that Room implements.
 */
package com.obnebex.testi.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.obnebex.testi.constants.StringListConverter
import com.obnebex.testi.data.Location
import com.obnebex.testi.data.User
import com.obnebex.testi.data.database.user.LocationDao
import com.obnebex.testi.data.database.user.UserDao

/**
 * Room checks the stored schema against this version, so entity changes need a new version number.
 */
@Database(entities = [User::class, Location::class], version = 2)
@TypeConverters(StringListConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getLocationDao(): LocationDao

    abstract fun getUserDao(): UserDao
}
