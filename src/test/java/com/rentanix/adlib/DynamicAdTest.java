/*
 * Tests the dynamic ad loader against AdServer: setUp points the platform settings at its /dynamic
 * path, empties the shared ad cache and swaps the loader's handler for one on the main looper that
 * records each message's what and obj. The listener adds received or failed to the same heard
 * list, so a test asserts the full mixed sequence of messages and listener events. Tests wait on
 * heard for work done on other threads and idle or advance the main looper for delayed steps.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.dynamicad.CacheEntry;
import com.rentanix.adlib.dynamicad.DynamicAdCache;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.platform.dynamic.DynamicAdLoader;
import com.vellezo.videoconverter.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicAdTest {
    private AdServer server;
    /**
     * A handler message adds two entries, what then obj; a listener event adds one.
     */
    private final List<Object> heard = new ArrayList<Object>();
    private DynamicAdLoader loader;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        PlatformManager pm = PlatformManager.getInstance();
        pm.settings.dynamicAdUrl = server.base + "/dynamic";
        pm.mediaKey = "key1";
        pm.config = new JSONObject();
        // The cache is a singleton, so entries left by an earlier test would answer this test's
        // requests.
        DynamicAdCache.getInstance().entries.clear();
        loader = new DynamicAdLoader(Host.app(), new AdlibManagerCore("key1"), 320, 50);
        loader.handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                heard.add(msg.what);
                heard.add(msg.obj);
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private final AdlibAdListener listener = new AdlibAdListener() {
        public void onReceiveAd() {
            heard.add("received");
        }

        public void onFailedToReceiveAd() {
            heard.add("failed");
        }
    };

    private void waitHeard(int size) throws Exception {
        // Waits until at least size entries have been heard, within the 10000 limit given to
        // Host.waitFor.
        Host.waitFor("the handler", 10000, () -> heard.size() >= size);
    }

    @Test
    public void requestAdHandsOverTheViewOnceItsImageIsIn() throws Exception {
        server.replies.put("/dynamic", AdServer.reply(0, 1, server.dynamicAd("/ad.png")));
        loader.requestAd();
        waitHeard(2);
        // what 1 carries the finished view, handed over only once its image has loaded.
        assertEquals(1, heard.get(0));
        AdlibDynamicView view = (AdlibDynamicView) heard.get(1);
        assertTrue(view.loaded);
        assertNotNull(view.imageView.getDrawable());
        assertEquals(server.base + "/imp", view.impressionUrl);
        assertEquals(320, view.getLayoutParams().width);
        String sent = server.requests.get(0);
        // The parameters travel in the request body, so the recorded entry ends with them after
        // the ?.
        assertTrue(sent, sent.startsWith("/dynamic?") && sent.endsWith("&key=key1&type=1&prod=2&width=320&height=50&dsp=1"));
        view.performClick();
        assertEquals(server.base + "/click", shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadImageAdReportsTheImageOrItsAbsenceAfter500ms() throws Exception {
        for (String image : new String[] {"/ad.png", "/missing.png"}) {
            final AdlibImageAdView view = new AdlibImageAdView(Host.app());
            server.replies.put("/dynamic", AdServer.reply(0, 1, server.dynamicAd(image)));
            loader.loadImageAd(view, listener);
            // Only the count of two /dynamic requests at the end shows that this second call sent
            // nothing.
            loader.loadImageAd(view, listener);   // ignored while the first is loading
            Host.waitFor("the image", 10000, () -> view.imageView != null
                    && (view.loaded || server.requests.contains("/missing.png?")));
            // The listener hears the outcome 500 ms later: received for the image that loads,
            // failed for the missing one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(Arrays.asList("received", "failed"), heard);
        assertEquals(2, server.requests.stream().filter(r -> r.startsWith("/dynamic")).count());
    }

    @Test
    public void failuresSendMinusOne() throws Exception {
        // count 0 means no ad: the listener hears failed and the handler gets what -1 with ADLIBr.
        server.replies.put("/dynamic", AdServer.reply(0, 0, null));
        loader.loadImageAd(new AdlibImageAdView(Host.app()), listener);
        waitHeard(3);
        // Without configuration the loader fails without asking the server, and its earlier
        // listener hears failed again; a loader with a null key fails through the handler alone.
        PlatformManager.getInstance().config = null;   // the configuration never comes
        loader.requestAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        DynamicAdLoader noKey = new DynamicAdLoader(Host.app(), new AdlibManagerCore(null), 320, 50);
        noKey.handler = loader.handler;
        noKey.requestAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed", -1, "ADLIBr", "failed", -1, "ADLIBr", -1, "ADLIBr"), heard);
        // Only the first request reached the server.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void theCacheAnswersRepeatedFailures() throws Exception {
        loader.requestAd();   // no reply for /dynamic: a network failure
        waitHeard(2);
        CacheEntry entry = DynamicAdCache.getInstance().entries.values().iterator().next();
        // A request with no reply at all is cached with status 300, and the next request is
        // answered from the cache without reaching the server.
        assertEquals(300, entry.statusCode);
        loader.requestAd();   // answered from the cache
        // Ageing the entry past NETWORK_INTERVAL[0] seconds lets the next request through; the
        // unreadable {} is then cached as 400.
        entry.timestamp = new Date(entry.timestamp.getTime() - AdlibConstants.NETWORK_INTERVAL[0] * 1000L - 1000);
        server.replies.put("/dynamic", "{}");
        loader.requestAd();   // sent again: unreadable
        waitHeard(6);
        entry = DynamicAdCache.getInstance().entries.values().iterator().next();
        assertEquals(400, entry.statusCode);
        loader.requestAd();   // answered from the cache
        // Ageing past the entry's own interval lets the request through again; the ad that arrives
        // is the tenth entry heard and empties the cache.
        entry.timestamp = new Date(entry.timestamp.getTime() - entry.intervalSeconds * 1000L - 1000);
        server.replies.put("/dynamic", AdServer.reply(0, 1, server.dynamicAd("/ad.png")));
        loader.requestAd();   // sent again: the ad
        waitHeard(10);
        assertTrue(heard.get(9) instanceof AdlibDynamicView);
        assertTrue(DynamicAdCache.getInstance().entries.isEmpty());
        // Cuts each record at the ? and drops image fetches: exactly three requests reached
        // /dynamic, and none of the cached answers did.
        assertEquals(Arrays.asList("/dynamic", "/dynamic", "/dynamic"),
                Arrays.asList(server.requests.stream().filter(r -> !r.contains(".png"))
                        .map(r -> r.substring(0, r.indexOf('?'))).toArray()));
    }
}
