/*
 * A single-method callback that hands a selected int position to its implementer.
 */
package com.obnebex.testi.adapter;

public interface IndexCallback {
    void onPositionSelected(int position);
}
