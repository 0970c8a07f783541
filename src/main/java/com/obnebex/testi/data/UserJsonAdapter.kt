/*
 * Converts a User to and from a JSON object of 25 named fields using Moshi. Reading goes through
 * fromJson, which walks the object key by key. It matches each key against the options table by
 * position and decodes the value with one of four shared value adapters. Only after the object
 * closes does it check that every field was seen, and then it builds the User. Writing goes
 * through toJson, which emits every field in the same order as the options table. The options list
 * and the when branches in fromJson must stay in step, because a branch number is just the
 * position of its name in that list.
 */
package com.obnebex.testi.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Built from a Moshi instance, which supplies the value adapters once at construction; all fields
 * are read-only and fromJson keeps its state in locals, so one instance can serve any number of
 * reads and writes.
 */
class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {
    /**
     * Key table for selectName: a key's position here is its branch number in fromJson, e.g. "_id"
     * is 0, "premium" is 7 and "_updated" is 24. Matching is exact and case-sensitive, so a key
     * spelled "notifyBySms" gets -1 and is skipped, which then fails the missing-field check for
     * notifyBySMS.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "_id", 
            "licenceNumber", 
            "theoryNumber", 
            "location", 
            "testDateAndTime", 
            "testDateAndTimeUT", 
            "token", 
            "premium", 
            "lastDateToChangeTest", 
            "lastDateToChangeTestUT", 
            "active", 
            "email", 
            "nearByLocations", 
            "notifyByPush", 
            "notifyByMail", 
            "notifyBySMS", 
            "lastFailedTime", 
            "irn", 
            "testType", 
            "testFee", 
            "testStatus", 
            "extendedTest", 
            "mobileOS", 
            "_created", 
            "_updated")

    /**
     * One String adapter serves all 17 string fields, not only _id; the third argument only names
     * a field for the lookup.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "_id")

    /**
     * Adapter for the primitive long type, reused for both testDateAndTimeUT and
     * lastDateToChangeTestUT.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(),
            "testDateAndTimeUT")

    /**
     * Adapter for the primitive boolean type, shared by the five flags: premium, active and the
     * three notifyBy fields.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!,
            emptySet(), "premium")

    /**
     * Adapter for a JSON array of strings, built from the parameterized List<String> type; only
     * nearByLocations uses it.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java,
            String::class.java), emptySet(), "nearByLocations")

    /**
     * Reads one JSON object into a User in two stages: the loop fills one local per field, then a
     * block of checks turns any field never seen into an error. A key seen twice keeps its last
     * value, because each branch simply overwrites its local. For example, input holding every
     * field plus "extra":1 yields a User with "extra" dropped, while input lacking "irn" is read
     * to the end and then fails on the irn check.
     */
    override fun fromJson(reader: JsonReader): User {
        // Each local starts as null, meaning not yet read, so the checks after endObject can tell
        // which keys never appeared.
        var _id: String? = null
        var licenceNumber: String? = null
        var theoryNumber: String? = null
        var location: String? = null
        var testDateAndTime: String? = null
        var testDateAndTimeUt: Long? = null
        var token: String? = null
        var premium: Boolean? = null
        var lastDateToChangeTest: String? = null
        var lastDateToChangeTestUt: Long? = null
        var active: Boolean? = null
        var email: String? = null
        var nearByLocations: List<String>? = null
        var notifyByPush: Boolean? = null
        var notifyByMail: Boolean? = null
        var notifyBySms: Boolean? = null
        var lastFailedTime: String? = null
        var irn: String? = null
        var testType: String? = null
        var testFee: String? = null
        var testStatus: String? = null
        var extendedTest: String? = null
        var mobileOs: String? = null
        var created: String? = null
        var updated: String? = null
        // The input must be a JSON object; beginObject fails on any other token.
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's position in options, or -1 when the key is not in the
            // table.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // On -1 the name has not been consumed, so skipName must run before skipValue
                    // discards the value, whatever its shape, nested objects and arrays included.
                    reader.skipValue()
                }
                0 -> {
                    _id = stringAdapter.fromJson(reader)
                    // A JSON null for a present key fails at once, naming the key and the reader
                    // path, instead of waiting for the missing-field checks; every branch below
                    // repeats this pattern.
                    if (_id == null) {
                        throw Util.unexpectedNull("_id", "_id", reader)
                    }
                }
                1 -> {
                    licenceNumber = stringAdapter.fromJson(reader)
                    if (licenceNumber == null) {
                        throw Util.unexpectedNull("licenceNumber",
                                "licenceNumber", reader)
                    }
                }
                2 -> {
                    theoryNumber = stringAdapter.fromJson(reader)
                    if (theoryNumber == null) {
                        throw Util.unexpectedNull("theoryNumber",
                                "theoryNumber", reader)
                    }
                }
                3 -> {
                    location = stringAdapter.fromJson(reader)
                    if (location == null) {
                        throw Util.unexpectedNull("location", "location",
                                reader)
                    }
                }
                4 -> {
                    testDateAndTime = stringAdapter.fromJson(reader)
                    if (testDateAndTime == null) {
                        throw Util.unexpectedNull("testDateAndTime",
                                "testDateAndTime", reader)
                    }
                }
                // Read as a JSON number through the long adapter, unlike the string
                // testDateAndTime.
                5 -> {
                    testDateAndTimeUt =
                            longAdapter.fromJson(reader)
                    if (testDateAndTimeUt == null) {
                        throw Util.unexpectedNull("testDateAndTimeUT",
                                "testDateAndTimeUT", reader)
                    }
                }
                6 -> {
                    token = stringAdapter.fromJson(reader)
                    if (token == null) {
                        throw Util.unexpectedNull("token", "token",
                                reader)
                    }
                }
                7 -> {
                    premium = booleanAdapter.fromJson(reader)
                    if (premium == null) {
                        throw Util.unexpectedNull("premium", "premium",
                                reader)
                    }
                }
                8 -> {
                    lastDateToChangeTest = stringAdapter.fromJson(reader)
                    if (lastDateToChangeTest == null) {
                        throw Util.unexpectedNull("lastDateToChangeTest",
                                "lastDateToChangeTest", reader)
                    }
                }
                9 -> {
                    lastDateToChangeTestUt =
                            longAdapter.fromJson(reader)
                    if (lastDateToChangeTestUt == null) {
                        throw Util.unexpectedNull("lastDateToChangeTestUT",
                                "lastDateToChangeTestUT", reader)
                    }
                }
                10 -> {
                    active = booleanAdapter.fromJson(reader)
                    if (active == null) {
                        throw Util.unexpectedNull("active", "active",
                                reader)
                    }
                }
                11 -> {
                    email = stringAdapter.fromJson(reader)
                    if (email == null) {
                        throw Util.unexpectedNull("email", "email",
                                reader)
                    }
                }
                // The whole array is read in one call; an empty array is accepted and only null is
                // rejected.
                12 -> {
                    nearByLocations = listOfStringAdapter.fromJson(reader)
                    if (nearByLocations == null) {
                        throw Util.unexpectedNull("nearByLocations",
                                "nearByLocations", reader)
                    }
                }
                13 -> {
                    notifyByPush =
                            booleanAdapter.fromJson(reader)
                    if (notifyByPush == null) {
                        throw Util.unexpectedNull("notifyByPush",
                                "notifyByPush", reader)
                    }
                }
                14 -> {
                    notifyByMail =
                            booleanAdapter.fromJson(reader)
                    if (notifyByMail == null) {
                        throw Util.unexpectedNull("notifyByMail",
                                "notifyByMail", reader)
                    }
                }
                // Key and error name use the JSON spelling notifyBySMS while the local is
                // notifyBySms; the UT and mobileOS fields split the same way.
                15 -> {
                    notifyBySms =
                            booleanAdapter.fromJson(reader)
                    if (notifyBySms == null) {
                        throw Util.unexpectedNull("notifyBySMS",
                                "notifyBySMS", reader)
                    }
                }
                16 -> {
                    lastFailedTime = stringAdapter.fromJson(reader)
                    if (lastFailedTime == null) {
                        throw Util.unexpectedNull("lastFailedTime",
                                "lastFailedTime", reader)
                    }
                }
                17 -> {
                    irn = stringAdapter.fromJson(reader)
                    if (irn == null) {
                        throw Util.unexpectedNull("irn", "irn", reader)
                    }
                }
                18 -> {
                    testType = stringAdapter.fromJson(reader)
                    if (testType == null) {
                        throw Util.unexpectedNull("testType", "testType",
                                reader)
                    }
                }
                19 -> {
                    testFee = stringAdapter.fromJson(reader)
                    if (testFee == null) {
                        throw Util.unexpectedNull("testFee", "testFee",
                                reader)
                    }
                }
                20 -> {
                    testStatus = stringAdapter.fromJson(reader)
                    if (testStatus == null) {
                        throw Util.unexpectedNull("testStatus",
                                "testStatus", reader)
                    }
                }
                21 -> {
                    extendedTest = stringAdapter.fromJson(reader)
                    if (extendedTest == null) {
                        throw Util.unexpectedNull("extendedTest",
                                "extendedTest", reader)
                    }
                }
                22 -> {
                    mobileOs = stringAdapter.fromJson(reader)
                    if (mobileOs == null) {
                        throw Util.unexpectedNull("mobileOS", "mobileOS",
                                reader)
                    }
                }
                // The JSON key _created fills the local created, which the constructor call passes
                // as _created.
                23 -> {
                    created = stringAdapter.fromJson(reader)
                    if (created == null) {
                        throw Util.unexpectedNull("_created", "_created",
                                reader)
                    }
                }
                24 -> {
                    updated = stringAdapter.fromJson(reader)
                    if (updated == null) {
                        throw Util.unexpectedNull("_updated", "_updated",
                                reader)
                    }
                }
            }
        }
        // endObject consumes the closing brace; only once the whole object is read can a missing
        // key be told apart from one that comes later.
        reader.endObject()
        // Missing keys are reported in table order and the first one throws, so with both
        // licenceNumber and email absent the error names licenceNumber.
        if (_id == null) {
            throw Util.missingProperty("_id", "_id", reader)
        }
        if (licenceNumber == null) {
            throw Util.missingProperty("licenceNumber",
                    "licenceNumber", reader)
        }
        if (theoryNumber == null) {
            throw Util.missingProperty("theoryNumber",
                    "theoryNumber", reader)
        }
        if (location == null) {
            throw Util.missingProperty("location", "location", reader)
        }
        if (testDateAndTime == null) {
            throw Util.missingProperty("testDateAndTime",
                    "testDateAndTime", reader)
        }
        if (testDateAndTimeUt == null) {
            throw Util.missingProperty("testDateAndTimeUT",
                    "testDateAndTimeUT", reader)
        }
        if (token == null) {
            throw Util.missingProperty("token", "token", reader)
        }
        if (premium == null) {
            throw Util.missingProperty("premium", "premium", reader)
        }
        if (lastDateToChangeTest == null) {
            throw Util.missingProperty("lastDateToChangeTest",
                    "lastDateToChangeTest", reader)
        }
        if (lastDateToChangeTestUt == null) {
            throw Util.missingProperty("lastDateToChangeTestUT",
                    "lastDateToChangeTestUT", reader)
        }
        if (active == null) {
            throw Util.missingProperty("active", "active", reader)
        }
        if (email == null) {
            throw Util.missingProperty("email", "email", reader)
        }
        if (nearByLocations == null) {
            throw Util.missingProperty("nearByLocations",
                    "nearByLocations", reader)
        }
        if (notifyByPush == null) {
            throw Util.missingProperty("notifyByPush",
                    "notifyByPush", reader)
        }
        if (notifyByMail == null) {
            throw Util.missingProperty("notifyByMail",
                    "notifyByMail", reader)
        }
        if (notifyBySms == null) {
            throw Util.missingProperty("notifyBySMS",
                    "notifyBySMS", reader)
        }
        if (lastFailedTime == null) {
            throw Util.missingProperty("lastFailedTime",
                    "lastFailedTime", reader)
        }
        if (irn == null) {
            throw Util.missingProperty("irn", "irn", reader)
        }
        if (testType == null) {
            throw Util.missingProperty("testType", "testType", reader)
        }
        if (testFee == null) {
            throw Util.missingProperty("testFee", "testFee", reader)
        }
        if (testStatus == null) {
            throw Util.missingProperty("testStatus", "testStatus",
                    reader)
        }
        if (extendedTest == null) {
            throw Util.missingProperty("extendedTest",
                    "extendedTest", reader)
        }
        if (mobileOs == null) {
            throw Util.missingProperty("mobileOS", "mobileOS", reader)
        }
        if (created == null) {
            throw Util.missingProperty("_created", "_created", reader)
        }
        if (updated == null) {
            throw Util.missingProperty("_updated", "_updated", reader)
        }
        // Every local has passed its null check by here, so Kotlin smart-casts each one to
        // non-null for the constructor; named arguments map locals with a different spelling, such
        // as created to _created.
        return User(
                _id = _id,
                licenceNumber = licenceNumber,
                theoryNumber = theoryNumber,
                location = location,
                testDateAndTime = testDateAndTime,
                testDateAndTimeUT = testDateAndTimeUt,
                token = token,
                premium = premium,
                lastDateToChangeTest = lastDateToChangeTest,
                lastDateToChangeTestUT = lastDateToChangeTestUt,
                active = active,
                email = email,
                nearByLocations = nearByLocations,
                notifyByPush = notifyByPush,
                notifyByMail = notifyByMail,
                notifyBySMS = notifyBySms,
                lastFailedTime = lastFailedTime,
                irn = irn,
                testType = testType,
                testFee = testFee,
                testStatus = testStatus,
                extendedTest = extendedTest,
                mobileOS = mobileOs,
                _created = created,
                _updated = updated
                )

    }

    /**
     * Writes a User as one JSON object with all 25 keys in options order; a null value_ is refused
     * rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: User?) {
        // Null output is left to the nullSafe() wrapper named in the message; this adapter by
        // itself only writes objects.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Each key is written just before its value, and each name call must stay paired with its
        // adapter call in this order for the writer to accept the next name.
        writer.name("_id")
        stringAdapter.toJson(writer, value_._id)
        writer.name("licenceNumber")
        stringAdapter.toJson(writer, value_.licenceNumber)
        writer.name("theoryNumber")
        stringAdapter.toJson(writer, value_.theoryNumber)
        writer.name("location")
        stringAdapter.toJson(writer, value_.location)
        writer.name("testDateAndTime")
        stringAdapter.toJson(writer, value_.testDateAndTime)
        writer.name("testDateAndTimeUT")
        longAdapter.toJson(writer, value_.testDateAndTimeUT)
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.name("premium")
        booleanAdapter.toJson(writer, value_.premium)
        writer.name("lastDateToChangeTest")
        stringAdapter.toJson(writer, value_.lastDateToChangeTest)
        writer.name("lastDateToChangeTestUT")
        longAdapter.toJson(writer, value_.lastDateToChangeTestUT)
        writer.name("active")
        booleanAdapter.toJson(writer, value_.active)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        // Written as a JSON array of strings, with an empty list becoming [].
        writer.name("nearByLocations")
        listOfStringAdapter.toJson(writer, value_.nearByLocations)
        writer.name("notifyByPush")
        booleanAdapter.toJson(writer, value_.notifyByPush)
        writer.name("notifyByMail")
        booleanAdapter.toJson(writer, value_.notifyByMail)
        writer.name("notifyBySMS")
        booleanAdapter.toJson(writer, value_.notifyBySMS)
        writer.name("lastFailedTime")
        stringAdapter.toJson(writer, value_.lastFailedTime)
        writer.name("irn")
        stringAdapter.toJson(writer, value_.irn)
        writer.name("testType")
        stringAdapter.toJson(writer, value_.testType)
        writer.name("testFee")
        stringAdapter.toJson(writer, value_.testFee)
        writer.name("testStatus")
        stringAdapter.toJson(writer, value_.testStatus)
        writer.name("extendedTest")
        stringAdapter.toJson(writer, value_.extendedTest)
        writer.name("mobileOS")
        stringAdapter.toJson(writer, value_.mobileOS)
        writer.name("_created")
        stringAdapter.toJson(writer, value_._created)
        writer.name("_updated")
        stringAdapter.toJson(writer, value_._updated)
        // Every key is written on each call, so output read back by fromJson never trips a
        // missing-field check.
        writer.endObject()

    }

    /**
     * Returns the fixed text GeneratedJsonAdapter(User), whatever the Moshi instance or data.
     */
    override fun toString(): String {
        // The builder capacity 26 matches the result exactly: 21 characters for
        // "GeneratedJsonAdapter(", 4 for "User" and 1 for ")".
        return StringBuilder(26).append("GeneratedJsonAdapter(").append("User")
                .append(')').toString()
    }
}
