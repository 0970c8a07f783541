/*
 * An exception carrying a wait time in seconds, read back through getCode.
 */
package com.obnebex.testi.network

/**
 * When a user is currently on delay. The code is the number of seconds left.
 */
class ApiException (private val timeLeft: Long, override var message: String) :
    Exception(message) {
    fun getCode(): Long = timeLeft
}
