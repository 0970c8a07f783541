/*
 * Room access to the User table: writes block the calling thread, and reads return Singles.
 */
package com.obnebex.testi.data.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.obnebex.testi.data.User
import io.reactivex.Single

@Dao
interface UserDao {
    @Insert
    fun insertUser(user: User)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateUser(userWithPlugins: User)

    @Delete
    fun deleteUser(user: User)

    @Query("SELECT * FROM user")
    fun getAllUsers(): Single<List<User>>

    /**
     * Matches one id given as a string; the Single fails instead of emitting when no user has that
     * id.
     */
    @Query("SELECT * FROM user WHERE id IN (:id)")
    fun findUserById(id: String): Single<User>
}
