/*
 * Room DAO for the locations table. insert writes a whole list, replacing rows by _id, and getAll
 * returns every row once as an Rx Single.
 */
package com.obnebex.testi.data.database.user

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obnebex.testi.data.Location
import io.reactivex.Single

@Dao
interface LocationDao {
    /**
     * Every downloaded list is stored, so a row with the same _id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(locations: List<Location>)

    @Query("SELECT * FROM locations")
    fun getAll(): Single<List<Location>>
}
