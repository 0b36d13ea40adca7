/*
 * Hosts an HTML ad page in a WebView and turns the page's messages into calls on a
 * WebViewListener. The constructor sets up the WebView settings and passes handlers for "click",
 * "close", "finished" and "error" to a(...). It also installs a page client and a chrome client,
 * which both feed the one-shot ready flag, and then loads bravotra.html with the bundled scripts.
 * Callers later push ad data through handleAdResponse, renderAd, setWaterfalls and setRefresh, and
 * destroy clears the listener before the view is torn down.
 */
package com.bravotra.sdk.webview;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.b.a.a.a_2;
import com.b.a.a.c;
import com.b.a.a.e;

import com.bravotra.sdk.util.AssetLoader;
import com.bravotra.sdk.video.VideoBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class BravoTraWebView extends c {
    /**
     * Receives clicks, closes, readiness, load results and errors; the handlers and posted
     * runnables check it for null because destroy sets it to null while work may still be queued.
     */
    WebViewListener listener;
    /**
     * Exposed to page scripts as nativeVideoPlayer in setupWebView, and to Java callers through
     * getVideoBridge.
     */
    VideoBridge videoBridge = new VideoBridge();

    /**
     * Nothing in this class sets ready back to false, so onReady reaches the listener at most once
     * per instance; userInteracted turns true on any touch and is cleared when a new ad response
     * or render starts.
     */
    boolean ready = false, userInteracted = false;

    /**
     * Holds the last string given to handleAdResponse, which the "error" handler sends through
     * handleAdResponse again.
     */
    String adResponse = "";
    Context context;

    public BravoTraWebView(Context context, WebViewListener listener) {
        super(context);
        this.listener = listener;
        // Needed by the AssetLoader reads in loadSdk, which runs from setupWebView below, so it
        // must be assigned before that call.
        this.context = context;
        setupWebView();
    }

    public VideoBridge getVideoBridge() {
        return videoBridge;
    }

    /**
     * The bridge object and settings are in place before loadSdk loads the page, so scripts see
     * nativeVideoPlayer from their first run.
     */
    private void setupWebView() {
        Log.d("BravoTraWebView", "bravotra webview init");
        // Captured so the anonymous handlers and runnables pass this view to the listener rather
        // than their own instance.
        final BravoTraWebView webView = this;
        addJavascriptInterface(videoBridge, "nativeVideoPlayer");
        android.webkit.WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        // The file-URL access settings exist only from API 16, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ws.setAllowFileAccessFromFileURLs(true);
            ws.setAllowUniversalAccessFromFileURLs(true);
        }
        ws.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        setHapticFeedbackEnabled(false);
        setSoundEffectsEnabled(false);
        // Reflection is used only on API 17 and up, and passing false lets page media start
        // without a tap; an Exception goes to the listener, while any other Throwable is only
        // logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method m = android.webkit.WebSettings.class.getMethod(
                        "setMediaPlaybackRequiresUserGesture", boolean.class);
                m.invoke(ws, false);
            } catch (Exception e) {
                listener.onError(this, e);
            } catch (Throwable e) {
                Log.d("BravoTraWebView", "unexpected err ", e);
            }
        }
        // Each handler passed to a(...) here forwards one page event name to the matching listener
        // callback, along with this view and, where needed, the received string s.
        a("click", new a_2() {
            @Override
            public void a(String s, e c) {
                if (listener != null) listener.onClick(webView, s);
            }
        });
        a("close", new a_2() {
            @Override
            public void a(String s, e c) {
                // Child views are removed before the listener hears about the close.
                removeAllViews();
                if (listener != null) listener.onClose(webView);
            }
        });
        a("finished", new a_2() {
            @Override
            public void a(String s, e c) {
                if (listener != null) listener.onFinished(webView);
            }
        });
        a("error", new a_2() {
            @Override
            public void a(String s, e c) {
                if (listener != null) listener.onError(webView, new Exception(s));
                // After the error is reported, the stored response runs through handleAdResponse
                // again, which passes a new "loadAdResponse" handler and sends the response under
                // "loadAd".
                handleAdResponse(adResponse);
            }
        });
        setWebViewClient(new BravoTraWebViewClient(this, new BravoTraWebViewClient.ClientListener() {
            @Override
            public void onClick(final String url) {
                // Click, error and page-URL callbacks are posted to the view's message queue so
                // the listener runs on the UI thread, while onReady below calls the listener
                // directly without posting.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onClick(webView, url);
                    }
                });
            }

            @Override
            public void onReady() {
                Log.d("BravoTraWebView", "onReady");
                // This guard is shared with the chrome client's onLoadComplete: whichever reports
                // first sets ready and notifies the listener, and later reports are only logged.
                if (!ready) {
                    Log.d("BravoTraWebView", "notify onReady");
                    ready = true;
                    if (listener != null) listener.onReady(webView);
                }
            }

            @Override
            public void onError(final Exception e) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onError(webView, e);
                    }
                });
            }

            @Override
            public void onPageUrl(final WebView view, final String url) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onPageUrl(webView, url);
                    }
                });
            }
        }));

        setWebChromeClient(new WebViewChromeClient(new WebViewChromeClient.ProgressListener() {
            @Override
            public void onLoadComplete() {
                if(!ready){
                    ready = true;
                    if (listener != null) listener.onReady(webView);
                }
            }
        }));
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false records the touch without consuming it, so the WebView still
                // handles the scroll or tap.
                userInteracted = true;
                return false;
            }
        });

        // OutOfMemoryError is caught first because it is not an Exception, then other Exceptions,
        // then any remaining Throwable; each path passes an Exception to the listener if one is
        // set.
        try{
            loadSdk();
        }catch (java.lang.OutOfMemoryError e){
            Log.d("BravoTraBanner", "out of memory exception, ", e);
            if(listener != null) listener.onError(this, new Exception(e.getMessage()));
        }catch (Exception e){
            Log.e("BravoTraWebView","load sdk error", e);
            if(listener != null) listener.onError(this, e);
        }catch (Throwable t){
            Log.d("BravoTraWebView", "unexpected err ", t);
            if(listener != null) listener.onError(this, new Exception(t.getMessage()));
        }
    }

  private void loadSdk()
  {
    String code = "";

    code = AssetLoader.readAsset(context, "bravotra.html");
    // The newline keeps the last line of ad.js from running into the first line of the bridge
    // script.
    String script = AssetLoader.readAsset(context, "ad.js") + "\n" + AssetLoader.readAsset(context, "WebViewJavascriptBridge.js");
    script = AssetLoader.toBaseUrl(script, "ad.js");
    // The joined script, after AssetLoader.toBaseUrl, goes in as the base URL, and bravotra.html
    // is the page content.
    loadDataWithBaseURL(script, code, "text/html", "UTF-8", null);

    Log.d("BravoTraWebView", "SDK load");
  }

    /**
     * Clears the touch flag and child views, passes a new "loadAdResponse" handler to a(...), and
     * then sends the raw ad string under "loadAd".
     */
    public void handleAdResponse(final String ad) {
        adResponse = ad;
        userInteracted = false;
        removeAllViews();

        final BravoTraWebView webView = this;
        a("loadAdResponse", new a_2() {
            @Override
            public void a(String s, e c) {
                Log.d("BravoTraWebView", "data >>> :" + s);
                try {
                    // Reply keys are checked in the order adLoaded, then customEvents or vasts,
                    // then error. For example, {"error":{"noAd":true}} calls onNoAd, and
                    // {"error":"timeout"} calls onError with the message timeout.
                    JSONObject obj = new JSONObject(s);
                    if(obj.has("adLoaded")){
                        if(listener != null) listener.onAdLoaded(webView);
                    }else if(obj.has("customEvents") || obj.has("vasts")){
                        if(listener != null) listener.onCustomAd(webView, obj);
                    }else {
                        // obj.get throws JSONException when there is no error key, so a reply with
                        // none of the expected keys ends in the JSONException branch.
                        Object error = obj.get("error");
                        if (error != null && error instanceof JSONObject && ((JSONObject) error).has("noAd")) {
                            //no ad
                            if (listener != null) listener.onNoAd(webView);
                        } else {
                            if (listener != null)
                                listener.onError(webView, new Exception(error.toString()));
                        }
                    }
                } catch (JSONException e) {
                    if(listener != null) listener.onError(webView, e);
                } catch (Throwable e) {
                    Log.d("BravoTraWebView", "unexpected err " + e.getMessage());
                    if(listener != null) listener.onError(webView, new Exception(e.getMessage()));
                }
            }
        });
        a("loadAd", ad, null);
    }

    /**
     * Sends the object's JSON text under "renderAd" with a callback that only logs the reply,
     * printing an empty string for null.
     */
    public void renderAd(final JSONObject obj) {
        userInteracted = false;
        a("renderAd", obj.toString(), new e() {
            @Override
            public void a(String s) {
                Log.d("BravoTraBanner", "render response: " + ((s == null) ? "" : s));
            }
        });
    }

    public void setWaterfalls(String waterfalls) {
        a("setWaterfallsJson", waterfalls, null);
    }

    public WebViewListener getListener() {
        return listener;
    }

    public void setUserInteraction(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public void setRefresh(int refresh) {
        // The interval is sent as text, so 30 becomes "30".
        a("refresh", String.valueOf(refresh), null);
    }

    @Override
    public void destroy() {
        // Clearing the listener first makes queued runnables and late handlers skip their
        // callbacks.
        if (listener != null) listener = null;
        // Null is passed for each name that received a handler, including "loadAdResponse" from
        // handleAdResponse, before the parent's destroy runs.
        a("click", (a_2) null);
        a("close", (a_2) null);
        a("finished", (a_2) null);
        a("error", (a_2) null);
        a("loadAdResponse", (a_2) null);
        super.destroy();
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Every callback receives the view that raised it, so one listener can serve several
     * instances.
     */
    public interface WebViewListener{
        void onClick(BravoTraWebView webView, String url);
        void onClose(BravoTraWebView webView);
        void onFinished(BravoTraWebView webView);
        void onError(BravoTraWebView webView, Exception e);
        void onAdLoaded(BravoTraWebView webView);
        void onNoAd(BravoTraWebView webView);
        void onCustomAd(BravoTraWebView webView, JSONObject obj);
        void onPageUrl(BravoTraWebView webView, String url);
        void onReady(BravoTraWebView webView);
    }
}
