/*
 * Adds an all-caps input filter, keeping any filters already set.
 */
package com.obnebex.testi.utils

import android.text.InputFilter
import android.widget.EditText

fun EditText.autocapitalize() {
    filters += InputFilter.AllCaps()
}
