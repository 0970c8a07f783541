/*
 * Room entity storing one location name per row; an id of 0 lets Room assign the key on insert.
 */
package com.obnebex.testi.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity
class AvailableLocation(
    @ColumnInfo(name = "location")
    var name: String) {

    @PrimaryKey(autoGenerate = true)
    var id = 0L
}
