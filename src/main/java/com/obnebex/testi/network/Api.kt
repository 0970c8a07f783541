/*
 * Retrofit interface for the app's own server. Each method maps to one user-scoped HTTP endpoint
 * and returns an RxJava2 Single decoded from JSON by Moshi. Factory.get builds a new Retrofit
 * client and proxy on every call, so a single shared instance must be kept by the caller, as
 * ApiProvider does.
 */
package com.obnebex.testi.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The app's server. Plain values go as form fields, objects as a JSON body.
 */
interface Api {
    /**
     * Licence and reference go in the path and are URL-encoded by Retrofit; device id, token and
     * payload go as form fields.
     */
    @FormUrlEncoded
    @POST("user/register_android/{license}/{reference}")
    fun register(@Path("license") license: String, @Path("reference") reference: String, @Field("deviceId") deviceId: String,
                 @Field("token") token: String, @Field("payload") payload: String): Single<RegisterResponse>

    /**
     * The token is sent in the path, not in a body.
     */
    @POST("user/{userId}/token_android/{token}")
    fun registerToken(@Path("userId") userId: String, @Path("token") token: String): Single<RegisterResponse>

    @POST("user/{userId}/delete")
    fun deleteAccount(@Path("userId") userId: String): Single<BaseResponse>

    @GET("user/{userId}/refresh")
    fun refreshUserDetails(@Path("userId") userId: String): Single<RegisterResponse>

    @GET("user/{userId}")
    fun getUserDetails(@Path("userId") userId: String): Single<RegisterResponse>

    @POST("user/{userId}/premium")
    fun setUserPremium(@Path("userId") userId: String): Single<BaseResponse>

    /**
     * Notifications and Locations objects are serialized to JSON bodies by the Moshi converter.
     */
    @POST("user/{userId}/notifications")
    fun setUserNotifications(@Path("userId") userId: String, @Body notifications: Notifications): Single<RegisterResponse>

    @POST("user/{userId}/setUserLocations")
    fun setUserLocations(@Path("userId") userId: String, @Body locations: Locations): Single<RegisterResponse>

    @FormUrlEncoded
    @POST("user/{userId}/logout")
    fun logOut(@Path("userId") userId: String, @Field("deviceId") deviceId: String): Single<BaseResponse>

    @POST("user/{userId}/reportAvailableTests")
    fun reportAvailableTests(@Path("userId") userId: String, @Body tests: AvailableTests): Single<BaseResponse>

    @GET("user/{userId}/locations")
    fun getAvailableTests(@Path("userId") userId: String): Single<AvailableTestsResponse>

    /**
     * Retrofit requires the base URL to end in a slash, so a testi.api.url value without one makes
     * build throw. KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection.
     */
    object Factory {
        /**
         * The server's address is the setting testi.api.url (a system property); a run points it
         * at its own server.
         */
        fun get(): Api = Retrofit.Builder()
            .baseUrl(System.getProperty("testi.api.url", "https://api.app-site.example/"))
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Api::class.java)
    }
}
