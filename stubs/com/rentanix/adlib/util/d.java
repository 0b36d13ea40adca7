// Stand-in for the Adlib ad SDK's HTTP request: sends it on its own thread (HttpURLConnection) and tells
// its handler, if any, 2 with the body on an answer 200, else 1.
package com.rentanix.adlib.util;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class d {
    public enum a_2 { GET }

    private final Handler handler;

    public d() {
        this(null);
    }

    public d(Handler handler) {
        this.handler = handler;
    }

    /** body: none is sent with GET, the only method called. */
    public void a(final String url, final String body, final a_2 method) {
        new Thread(new Runnable() {
            public void run() {
                int what = 1;
                String text = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method.name());
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        text = out.toString("UTF-8");
                        what = 2;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    LogUtil.getInstance().b(d.class, e);
                }
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(what, text));
                }
            }
        }).start();
    }
}
