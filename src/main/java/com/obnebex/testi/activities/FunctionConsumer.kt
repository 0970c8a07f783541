package com.obnebex.testi.activities

import io.reactivex.functions.Consumer

/**
 * Adapts a Kotlin lambda to Consumer. accept(t) passes t through unchanged, including null.
 */
class FunctionConsumer(private val function: (t: Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
