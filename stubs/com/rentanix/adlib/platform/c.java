// Stand-in for the Adlib ad SDK's click handler: opens the click URL with the system's VIEW intent.
package com.rentanix.adlib.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class c {
    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    public void a(Context context, String url, String adlibKey, int type, int serviceFlag, int channel) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
