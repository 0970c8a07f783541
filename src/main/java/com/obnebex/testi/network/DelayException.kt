package com.obnebex.testi.network

/**
 * When a user is currently on delay.
 */
class DelayException (val timeLeft: Long, override var message: String) :
    Exception(message)
