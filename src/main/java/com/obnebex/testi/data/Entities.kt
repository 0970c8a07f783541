/*
 * Derived User flags: a test reference comes from a theory number starting with "3" or having
 * length 8, and on-hold comes from the status prefix.
 */
package com.obnebex.testi.data

fun User.hasTestRef(): Boolean {
    return theoryNumber.hasTestRef()
}

fun String.hasTestRef(): Boolean {
    return this.startsWith("3") || this.length == 8
}

fun User.onHold(): Boolean {
    return testStatus.startsWith("On hold")
}
