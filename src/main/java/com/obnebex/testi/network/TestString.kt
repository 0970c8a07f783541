package com.obnebex.testi.network

/**
 * One available test: its date in the booking site's label form and its test centre.
 */
data class TestString(val date: String, val location: String)
