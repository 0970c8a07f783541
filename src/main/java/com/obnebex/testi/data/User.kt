/*
 * Defines one record type that serves both as a Moshi JSON model and as a Room row in the "users"
 * table. Moshi's generated adapter reads and writes each property under the key given in its @Json
 * annotation. Room stores the same properties as columns, with _id as the primary key.
 */
package com.obnebex.testi.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property is non-null and has no default. The generated adapter therefore throws a
 * JsonDataException when any key is missing or null, rather than building a partial User. As a
 * data class, equals and copy() cover every listed field, including nearByLocations.
 */
@JsonClass(generateAdapter = true)
@Entity(tableName = "users")
data class User(
    @PrimaryKey
    @Json(name = "_id")
    val _id: String,
    @Json(name = "licenceNumber")
    val licenceNumber: String,
    @Json(name = "theoryNumber")
    val theoryNumber: String,
    @Json(name = "location")
    val location: String,
    @Json(name = "testDateAndTime")
    val testDateAndTime: String,
    @Json(name = "testDateAndTimeUT")
    val testDateAndTimeUT: Long,
    @Json(name = "token")
    val token: String,
    @Json(name = "premium")
    val premium: Boolean,
    @Json(name = "lastDateToChangeTest")
    val lastDateToChangeTest: String,
    @Json(name = "lastDateToChangeTestUT")
    val lastDateToChangeTestUT: Long,
    @Json(name = "active")
    val active: Boolean,
    @Json(name = "email")
    val email: String,
    @Json(name = "nearByLocations")
    val nearByLocations: List<String>,
    @Json(name = "notifyByPush")
    val notifyByPush: Boolean,
    @Json(name = "notifyByMail")
    val notifyByMail: Boolean,
    @Json(name = "notifyBySMS")
    val notifyBySMS: Boolean,
    @Json(name = "lastFailedTime")
    val lastFailedTime: String,
    @Json(name = "irn")
    val irn: String,
    @Json(name = "testType")
    val testType: String,
    @Json(name = "testFee")
    val testFee: String,
    @Json(name = "testStatus")
    val testStatus: String,
    @Json(name = "extendedTest")
    val extendedTest: String,
    @Json(name = "mobileOS")
    val mobileOS: String,
    @Json(name = "_created")
    val _created: String,
    @Json(name = "_updated")
    val _updated: String
)
