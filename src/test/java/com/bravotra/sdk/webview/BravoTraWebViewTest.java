/*
 * Exercises the ad web view under Robolectric without running any page script. A listener built as
 * a dynamic proxy records each callback as text in heard, and an anonymous subclass overrides
 * loadUrl so that every message pushed toward the page is unwrapped into a JSONObject in page.
 * pageCalls plays the page's side by handing send a handler name and data, then idles the main
 * looper so the posted work has run before a test asserts. Each test compares heard and page
 * against the callbacks and outgoing messages it expects.
 */
package com.bravotra.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.bravotra.sdk.util.AssetLoader;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BravoTraWebViewTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener calls in arrival order, each as the method name followed, when the call had more
     * than one argument, by a space and the second argument's string form, e.g. "onError
     * java.lang.Exception: timeout".
     */
    final List<String> heard = new ArrayList<String>();
    /**
     * Each message the view sent toward the page, decoded by the loadUrl override; tests read the
     * latest with page.get(page.size() - 1).
     */
    final List<JSONObject> page = new ArrayList<JSONObject>();
    BravoTraWebView webView;

    @Before
    public void setUp() {
        webView = newWebView();
    }

    BravoTraWebView newWebView() {
        // One proxy handler implements every listener method, so any listener method is recorded
        // without a hand-written stub.
        BravoTraWebView.WebViewListener listener = (BravoTraWebView.WebViewListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BravoTraWebView.WebViewListener.class},
                (proxy, method, args) -> heard.add(method.getName() + (args.length > 1 ? " " + args[1] : "")));
        return new BravoTraWebView(context, listener) {
            @Override
            public void loadUrl(String url) {   // the bridge's message to the page
                // Keeps the text after the first '(' and drops the last two characters. For a call
                // like f("{\"a\":1}"); the kept text is the string literal "{\"a\":1}",
                // JSONTokener unquotes it to {"a":1}, and JSONObject parses that.
                String quoted = url.substring(url.indexOf('(') + 1, url.length() - 2);
                try {
                    page.add(new JSONObject((String) new JSONTokener(quoted).nextValue()));
                } catch (Exception e) {
                    // loadUrl cannot throw checked exceptions, so a message that fails to decode
                    // is rethrown as an AssertionError and fails the test at the call that sent
                    // it.
                    throw new AssertionError(e);
                }
            }
        };
    }

    /** The page's call of a native handler, as WebViewJavascriptBridge.js sends it. */
    void pageCalls(String handler, String data) throws Exception {
        webView.send(new JSONObject().put("handlerName", handler).put("data", data).toString());
        // Idling the main looper runs whatever send posted there, so listener calls and replies to
        // the page are already in heard and page when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsItselfUpLoadsThePageFromTheAssetsAndIsReadyOnce() throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(webView.getVideoBridge(), shadow.getJavascriptInterface("nativeVideoPlayer"));
        ShadowWebView.LoadDataWithBaseURL loaded = shadow.getLastLoadDataWithBaseURL();
        assertEquals(AssetLoader.readAsset(context, "bravotra.html"), loaded.data);
        // The base URL is a file URI; ad.js is read back from its directory on disk and must be
        // the ad.js asset, a newline, then the bridge script, in that order.
        String script = new String(Files.readAllBytes(new File(Uri.parse(loaded.baseUrl).getPath(), "ad.js").toPath()));
        assertEquals(AssetLoader.readAsset(context, "ad.js") + "\n"
                + AssetLoader.readAsset(context, "WebViewJavascriptBridge.js"), script);

        shadow.getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(Arrays.asList(), heard);
        // Readiness needs both full progress and the finished page: progress 50 alone reported
        // nothing, and progress 100 followed by onPageFinished yields exactly one onReady.
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        shadow.getWebViewClient().onPageFinished(webView, loaded.baseUrl);
        assertEquals(Arrays.asList("onReady"), heard);

        // A second instance gets the two events in the opposite order and again yields one
        // onReady, so it does not matter which arrives first.
        BravoTraWebView other = newWebView();
        shadowOf(other).getWebViewClient().onPageFinished(other, loaded.baseUrl);
        shadowOf(other).getWebChromeClient().onProgressChanged(other, 100);
        assertEquals(Arrays.asList("onReady", "onReady"), heard);
    }

    @Test
    public void handAdToThePageAndTurnsItsAnswerIntoTheListenersCall() throws Exception {
        String ad = "{\"html\":\"<b>ad</b>\"}";
        // Each row pairs a loadAdResponse payload with the prefix of the listener call it must
        // produce: adLoaded reports a load, customEvents or vasts pass the whole answer on,
        // error.noAd reports no ad, any other error becomes an Exception carrying the error's
        // text, and an answer lacking error or not JSON reports the JSONException.
        String[][] answers = {
                {"{\"adLoaded\":true}", "onAdLoaded"},
                {"{\"customEvents\":[1]}", "onCustomAd {\"customEvents\":[1]}"},
                {"{\"vasts\":[2]}", "onCustomAd {\"vasts\":[2]}"},
                {"{\"error\":{\"noAd\":true}}", "onNoAd"},
                {"{\"error\":{\"code\":5}}", "onError java.lang.Exception: {\"code\":5}"},
                {"{\"error\":\"timeout\"}", "onError java.lang.Exception: timeout"},
                {"{}", "onError org.json.JSONException: No value for error"},
                {"not json", "onError org.json.JSONException"}};
        for (String[] answer : answers) {
            // Handing the ad in must push a loadAd message whose data is the ad string unchanged,
            // before the page answers.
            webView.handleAdResponse(ad);
            JSONObject call = page.get(page.size() - 1);
            assertEquals("loadAd", call.getString("handlerName"));
            assertEquals(ad, call.getString("data"));
            pageCalls("loadAdResponse", answer[0]);
            // A prefix match, because the JSONException for "not json" carries a message after its
            // class name.
            assertTrue(heard.toString(), heard.get(heard.size() - 1).startsWith(answer[1]));
        }
        // Exactly one listener call per answer, so nothing else was reported along the way.
        assertEquals(answers.length, heard.size());
    }

    @Test
    public void thePagesCallsReachTheListenerUntilDestroyed() throws Exception {
        // The ad is handed in first so the error handler has an ad to pass on again later.
        webView.handleAdResponse("{\"html\":\"x\"}");
        // A child view lets the check below see that the close handler removed the view's
        // children.
        webView.addView(new View(context));
        pageCalls("click", "https://ads.example.com/go");
        pageCalls("close", "");
        assertEquals(0, webView.getChildCount());
        pageCalls("finished", "");
        page.clear();
        pageCalls("error", "script failed");
        assertEquals(Arrays.asList("onClick https://ads.example.com/go", "onClose", "onFinished",
                "onError java.lang.Exception: script failed"), heard);
        // Cleared just before the error, so page.get(0) is what the error handler sent: the same
        // ad data again.
        assertEquals("{\"html\":\"x\"}", page.get(0).getString("data"));   // the ad handed on again

        page.clear();
        // After destroy none of the five handlers may reach the listener or send anything to the
        // page, whatever data they carry.
        webView.destroy();
        for (String handler : new String[] {"click", "close", "finished", "error", "loadAdResponse"}) {
            pageCalls(handler, "{\"adLoaded\":true}");
        }
        assertEquals(4, heard.size());
        assertEquals(0, page.size());   // the error handler hands no ad on either
    }

    @Test
    public void rendersSetsWaterfallsAndRefreshThroughThePage() throws Exception {
        // Three calls produce three messages in page in call order, and renderAd's message must
        // also carry a callbackId.
        webView.renderAd(new JSONObject().put("html", "ad"));
        webView.setWaterfalls("[{\"network\":\"house\"}]");
        webView.setRefresh(30);
        assertEquals("renderAd {\"html\":\"ad\"}", page.get(0).getString("handlerName") + " " + page.get(0).getString("data"));
        assertTrue(page.get(0).has("callbackId"));
        assertEquals("setWaterfallsJson [{\"network\":\"house\"}]", page.get(1).getString("handlerName") + " " + page.get(1).getString("data"));
        assertEquals("refresh 30", page.get(2).getString("handlerName") + " " + page.get(2).getString("data"));
    }
}
