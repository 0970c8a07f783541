/*
 * Adds User helpers for test-reference form, on-hold status and ID.
 */
package com.obnebex.testi.data

fun User.hasTestRef(): Boolean = theoryNumber.hasTestRef()

fun String.hasTestRef(): Boolean = startsWith("3") || length == 8

fun User.onHold(): Boolean = testStatus.startsWith("On hold")

fun User.userID(): String = _id
