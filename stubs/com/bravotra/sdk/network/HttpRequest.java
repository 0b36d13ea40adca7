// Stand-in for the ad network SDK's HTTP request: fetches an image over HTTP on its own thread and hands
// the decoded bitmap, or the error, to the callback on the main thread.
package com.bravotra.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    private final String url;
    private final Handler main = new Handler(Looper.getMainLooper());

    public HttpRequest(Context context, String url) {
        this.url = url;
    }

    public void getBitmap(final BitmapCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    final int code = connection.getResponseCode();
                    if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
                    InputStream in = connection.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap == null) throw new IOException("not an image: " + url);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(code, bitmap, connection.getHeaderFields());
                        }
                    });
                } catch (final Exception ex) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex);
                        }
                    });
                }
            }
        }).start();
    }
}
