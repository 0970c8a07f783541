/*
 * Room access to the Location table with the same shape: blocking inserts, updates and deletes,
 * and Single-returning reads.
 */
package com.obnebex.testi.data.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.obnebex.testi.data.Location
import io.reactivex.Single

@Dao
interface LocationDao {
    @Insert
    fun insert(location: Location)

    @Insert
    fun insert(locations: List<Location>)

    /**
     * REPLACE applies when the update itself hits a constraint conflict; an update whose primary
     * key matches no row changes nothing.
     */
    @Update (onConflict = OnConflictStrategy.REPLACE)
    fun update(location: Location)

    @Delete
    fun delete(location: Location)

    @Query("SELECT * FROM location")
    fun getAll(): Single<List<Location>>

    @Query("SELECT * FROM location WHERE id IN (:id)")
    fun findById(id: String): Single<Location>
}
