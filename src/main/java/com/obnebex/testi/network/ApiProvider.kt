/*
 * Gives every caller one shared UserService wrapped around a single Api client.
 */
package com.obnebex.testi.network

object ApiProvider {

    /**
     * Built on first call, then the same instance is returned every time.
     */
    private val repository: UserService by lazy { UserService(Api.Factory.get()) }
    fun get(): UserService = repository
}
