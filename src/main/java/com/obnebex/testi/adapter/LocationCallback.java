package com.obnebex.testi.adapter;

import com.obnebex.testi.data.Location;

/**
 * Passes the chosen Location together with the text of the tapped date.
 */
public interface LocationCallback {
    void onLocationSelected(Location location, String date);
}
