/*
 * Contract for saving one User and reading a User by id as a Single.
 */
package com.obnebex.testi.data.database.user

import com.obnebex.testi.data.User
import io.reactivex.Single

interface UserDao {
    fun insert(user: User)

    fun getUserById(userId: String): Single<User>
}
