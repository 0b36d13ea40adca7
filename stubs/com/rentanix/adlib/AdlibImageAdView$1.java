// Stand-in for the Adlib ad SDK's image ad view's image callback: the image is in.
package com.rentanix.adlib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AdlibImageAdView$1 extends Handler {
    private final AdlibImageAdView view;

    public AdlibImageAdView$1(AdlibImageAdView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        view.loaded = true;
    }
}
