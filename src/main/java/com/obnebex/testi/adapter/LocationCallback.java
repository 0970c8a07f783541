package com.obnebex.testi.adapter;

import com.obnebex.testi.data.Location;

/**
 * Passes the chosen Location together with a separate name string.
 */
public interface LocationCallback {
    void onLocationSelected(Location location, String name);
}
