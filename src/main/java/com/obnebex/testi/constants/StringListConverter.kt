package com.obnebex.testi.constants

import androidx.room.TypeConverter
import e.g.a.t
import e.g.a.v
import e.g.a.y.a.b_2

class StringListConverter {

    /**
     * Room uses these pairs to store lists as one string column; each serializer must round-trip
     * with its deserializer.
     */
    @TypeConverter
    fun deserializeStringList(value: String): List<String>? {
        val adapter = t.a().a(b_2()).b().d<List<String>>(v.j(List::class.java, String::class.java))
        return adapter.c(value)
    }

    @TypeConverter
    fun serializeStringList(value: List<String>?): String {
        val adapter = t.a().a(b_2()).b().d<List<String>>(v.j(List::class.java, String::class.java))
        return adapter.h(value)
    }

    @TypeConverter
    fun deserializeIntList(value: String): List<Int>? {
        // javaObjectType gives java.lang.Integer, because a generic List cannot hold primitive
        // int.
        val adapter = t.a().a(b_2()).b().d<List<Int>>(v.j(List::class.java, Int::class.javaObjectType))
        return adapter.c(value)
    }

    @TypeConverter
    fun serializeIntList(value: List<Int>?): String {
        val adapter = t.a().a(b_2()).b().d<List<Int>>(v.j(List::class.java, Int::class.javaObjectType))
        return adapter.h(value)
    }
}
