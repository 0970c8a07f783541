/*
 * Extends EditText so typed letters become upper case, keeping any filters already set.
 */
package com.obnebex.testi.constants

import android.text.InputFilter
import android.widget.EditText

fun EditText.autocapitalize() {
    filters += InputFilter.AllCaps()
}
