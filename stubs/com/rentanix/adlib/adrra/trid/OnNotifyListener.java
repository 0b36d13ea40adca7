// Stand-in for the Adlib 3D engine's notification callback: the engine tells its host a type and a value.
package com.rentanix.adlib.adrra.trid;

public interface OnNotifyListener {
    int onNotify(String type, String value);
}
