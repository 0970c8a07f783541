/*
 * Converts BaseResponse to and from JSON with Moshi, reusing String, Boolean and Int adapters from
 * the given Moshi instance. fromJson reads one object into nullable locals, so keys may come in
 * any order, and builds the result only after the object closes; toJson writes the three fields
 * back under the same names.
 */
package com.obnebex.testi.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
class BaseResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BaseResponse>() {

    /**
     * Index order here must match the when branches in fromJson: 0 message, 1 success, 2 status.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("message", "success", "status")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "message")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "success")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "status")

    override fun fromJson(reader: JsonReader): BaseResponse {
        reader.beginObject()
        var message: String? = null
        var success: Boolean? = null
        var status: Int? = null

        // A key not in options yields -1, and its name and value are skipped, so extra fields are
        // ignored.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a known key throws at once rather than reaching the
                // missing-property check.
                0 -> message = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("message", "message", reader)
                1 -> success = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("success", "success", reader)
                2 -> status = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "status", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // A key absent from the object leaves its local null, and the first such field, checked as
        // message, success, status, throws.
        return BaseResponse(
            message = message ?: throw Util.missingProperty("message", "message", reader),
            success = success ?: throw Util.missingProperty("success", "success", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: BaseResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message"); stringAdapter.toJson(writer, value.message)
        writer.name("success"); booleanAdapter.toJson(writer, value.success)
        writer.name("status");  intAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(BaseResponse)"
}
