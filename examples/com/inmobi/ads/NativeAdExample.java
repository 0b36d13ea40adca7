/*
 * Builds a two-page native data model in code, hands it to an inline NativeV2AdContainer, and
 * drives it through one test. The ad view is shown and drawn, then two text assets are clicked:
 * one with an in-app URL, and one whose clickUrl names another asset. Every tracker URL points at
 * a loopback HttpServer that records each request URI. The test waits a few seconds for the
 * install click's tracker to arrive before printing all of them. The container is destroyed before
 * the server stops.
 */
package com.inmobi.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.inmobi.rendering.InMobiAdActivity;
import com.sun.net.httpserver.HttpServer;
import com.vellezo.videoconverter.StartApp;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The native ad container in an activity: builds a small data model whose trackers go to a stand-in
 * tracking server on loopback, shows the container's view, lets it be seen, clicks an asset that opens a
 * URL and one that refers to another asset; prints what the listener heard and which URLs were opened and
 * tracked, and saves a screenshot to target/native-ad-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeAdExample {
    @Test
    public void showAndClick() throws Exception {
        // A copy-on-write list, because the server thread adds to it while the test thread reads
        // and iterates over it.
        final List<String> tracked = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tracked.add(exchange.getRequestURI().toString());
            // 204 with length -1 sends no body, which is all a tracking ping needs.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String track = "http://127.0.0.1:" + server.getAddress().getPort();

        // the device has a browser
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // This filter lets an https VIEW intent with the DEFAULT and BROWSABLE categories resolve
        // to the browser component registered here; resolveActivity further down depends on it.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);

        NativeV2Asset title = new NativeV2Asset("title", NativeV2Asset.AssetType.ASSET_TYPE_TEXT, "Sound Extractor Pro");
        NativeV2Asset learnMore = new NativeV2Asset("learnMore", NativeV2Asset.AssetType.ASSET_TYPE_TEXT, "Learn more");
        // The URL carries the $TS macro, as the trackers carry $LTS, $STS and $TS; the printed
        // URLs show whatever the container puts in their place.
        learnMore.clickUrl = "https://ads.example.com/landing?ts=$TS";
        // With in-app mode, the intent started by this click is the one used to build
        // InMobiAdActivity below.
        learnMore.interactionMode = NativeV2Asset.AssetInteractionMode.ASSET_INTERACTION_MODE_IN_APP;
        learnMore.trackers.add(new NativeTracker(track + "/click/learnMore?lts=$LTS&sts=$STS&ts=$TS", NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_CLICK));
        NativeV2Asset install = new NativeV2Asset("install", NativeV2Asset.AssetType.ASSET_TYPE_TEXT, "Install (opens Learn more's page)");
        // This clickUrl holds another asset's id, learnMore, before a pipe, instead of a URL.
        install.clickUrl = "learnMore|x";
        install.interactionMode = NativeV2Asset.AssetInteractionMode.ASSET_INTERACTION_MODE_BROWSER;
        install.trackers.add(new NativeTracker(track + "/click/install?ts=$TS", NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_CLICK));
        AssetEvent page0 = new AssetEvent("page0", title, learnMore);
        page0.trackers.add(new NativeTracker(track + "/pageview/0?sts=$STS", NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_PAGE_VIEW));
        AssetEvent page1 = new AssetEvent("page1", install);
        page1.trackers.add(new NativeTracker(track + "/pageview/1?sts=$STS", NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_PAGE_VIEW));
        // The tree is root, then page0 holding title and learnMore, then page1 holding install;
        // each page carries its own page-view tracker.
        AssetEvent root = new AssetEvent("root", page0, page1);
        // root carries the load, client fill and render trackers, which fire as the container
        // handles the whole ad.
        root.trackers.add(new NativeTracker(track + "/load?lts=$LTS", NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_LOAD));
        root.trackers.add(new NativeTracker(track + "/fill?lts=$LTS", NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_CLIENT_FILL));
        root.trackers.add(new NativeTracker(track + "/render?ts=$TS", NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_RENDER));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        NativeV2AdContainer container = NativeV2AdContainer.ContainerFactory.create(activity,
                NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE, new NativeV2DataModel(root, null),
                "imp-1", false, null, null);
        container.setActivity(activity);
        container.setListener(new NativeV2AdContainer.AdContainerListener() {
            public void onAdData(Map<String, String> data) { }
            public void onAdReady() { }
            public void onAdRendered() { System.out.println("Listener: onAdRendered"); }
            public void onAdClicked() { System.out.println("Listener: onAdClicked"); }
            public void onAdClosed() { System.out.println("Listener: onAdClosed"); }
            public void onDeepLinkOpened() { System.out.println("Listener: onDeepLinkOpened"); }
        });
        View adView = container.getAdView(null, screen, new AdConfig.AdRequestOptions(), true);
        screen.addView(adView);
        // Idling runs the work the container posted, so the rendered callback and the view's
        // layout happen before texts are read and the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        for (String text : StartApp.visibleTexts(adView)) {
            System.out.println("Screen: " + text);
        }
        StartApp.screenshot(activity.getWindow().getDecorView(), new File("target/native-ad-screen.png"));
        System.out.println("Screenshot: target/native-ad-screen.png");

        click(adView, "Learn more");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Building the activity from the captured intent makes its content's first child the
        // WebView, whose shadow keeps the last loaded URL.
        InMobiAdActivity inAppBrowser = Robolectric.buildActivity(InMobiAdActivity.class, opened).setup().get();
        WebView page = (WebView) ((ViewGroup) inAppBrowser.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Opened in the in-app browser: " + shadowOf(page).getLastLoadedUrl());

        click(adView, "Install (opens Learn more's page)");
        opened = shadowOf(activity).getNextStartedActivity();
        // resolveActivity picks the browser component registered above; it would return null
        // without that intent filter.
        System.out.println("Opened in " + opened.resolveActivity(activity.getPackageManager()).getClassName()
                + ": " + opened.getDataString());

        long end = System.currentTimeMillis() + 5000;
        // Tracker requests arrive on the server's thread, so the test polls for up to 5 s;
        // toString joins every recorded URI for a single contains check.
        while (!tracked.toString().contains("/click/install") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        for (String url : tracked) {
            System.out.println("Tracked: " + url);
        }
        container.destroy();
        server.stop(0);
    }

    private static void click(View adView, String text) {
        System.out.println("Click: " + text);
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, and
        // "Learn more" is also inside the install asset's text; traversal order decides which
        // match comes first.
        adView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws if no view matched, which ends the test at that click.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
