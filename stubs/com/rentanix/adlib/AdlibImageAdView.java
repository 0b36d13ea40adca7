// Stand-in for the Adlib ad SDK's image ad view: a frame that the dynamic ad loader fills with the ad's
// image.
package com.rentanix.adlib;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdlibImageAdView extends FrameLayout {
    public Context context;
    public String imageUrl;
    public String impressionUrl;
    public String clickUrl;
    public ImageView imageView;
    /** Whether the ad's image is in. */
    public boolean loaded = false;

    public AdlibImageAdView(Context context) {
        super(context);
        this.context = context;
    }

    public void setBgColor(String color) {
        if (color != null) {
            setBackgroundColor(Color.parseColor(color));
        }
    }
}
