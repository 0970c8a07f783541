package com.obnebex.testi.fragment

import io.reactivex.functions.Consumer

/**
 * Forwards every value passed to accept(), including null, to function unchanged.
 */
class FunctionConsumer(private val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(o: Any?) {
        function(o)
    }
}
