package com.obnebex.testi.fragment

/**
 * Forwards every value passed to a(), including null, to function unchanged.
 */
class FunctionConsumer(private val function: (Any?) -> Unit) : f.b.u.d_2 {
    override fun a(o: Any?) {
        function(o)
    }
}
