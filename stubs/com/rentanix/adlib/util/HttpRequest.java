// Stand-in for the Adlib ad SDK's HTTP request: posts the query to the URL in the background and hands
// the handler message 2 with the reply's body, or message 1 with the failure.
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    public enum Method { POST }

    private final Handler handler;

    public HttpRequest(Handler handler) {
        this.handler = handler;
    }

    public void execute(final String url, final Uri.Builder query, final Method method) {
        final String body = query.build().getEncodedQuery();
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod(method.name());
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write((body == null ? "" : body).getBytes("UTF-8"));
                    out.close();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        reply.write(buffer, 0, n);
                    }
                    in.close();
                    handler.sendMessage(Message.obtain(handler, 2, reply.toString("UTF-8")));
                } catch (Exception e) {
                    handler.sendMessage(Message.obtain(handler, 1, e));
                }
            }
        }.start();
    }
}
