/*
 * Sets PlatformManager's singleton fields directly, then starts three independent loads against an
 * AdServer on loopback that answers /exchange and /dynamic from its replies map. An ExAdLoader's
 * listener adds a TextView with the creative. A DynamicAdLoader's handler adds the view it
 * receives in message 1. A second DynamicAdLoader fills a given AdlibImageAdView. Every report
 * goes into one shared list, and Host.waitFor blocks until there are enough reports before the
 * looper is idled and the results are printed.
 */
package com.rentanix.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentanix.adlib.exad.ExAdListener;
import com.rentanix.adlib.exad.ExAdLoader;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.platform.dynamic.DynamicAdLoader;
import com.vellezo.videoconverter.Host;
import com.vellezo.videoconverter.StartApp;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An activity asks the ad server's stand-in on loopback for an exchange ad and for a dynamic ad in
 * both of its ways (a new dynamic view, and a given image ad view), shows the views, prints what the
 * listeners heard and saves a screenshot to target/adlib-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdlibAdsExample {
    @Test
    public void run() throws Exception {
        // Reports come from whatever threads the loaders call back on; the copy-on-write list lets
        // them add while the test later iterates.
        final List<String> heard = new CopyOnWriteArrayList<String>();
        AdServer server = new AdServer();
        // Replies are keyed by request path; server.base carries the loopback address, so the
        // click URL points back at the same server.
        server.replies.put("/exchange", AdServer.reply(0, 1,
                "{\"adm\":\"<b>an exchange ad</b>\",\"clk\":\"" + server.base + "/click\"}"));
        server.replies.put("/dynamic", AdServer.reply(0, 1, server.dynamicAd("/ad.png")));
        // the settings of the SDK's start: the ad server's URLs, the media key, configuration and session
        PlatformManager platform = PlatformManager.getInstance();
        // These fields are read when the loaders make their requests, so they must be set before
        // requestAd and loadImageAd are called.
        platform.adConfig.adUrl = server.base + "/exchange";
        platform.settings.dynamicAdUrl = server.base + "/dynamic";
        platform.mediaKey = "example-key";
        platform.config = new JSONObject();
        platform.adSession = "example-session";

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout screen = new FrameLayout(activity);
        screen.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        activity.setContentView(screen);

        ExAdLoader exchange = new ExAdLoader(activity);
        exchange.mediaKey = "example-key";
        exchange.listener = new ExAdListener() {
            public void onAdLoaded(String creative, String clickUrl, String color) {
                heard.add("exchange ad: onAdLoaded(" + creative + ", " + clickUrl + ", " + color + ")");
                TextView text = new TextView(activity);
                text.setText(creative);
                text.setTextColor(Color.BLACK);
                // Gravity BOTTOM keeps the exchange text clear of the 320 by 50 image ad placed at
                // the top.
                screen.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }

            public void onError(int errorCode) {
                heard.add("exchange ad: onError(" + errorCode + ")");
            }
        };
        exchange.requestAd(1);

        DynamicAdLoader dynamic = new DynamicAdLoader(activity, new AdlibManagerCore("example-key"), 320, 50);
        // The handler is replaced before requestAd, so every message from this loader arrives
        // here; only what == 1 carries a view in obj, and other values are just recorded.
        dynamic.handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                heard.add("dynamic ad: handler message " + msg.what + (msg.what == 1 ? " with the view" : ""));
                if (msg.what == 1) {
                    screen.addView((android.view.View) msg.obj);
                }
            }
        };
        dynamic.requestAd();

        final AdlibImageAdView imageAdView = new AdlibImageAdView(activity);
        // The view's 320 by 50 size matches the size passed to the loader that fills it.
        screen.addView(imageAdView, new FrameLayout.LayoutParams(320, 50, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        new DynamicAdLoader(activity, new AdlibManagerCore("example-key"), 320, 50).loadImageAd(imageAdView,
                new AdlibAdListener() {
                    public void onReceiveAd() {
                        heard.add("image ad view: onReceiveAd");
                    }

                    public void onFailedToReceiveAd() {
                        heard.add("image ad view: onFailedToReceiveAd");
                    }
                });

        // Any two lines in heard count, together with the image view's loaded flag; the wait gives
        // up after 10 s.
        Host.waitFor("the ads", 10000, () -> heard.size() >= 2 && imageAdView.loaded);
        // Half a second of looper time lets posted layout and callbacks finish before printing and
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (String line : heard) {
            System.out.println("Heard: " + line);
        }
        for (String request : server.requests) {
            System.out.println("Server got: " + request);
        }
        StartApp.screenshot(activity.getWindow().getDecorView(), new File("target/adlib-screen.png"));
        System.out.println("Screenshot: target/adlib-screen.png");
        server.stop();
    }
}
