// Stand-in for the JavaScript bridge library's WebView: native handlers that the page calls by name, and
// calls of the page's handlers. The page (assets/WebViewJavascriptBridge.js) sends each message as JSON to
// send(); messages to the page go through window.WebViewJavascriptBridge._receive. The handlers here
// answer nothing, so they get no answer callback.
package com.b.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class c extends WebView {
    private final Map<String, a_2> handlers = new HashMap<String, a_2>();
    private final Map<String, e> callbacks = new HashMap<String, e>();
    private int lastCallbackId;

    public c(Context context) {
        super(context);
        addJavascriptInterface(this, "WebViewJavascriptBridgeNative");
    }

    /** Registers the handler that the page calls by this name; null drops it. */
    public void a(String name, a_2 handler) {
        if (handler == null) handlers.remove(name);
        else handlers.put(name, handler);
    }

    /** Calls the page's handler of this name with data; the page's answer goes to callback. */
    public void a(String name, String data, e callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name).put("data", data);
            if (callback != null) {
                String id = "native_" + (++lastCallbackId);
                callbacks.put(id, callback);
                message.put("callbackId", id);
            }
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
        toPage(message);
    }

    private void toPage(JSONObject message) {
        loadUrl("javascript:WebViewJavascriptBridge._receive(" + JSONObject.quote(message.toString()) + ");");
    }

    /** The page's message: a call of a native handler, or the answer to a call of the page's. */
    @JavascriptInterface
    public void send(final String json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receive(json);
            }
        });
    }

    private void receive(String json) {
        try {
            JSONObject message = new JSONObject(json);
            if (message.has("responseId")) {
                e callback = callbacks.remove(message.getString("responseId"));
                if (callback != null) callback.a(message.optString("responseData", null));
                return;
            }
            a_2 handler = handlers.get(message.getString("handlerName"));
            if (handler != null) handler.a(message.optString("data", null), null);
        } catch (JSONException ex) {
            android.util.Log.w("WebViewJavascriptBridge", "bad message from the page: " + json, ex);
        }
    }
}
