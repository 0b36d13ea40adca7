// Stand-in for the Adlib ad SDK's dynamic ad view's click listener: a click opens the ad's click URL.
package com.rentanix.adlib.dynamicad.layout;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class AdlibDynamicView$2 implements View.OnClickListener {
    private final AdlibDynamicView view;

    public AdlibDynamicView$2(AdlibDynamicView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(view.clickUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
