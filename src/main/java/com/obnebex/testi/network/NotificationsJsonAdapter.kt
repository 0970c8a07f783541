package com.obnebex.testi.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class NotificationsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Notifications>() {

    // JSON keys: ["push", "mail", "sms", "deviceId"]
    private val options: JsonReader.Options =
        JsonReader.Options.of("push", "mail", "sms", "deviceId")

    /**
     * One Boolean adapter is shared by push, mail and sms.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "push")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "deviceId")

    // Lazily-populated reflective constructor with defaults marker (for defaults path)
    @Volatile
    private var constructorRef: Constructor<Notifications>? = null

    override fun fromJson(reader: JsonReader): Notifications {
        reader.beginObject()

        // Nullable temporaries for required fields to satisfy the compiler
        var push: Boolean? = null
        var email: Boolean? = null
        // This is only a placeholder. If sms is absent, bit 2 stays set and the constructor's
        // default replaces it.
        var sms = false
        var deviceId: String? = null

        var mask = -1 // set bits mark absent fields: bit 2 -> sms, bit 3 -> deviceId

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> push = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("push", "push", reader)
                // Errors name the Kotlin property email but the JSON key mail.
                1 -> email = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "mail", reader)
                2 -> {
                    sms = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sms", "sms", reader)
                    // 0xfffffffb is -1 with bit 2 cleared.
                    mask = mask and 0xfffffffb.toInt() // clear sms default bit
                }
                3 -> {
                    deviceId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("deviceId", "deviceId", reader)
                    mask = mask and 0xfffffff7.toInt() // clear deviceId default bit
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // Fast path: sms and deviceId were both read, no defaults needed
        if (mask == 0xfffffff3.toInt()) {
            // 0xfffffff3 is -1 with bits 2 and 3 cleared. Bits 0 and 1 stay set, but push and
            // email have no defaults, so this is the all-present case.
            return Notifications(
                // If push/email missing -> error
                push = push ?: throw Util.missingProperty("push", "push", reader),
                email = email ?: throw Util.missingProperty("email", "mail", reader),
                sms = sms,
                deviceId = deviceId as String // non-null here
            )
        }

        // Defaults path: use reflective constructor with defaults marker
        @Suppress("UNCHECKED_CAST")
        val localConstructor = constructorRef ?: Notifications::class.java.getDeclaredConstructor(
            java.lang.Boolean.TYPE, // push
            java.lang.Boolean.TYPE, // email
            java.lang.Boolean.TYPE, // sms (default applies if bit set)
            String::class.java,      // deviceId (default applies if bit set)
            Integer.TYPE,            // mask
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also {
            constructorRef = it
        }

        // The six slots follow the synthetic constructor: four properties, then the mask, then the
        // marker.
        val args = arrayOfNulls<Any>(6)
        // push and email stay required on this path and throw before the constructor is invoked.
        args[0] = push ?: throw Util.missingProperty("push", "push", reader)
        args[1] = email ?: throw Util.missingProperty("email", "mail", reader)
        args[2] = sms
        // This may be null when deviceId is absent. Bit 3 is then still set, so the constructor
        // ignores it and uses the default.
        args[3] = deviceId
        // mask currently has default bits set for absent fields; constructor uses them to apply defaults
        args[4] = mask
        // The marker slot is always null. It only selects the synthetic constructor's signature.
        args[5] = null

        return localConstructor.newInstance(*args)
    }

    override fun toJson(writer: JsonWriter, value: Notifications?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("push");  booleanAdapter.toJson(writer, value.push)
        writer.name("mail");  booleanAdapter.toJson(writer, value.email)
        writer.name("sms");   booleanAdapter.toJson(writer, value.sms)
        writer.name("deviceId"); stringAdapter.toJson(writer, value.deviceId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Notifications)"
}
