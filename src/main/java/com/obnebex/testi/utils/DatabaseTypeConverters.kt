/*
 * Room type converters that store lists of strings and lists of ints as JSON text columns, using
 * Moshi to write and read them.
 */
package com.obnebex.testi.utils

import androidx.room.TypeConverter

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.io.IOException

class DatabaseTypeConverters {
    @TypeConverter
    fun stringListToJson(value: List<String>?): String {
        // A new Moshi instance and adapter are built on every call, and the parameterized type
        // tells Moshi the element type.
        val moshi = Moshi.Builder().build()
        return moshi.adapter<List<String>>(Types.newParameterizedType(MutableList::class.java, String::class.java)).toJson(value)
    }

    @TypeConverter
    fun jsonToStringList(value: String): List<String>? {
        val moshi = Moshi.Builder().build()
        return moshi.adapter<List<String>>(Types.newParameterizedType(MutableList::class.java, String::class.java)).fromJson(value)
    }

    @TypeConverter
    fun intListToJson(value: List<Int>?): String {
        val moshi = Moshi.Builder().build()
        // javaObjectType gives Integer, because the primitive int cannot be a generic type
        // argument; listOf(1, 2) becomes [1,2].
        return moshi.adapter<List<Int>>(Types.newParameterizedType(MutableList::class.java, Int::class.javaObjectType)).toJson(value)
    }

    @TypeConverter
    @Throws(IOException::class)
    fun jsonToIntList(value: String): List<Int>? {
        val moshi = Moshi.Builder().build()
        return moshi.adapter<List<Int>>(Types.newParameterizedType(MutableList::class.java, Int::class.javaObjectType)).fromJson(value)
    }
}
