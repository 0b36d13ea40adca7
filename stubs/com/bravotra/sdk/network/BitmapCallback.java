// Stand-in for the ad network SDK's image request callback.
package com.bravotra.sdk.network;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

public interface BitmapCallback {
    void onResponse(int respCode, Bitmap bitmap, Map<String, List<String>> headersMap);

    void onError(Exception ex);
}
