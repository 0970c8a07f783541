/*
 * Room access to the AvailableLocation table. Reads return RxJava Singles that run their query
 * when subscribed, while writes block the calling thread.
 */
package com.obnebex.testi.data.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.obnebex.testi.data.AvailableLocation
import io.reactivex.Single

@Dao
interface AvailableLocationsDao {
    @Insert
    fun insert(location: AvailableLocation)

    @Insert
    fun insert(locations: List<AvailableLocation>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(location: AvailableLocation)

    @Delete
    fun delete(location: AvailableLocation)

    @Query("SELECT * FROM availablelocation")
    fun getAll(): Single<List<AvailableLocation>>

    @Query("DELETE FROM availablelocation")
    fun clear()

    /**
     * The id string is bound as the single IN value; when no row matches, the Single signals an
     * error rather than emitting null.
     */
    @Query("SELECT * FROM availablelocation WHERE id IN (:id)")
    fun findById(id: String): Single<AvailableLocation>
}
