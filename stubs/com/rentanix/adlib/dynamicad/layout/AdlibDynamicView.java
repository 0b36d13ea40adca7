// Stand-in for the Adlib ad SDK's dynamic ad view: a frame that shows the ad's image and opens its
// click URL.
package com.rentanix.adlib.dynamicad.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdlibDynamicView extends FrameLayout {
    public Context context;
    public String imageUrl;
    public String impressionUrl;
    public String clickUrl;
    public ImageView imageView;
    /** Whether the ad's image is in. */
    public boolean loaded = false;
    /** Waits for the view until its image is in. */
    Handler handler;

    public AdlibDynamicView(Context context, String adKey) {
        super(context);
        this.context = context;
    }

    public void setBgColor(String color) {
        if (color != null) {
            setBackgroundColor(Color.parseColor(color));
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
