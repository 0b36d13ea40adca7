// Stand-in for the Adlib 3D engine's library loader: the plain stand-in engine needs no native library,
// so it is loaded at once (state 1, ready) and the listener is told so.
package com.rentanix.adlib.adrra.trid;

import android.app.Activity;

public class TriDLoader {
    public interface OnStateListener {
        void onStateChanged(int state);
    }

    private final int state;

    public TriDLoader(Activity activity, String version, OnStateListener listener) {
        state = 1;
        listener.onStateChanged(state);
    }

    public boolean ready() {
        return state == 1;
    }

    public int getState() {
        return state;
    }
}
