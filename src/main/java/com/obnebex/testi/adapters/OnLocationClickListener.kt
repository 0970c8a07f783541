/*
 * Callback TestSection fires when a location's row is tapped; the date may be null.
 */
package com.obnebex.testi.adapters

import com.obnebex.testi.data.Location

interface OnLocationClickListener {

    fun onLocationItemClick(location: Location, date: String?)
}
