package com.obnebex.testi.network

object ApiRepositoryProvider {

    /**
     * Built on first call, then the same instance is returned every time.
     */
    private val repository: ApiRepository by lazy { ApiRepository(Api.Factory.get()) }
    fun provide(): ApiRepository = repository
}
