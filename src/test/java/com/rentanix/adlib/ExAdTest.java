/*
 * Tests ExAdLoader against a local AdServer, checking both the listener's callbacks and the query
 * strings the server records. setUp points PlatformManager's ad and house URLs at that server,
 * releases the shared ExAdRequestManager and installs a listener that turns each callback into one
 * line of heard. request() fires one ad request and waits for its line. cache() and age() reach
 * the manager's private cache by reflection and move its entry back in time, so hold-off periods
 * are tested without real waiting.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentanix.adlib.dynamicad.CacheEntry;
import com.rentanix.adlib.exad.ExAdListener;
import com.rentanix.adlib.exad.ExAdLoader;
import com.rentanix.adlib.exad.ExAdRequestManager;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.PlatformManager;
import com.vellezo.videoconverter.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExAdTest {
    private AdServer server;
    /**
     * Each callback in arrival order, either "creative clickUrl color" or "error N".
     */
    private final List<String> heard = new ArrayList<String>();
    private ExAdLoader loader;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        PlatformManager pm = PlatformManager.getInstance();
        pm.adConfig.adUrl = server.base + "/ad";
        pm.adConfig.houseAdUrl = server.base + "/house";
        pm.mediaKey = "key1";
        pm.config = new JSONObject();
        pm.adSession = "session";
        // The manager is a shared instance, so releasing it here keeps a cache entry from an
        // earlier test from holding off this test's first request.
        ExAdRequestManager.getInstance().release();
        loader = new ExAdLoader(Host.app());
        // Matches pm.mediaKey; the second test sets a different key and expects error 0 with
        // nothing sent.
        loader.mediaKey = "key1";
        loader.listener = new ExAdListener() {
            public void onAdLoaded(String creative, String clickUrl, String color) {
                heard.add(creative + " " + clickUrl + " " + color);
            }

            public void onError(int errorCode) {
                heard.add("error " + errorCode);
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String request(int prod) throws Exception {
        // The size is taken first so the line returned is the one this call added; the main looper
        // is idled for up to 10 s until it appears.
        int before = heard.size();
        loader.requestAd(prod);
        Host.waitFor("the listener", 10000, () -> heard.size() > before);
        return heard.get(before);
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, CacheEntry> cache() throws Exception {
        Field field = ExAdRequestManager.class.getDeclaredField("cache");
        field.setAccessible(true);
        return (Hashtable<String, CacheEntry>) field.get(ExAdRequestManager.getInstance());
    }

    /** Moves the key's entry the given seconds into the past. */
    private static CacheEntry age(int seconds) throws Exception {
        // Each test requests a single key, so the cache holds one entry; on an empty cache next()
        // throws.
        CacheEntry entry = cache().values().iterator().next();
        // The shift adds up, because it rewrites the stored timestamp: age(119) then age(2) leaves
        // the entry 121 s old, and age(0) only returns the entry.
        entry.timestamp = new Date(entry.timestamp.getTime() - seconds * 1000L);
        return entry;
    }

    @Test
    public void aReplyWithOneAdReachesTheListener() throws Exception {
        server.replies.put("/ad", AdServer.reply(0, 1, "{\"adm\":\"<b>ad</b>\",\"clk\":\"http://c\",\"bgcolor\":\"#000000\"}"));
        assertEquals("<b>ad</b> http://c #000000", request(3));
        String sent = server.requests.get(0);
        assertTrue(sent, sent.startsWith("/ad?app=com.vellezo.videoconverter&os=35&key=key1&type=1&prod=3"));
        assertTrue(sent, !sent.contains("house") && !sent.contains("dsp"));
        loader.adType = 2;   // dsp: the ad URL with dsp=1
        request(3);
        assertTrue(server.requests.get(1), server.requests.get(1).contains("&dsp=1"));
    }

    @Test
    public void withoutListenerUrlOrPlatformNothingIsSent() throws Exception {
        ExAdListener listener = loader.listener;
        loader.listener = null;
        loader.requestAd(1);
        // A null listener gets no callback at all, so heard stays empty.
        assertTrue(heard.isEmpty());
        loader.listener = listener;
        PlatformManager.getInstance().adSession = null;
        loader.requestAd(1);
        PlatformManager.getInstance().adSession = "session";
        loader.mediaKey = "key2";
        loader.requestAd(1);
        PlatformManager.getInstance().adConfig.adUrl = "";
        loader.requestAd(1);
        // No looper is idled here, so each error 0 reaches the listener during requestAd itself,
        // and none of these calls reaches the server.
        assertEquals(Arrays.asList("error 0", "error 0", "error 0"), heard);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void theHouseAdGoesToTheHouseUrlWithHouseY() throws Exception {
        server.replies.put("/house", AdServer.reply(0, 1, "{\"adm\":\"house\"}"));
        loader.adType = 1;
        loader.houseAd = true;
        // The reply has no clk or bgcolor, so both reach the listener as null and print as "null".
        assertEquals("house null null", request(1));
        assertTrue(server.requests.get(0).startsWith("/house?") && server.requests.get(0).endsWith("&house=Y"));
    }

    @Test
    public void aReplyWithoutAdHoldsTheKeyOffForItsInterval() throws Exception {
        server.replies.put("/ad", AdServer.reply(120, 0, null));
        assertEquals("error 200", request(1));
        assertEquals("error 201", request(1));
        // 119 s is still inside the 120 given to the reply, so the key stays held and no request
        // is sent.
        age(119);
        assertEquals("error 201", request(1));
        age(2);
        // Two more seconds make 121, past the interval, so a fresh request goes out and again
        // finds no ad; the server saw only these two.
        assertEquals("error 200", request(1));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void unreadableRepliesAndBadRequests() throws Exception {
        server.replies.put("/ad", "<html>busy</html>");
        assertEquals("error 400", request(1));
        assertEquals("error 201", request(1));   // held off for the entry's default interval
        // 61 s is enough to clear that default hold, so the next request reaches the server.
        age(61);
        server.replies.put("/ad", AdServer.reply(0, 1, "{\"clk\":\"no adm\"}"));
        assertEquals("error 200", request(1));
        ExAdRequestManager.getInstance().release();   // a new manager has no context to build the query
        assertEquals("error 100", request(1));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void networkFailuresHoldOffLongerEachTimeThenStartOver() throws Exception {
        List<Integer> indexes = new ArrayList<Integer>();
        assertEquals("error 300", request(1));   // the server has no reply for /ad
        assertEquals("error 201", request(1));
        for (int i = 0; i < AdlibConstants.NETWORK_INTERVAL.length; i++) {
            // age(0) only reads the entry; the interval for its current index gives the edge to
            // test on each side.
            int interval = AdlibConstants.NETWORK_INTERVAL[age(0).intervalIndex];
            age(interval - 1);
            assertEquals("error 201", request(1));
            // The index is read before the next failure advances it. After the last slot it wraps,
            // so the expected list 0, 1, 2, 0 fixes the table at three intervals.
            indexes.add(age(2).intervalIndex);
            assertEquals("error 300", request(1));
        }
        indexes.add(age(0).intervalIndex);
        assertEquals(Arrays.asList(0, 1, 2, 0), indexes);
        // One first failure plus one per pass reached the server; every held request stayed local.
        assertEquals(1 + AdlibConstants.NETWORK_INTERVAL.length, server.requests.size());
    }
}
