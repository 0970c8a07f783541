/*
 * Lets Room store lists of strings or integers as JSON text columns. Each element type has a pair
 * of converters that use Moshi to turn the list into JSON and back.
 */
package com.obnebex.testi.constants

import androidx.room.TypeConverter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class StringListConverter {

    @TypeConverter
    fun deserializeStringList(value: String): List<String>? {
        // A new Moshi instance and adapter are built on every call. Types.newParameterizedType
        // supplies the full List<String> type, which erasure would otherwise drop.
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
        return adapter.fromJson(value)
    }

    @TypeConverter
    fun serializeStringList(value: List<String>?): String {
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
        return adapter.toJson(value)
    }

    @TypeConverter
    fun deserializeIntList(value: String): List<Int>? {
        // The boxed Integer class is used because a generic list cannot hold primitive ints.
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Int>>(Types.newParameterizedType(List::class.java, Int::class.javaObjectType))
        return adapter.fromJson(value)
    }

    @TypeConverter
    fun serializeIntList(value: List<Int>?): String {
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Int>>(Types.newParameterizedType(List::class.java, Int::class.javaObjectType))
        return adapter.toJson(value)
    }
}
