// Stand-in for the InMobi SDK's strand view: the view of a native ad, its pages one under another,
// bound to the container that shows it.
package com.inmobi.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class NativeStrandView extends LinearLayout {
    private NativeV2AdContainer adContainer;

    public NativeStrandView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public NativeV2AdContainer getAdContainer() {
        return adContainer;
    }

    public void setAdContainer(NativeV2AdContainer adContainer) {
        this.adContainer = adContainer;
    }
}
