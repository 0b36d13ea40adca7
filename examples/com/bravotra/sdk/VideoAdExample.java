/*
 * Exercises BravoTraWebView and VideoBannerView in one Robolectric test by acting out both outside
 * parties by hand. page() feeds bridge messages in through send, and the anonymous loadUrl
 * override prints every javascript call that goes out. The VideoView shadow is given a duration
 * and fired prepared and completion callbacks. The steps follow a session's order: page load, ad
 * response, video setup and play, controls, close, then the page's close, finished and error
 * messages, and a click after destroy. An idle of the main looper follows each step so that posted
 * work lands before the next one.
 */
package com.bravotra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.bravotra.sdk.video.VideoBannerView;
import com.bravotra.sdk.webview.BravoTraWebView;
import com.vellezo.videoconverter.StartApp;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The web and video ad: an activity shows a BravoTraWebView and hands it an ad response; a VideoBannerView
 * plays the page's creative through the VideoBridge. Robolectric runs no JavaScript and plays no media,
 * so this example does the page's part (its bridge messages and its calls of nativeVideoPlayer) and the
 * player's (prepared, position, end), as the host would. Prints what the listener and the page heard and
 * saves a screenshot to target/bravotra-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoAdExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravoTraWebView webView = new BravoTraWebView(activity, new Listener()) {
            @Override
            public void loadUrl(String url) {
                // replace removes every occurrence of the prefix, not just a leading one, before
                // the bridge check.
                String call = url.replace("javascript:", ""), bridge = "WebViewJavascriptBridge._receive(";
                if (call.startsWith(bridge)) {   // the message, unquoted
                    try {
                        // The last two characters are dropped before tokenizing. For
                        // WebViewJavascriptBridge._receive("{\"a\":1}"); the tokenizer reads the
                        // quoted string, so the line prints as
                        // WebViewJavascriptBridge._receive({"a":1}).
                        call = bridge + new JSONTokener(call.substring(bridge.length(), call.length() - 2)).nextValue() + ")";
                    } catch (JSONException e) {
                        // A bridge message whose argument is not valid JSON fails the test instead
                        // of printing.
                        throw new AssertionError(e);
                    }
                }
                System.out.println("Page heard: " + call);
                // The call still reaches the real loadUrl, so the shadow records it as the last
                // loaded URL.
                super.loadUrl(url);
            }
        };
        VideoBannerView banner = new VideoBannerView(activity);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        // Fixed pixel heights of 150 and 180 give both views a visible area in the screenshot.
        screen.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        screen.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 180));
        activity.setContentView(screen);

        // By this point the view has loaded its page through loadDataWithBaseURL; the shadow keeps
        // the last such call, including its base URL.
        System.out.println("-- the page loads (base URL " + shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl + ")");
        // Robolectric fires neither client callback on its own, so both are called here as a page
        // finishing its load would call them.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "bravotra.html");
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);

        System.out.println("-- an ad response, the page's answer");
        webView.handleAdResponse("{\"html\":\"<b>Ad</b>\",\"clickUrl\":\"https://ads.example.com/click\"}");
        page(webView, "loadAdResponse", "{\"adLoaded\":true}");
        webView.setWaterfalls("[{\"network\":\"house\"}]");
        webView.setRefresh(30);
        webView.renderAd(new JSONObject("{\"html\":\"Ad 2\"}"));
        page(webView, "click", "https://ads.example.com/click");

        System.out.println("-- the video banner plays the page's creative");
        webView.getVideoBridge().attachBanner(banner);
        banner.setup(activity, webView, new JSONObject("{\"skip\":true,\"autoplay\":true,\"start_muted\":false}"), "creative-1");
        idle();
        // The poster travels as a data URI built from poster(), so no image is fetched.
        webView.getVideoBridge().playCreative(new JSONObject().put("url", "https://ads.example.com/creative-1.mp3")
                .put("type", "audio/mp3").put("poster", "data:image/png;base64," + poster()).toString());
        idle();
        VideoView video = child(banner, VideoView.class, 0);
        // The duration is set before onPrepared fires, so the banner reads 30000 ms when it
        // handles the prepare.
        shadowOf(video).setDuration(30000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // The shadow's seekTo sets the current position, so the progress request that follows
        // reports 12345 of 30000 ms.
        video.seekTo(12345);
        webView.getVideoBridge().videoProgressRequest();
        idle();
        // Buttons are picked by their order among the banner's direct children: the first is mute
        // and the second is close.
        Button close = child(banner, Button.class, 1), mute = child(banner, Button.class, 0);
        mute.performClick();
        mute.performClick();
        banner.pause();
        banner.resume();
        // Only an ACTION_DOWN is sent, with downTime 0, at (10, 10) on the banner's first
        // ImageView.
        child(banner, ImageView.class, 0).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        StartApp.screenshot(activity.getWindow().getDecorView(), new File("target/bravotra-screen.png"));
        System.out.println("Screenshot: target/bravotra-screen.png");
        for (String text : StartApp.visibleTexts(banner)) {
            System.out.println("Screen: " + text);
        }
        close.performClick();
        // The completion callback gets a null MediaPlayer, since no player exists under
        // Robolectric.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        page(webView, "close", "");
        page(webView, "finished", "");
        page(webView, "error", "the page failed");

        System.out.println("-- destroyed: the page's click reaches nobody");
        webView.destroy();
        page(webView, "click", "https://ads.example.com/click");
    }

    /** The page's call of a native handler, as WebViewJavascriptBridge.js sends it. */
    static void page(BravoTraWebView webView, String handler, String data) throws Exception {
        // data is always put as a string, so JSON bodies such as {"adLoaded":true} reach send
        // quoted inside the message.
        webView.send(new JSONObject().put("handlerName", handler).put("data", data).toString());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T child(ViewGroup group, Class<T> type, int index) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // index counts matches down with a post-decrement: for index 1, the first Button
            // compares 1 and the second compares 0 and is returned.
            if (type.isInstance(group.getChildAt(i)) && index-- == 0) return type.cast(group.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + index);
    }

    static String poster() {
        // A 320 by 180 solid-colour bitmap, matching the banner's 16:9 poster area.
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(74, 20, 140));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the Base64 text on one line, as a data URI needs.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Each callback only prints its name and argument, so the output shows which events reached
     * the host and in what order.
     */
    static class Listener implements BravoTraWebView.WebViewListener {
        public void onClick(BravoTraWebView webView, String url) { heard("onClick " + url); }
        public void onClose(BravoTraWebView webView) { heard("onClose"); }
        public void onFinished(BravoTraWebView webView) { heard("onFinished"); }
        public void onError(BravoTraWebView webView, Exception e) { heard("onError " + e.getMessage()); }
        public void onAdLoaded(BravoTraWebView webView) { heard("onAdLoaded"); }
        public void onNoAd(BravoTraWebView webView) { heard("onNoAd"); }
        public void onCustomAd(BravoTraWebView webView, JSONObject obj) { heard("onCustomAd " + obj); }
        public void onPageUrl(BravoTraWebView webView, String url) { heard("onPageUrl " + url); }
        public void onReady(BravoTraWebView webView) { heard("onReady"); }

        void heard(String what) {
            System.out.println("Listener heard: " + what);
        }
    }
}
