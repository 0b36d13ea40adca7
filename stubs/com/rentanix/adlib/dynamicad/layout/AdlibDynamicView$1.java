// Stand-in for the Adlib ad SDK's dynamic ad view's image callback: the image is in, so the view is
// marked loaded and handed to the handler that waits for it (message 1).
package com.rentanix.adlib.dynamicad.layout;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AdlibDynamicView$1 extends Handler {
    private final AdlibDynamicView view;

    public AdlibDynamicView$1(AdlibDynamicView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        view.loaded = true;
        if (view.handler != null) {
            view.handler.sendMessage(Message.obtain(view.handler, 1, view));
        }
    }
}
