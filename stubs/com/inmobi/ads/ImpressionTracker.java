// Stand-in for the InMobi SDK's impression tracker: watches each container's view and calls the
// container's onViewRendered once the view is drawn on screen.
package com.inmobi.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

public class ImpressionTracker {
    private final Map<NativeV2AdContainer, View> views = new HashMap<NativeV2AdContainer, View>();
    private final Map<NativeV2AdContainer, ViewTreeObserver.OnPreDrawListener> watches =
            new HashMap<NativeV2AdContainer, ViewTreeObserver.OnPreDrawListener>();

    public void startTracking(final Activity activity, final View view, final NativeV2AdContainer container,
                              boolean moatEnabled, String moatPartnerId, Map<String, String> extraParams,
                              AdConfig.AdRequestOptions options) {
        stopTracking(activity, container);
        ViewTreeObserver.OnPreDrawListener watch = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                    stopTracking(activity, container);
                    container.onViewRendered(view);
                }
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(watch);
        views.put(container, view);
        watches.put(container, watch);
    }

    public void stopTracking(Activity activity, NativeV2AdContainer container) {
        ViewTreeObserver.OnPreDrawListener watch = watches.remove(container);
        if (watch != null) {
            views.get(container).getViewTreeObserver().removeOnPreDrawListener(watch);
        }
    }

    public void clearTracking(Activity activity, NativeV2AdContainer container) {
        views.remove(container);
    }
}
