// Stand-in for the Adlib ad SDK's ad engine session: asks the ad server (AdlibConfig's serverUrl) for a
// session of the key; its handler gets 2 when the session is ready (the engine's path is then known),
// 1 on failure, and nothing once destroyed. It downloads no engine.
package com.rentanix.adlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.util.d;

import app.dravibex.DownloadListener;

import java.io.File;

public class a_2 {
    private final String key;
    private Handler handler;
    private boolean testMode = false;

    public a_2(String key, Handler handler, DownloadListener listener) {
        this.key = key;
        this.handler = handler;
    }

    public void setAdlibTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void a(boolean debugMode) {
    }

    public void onCreate(final Context context) {
        String url = AdlibConfig.getInstance().serverUrl + "/session?key=" + Uri.encode(key) + "&test=" + testMode;
        new d(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    AdlibConfig.getInstance().enginePath = new File(context.getFilesDir(), "adlib").getPath();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(msg.what);
                }
            }
        }).a(url, null, d.a_2.GET);
    }

    public void onResume(Context context) {
    }

    public void onDestroy(Context context) {
        handler = null;
    }
}
