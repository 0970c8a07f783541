package com.obnebex.testi.activities

/**
 * Adapts a Kotlin lambda to f.b.u.d_2. a(t) passes t through unchanged, including null.
 */
class FunctionConsumer(private val function: (t: Any?) -> Unit) : f.b.u.d_2<Any?> {
    override fun a(t: Any?) {
        function(t)
    }
}
