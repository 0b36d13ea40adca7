/*
 * Robolectric tests of the Dravibex ad flow against a local HTTP server that records each request
 * path and answers "{}". The status is chosen per path: /session and /contents use adjustable
 * statuses, a status of 0 blocks the handler until tearDown, and other paths get 200. setUp points
 * the ad library's server URL at that server, puts a FrameLayout in the activity, reports ample
 * free space on the files directory and declares an OpenGL ES version. Listener callbacks are
 * recorded in order as strings in heard.
 */
package app.dravibex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibDravibexAd;
import com.rentanix.adlib.AdlibIconAd;
import com.rentanix.adlib.a_2;
import com.sun.net.httpserver.HttpServer;

import app.dravibex.TriDTypes.TriggerEvent;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DravibexAdTest {
    /**
     * Copy-on-write lists, because the server thread appends while the test thread reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    final List<String> heard = new CopyOnWriteArrayList<String>();
    final CountDownLatch hang = new CountDownLatch(1);
    HttpServer server;
    String base;
    int sessionStatus = 200, contentsStatus = 200;
    Activity activity;
    FrameLayout frame;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            requests.add(path);
            int status = path.startsWith("/session") ? sessionStatus : path.startsWith("/contents") ? contentsStatus : 200;
            if (status == 0) {
                try { hang.await(); } catch (InterruptedException e) { }
            }
            // Content length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AdlibConfig.getInstance().serverUrl = base;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // 80000 free and available blocks out of 100000 pass the disk-space check.
        // eachLoadFailureReachesTheListener drops this to 100 to make the check fail.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 80000, 80000);
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
    }

    @After
    public void tearDown() {
        // Releasing the latch unblocks any handler still waiting, so the server can stop.
        hang.countDown();
        server.stop(0);
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time so posted
     * callbacks run. It then asserts the condition.
     */
    void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    AdListener listener() {
        return new AdListener() {
            public void onReceiveAd() { heard.add("received"); }
            public void onFailedToReceiveAd(AdError error) { heard.add(error.name()); }
            public void onChangeStatus(TriDTypes.PlayState state) { heard.add(state.name()); }
            public void onReceiveEvent(TriDTypes.ContentsEvent event) { heard.add(event.name()); }
            public void onReceivedInteraction(String result) { heard.add("interaction " + result); }
        };
    }

    // the ad as the loader leaves it on a "0"
    DravibexAd shown() throws Exception {
        new a_2("k", null, null).onCreate(activity);
        waitFor(() -> AdlibConfig.getInstance().a() != null);
        // Builds an interstitial ad and runs AdReadyRunnable and loadDravibex. It then clears
        // heard and requests, so each test sees only what its own triggers cause.
        DravibexAd ad = new DravibexAd(activity, frame);
        ad.adType = TriDTypes.AdType.INTERSTITIAL;
        ad.setAdListener(listener());
        new AdReadyRunnable(ad).run();
        ad.loadDravibex();
        shadowOf(Looper.getMainLooper()).idle();
        heard.clear();
        requests.clear();
        return ad;
    }

    /**
     * Writes a declared DravibexAd field by reflection, so tests can point the ad's URLs and rules
     * at the local server.
     */
    static void set(Object target, String field, Object value) throws Exception {
        java.lang.reflect.Field f = DravibexAd.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void loadAdAsksSessionAndContentsThenParseResponseEndsIt() throws Exception {
        AdlibDravibexAd ad = new AdlibDravibexAd(activity, "key 1", frame);
        ad.setAdListener(listener());
        ad.loadAd();
        AdlibIconAd icon = new AdlibIconAd(activity, "key2", frame);
        icon.setAlign(TriDTypes.Side.RIGHT);
        icon.loadAd();
        // setAlign(RIGHT) is expected to store "RIGHT" in position.
        assertEquals("RIGHT", icon.position);
        // Four requests are awaited but only three are pinned. "key 1" must be URL-encoded as
        // key%201. The "{}" replies are expected to leave adType null, the key empty and the
        // listener silent.
        waitFor(() -> requests.size() == 4 && ad.adType == null && icon.adType == null);
        assertTrue(requests.containsAll(Arrays.asList("/session?key=key%201&test=false",
                "/contents?key=key%201&type=INTERSTITIAL_OLD", "/contents?key=key2&type=ICON")));
        assertEquals("", ad.getAdlibKey());
        assertEquals("[]", heard.toString());
    }

    @Test
    public void eachLoadFailureReachesTheListener() throws Exception {
        AdlibDravibexAd ad = new AdlibDravibexAd(activity, "k", frame);
        ad.setAdListener(listener());
        // With only 100 free blocks, the failure comes at once and no request is made, hence
        // "[DRAVIBEX_NO_DISK_SPACE][]".
        ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 100, 100);
        ad.loadAd();
        assertEquals("[DRAVIBEX_NO_DISK_SPACE][]", heard.toString() + requests);
        ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 80000, 80000);
        sessionStatus = 500;
        ad.loadAd();
        waitFor(() -> heard.size() == 2);
        assertEquals("NETWORK_ERROR", heard.get(1));
        sessionStatus = 200;
        contentsStatus = 500;
        ad.loadAd();
        waitFor(() -> heard.size() == 3);
        assertEquals("NETWORK_ERROR", heard.get(2));
        // A status of 0 never answers. 1600 ms of main-looper time must be enough for a
        // NETWORK_TIMEOUT_ERROR.
        sessionStatus = 0;
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("NETWORK_TIMEOUT_ERROR", heard.get(3));
    }

    @Test
    public void playStartReportsTheViewAfterCgTimeSeconds() throws Exception {
        DravibexAd ad = shown();
        set(ad, "startUrl", base + "/start");
        set(ad, "reportUrl", base + "/view?d={DURATION}");
        // A cgTime of 1 should fill {DURATION} with 1. STARTED is heard at once, the start request
        // comes first and the view report follows later.
        ad.cgTime = 1;
        ad.onTrigger(TriggerEvent.PLAY_REQUEST);
        assertEquals("[STARTED]", heard.toString());
        waitFor(() -> requests.contains("/view?d=1"));
        assertEquals("/start", requests.get(0));
    }

    @Test
    public void actionsCountInteractionsOpenClicksAndReportExpand() throws Exception {
        DravibexAd ad = shown();
        set(ad, "rule", new JSONObject("{idx01:{action_no:'07',action_value:''},"
                + "idx02:{action_no:'11',action_value:'coupon'},idx03:{action_no:'05',action_value:'http://x.test/a'},"
                + "idx04:{action_no:'03',action_value:'tel:012'}}"));
        set(ad, "interactionUrl", base + "/interaction?a={IDX01}&b={IDX02}&j={IDX10}");
        set(ad, "expandUrl", base + "/expand");
        // Index 01 twice, 02, 03, a raw URL, then 04. Action 07 only counts, 11 reports its value
        // as an interaction, and 05, a raw URL and 03 open activities.
        for (String index : new String[] {"01", "01", "02", "03", "http://x.test/b", "04"}) {
            TriggerEvent.CONTENTS_ACTION.setValue(index);
            ad.onTrigger(TriggerEvent.CONTENTS_ACTION);
        }
        // Three activities start, yet only two CLICKED events are expected.
        assertEquals("[interaction coupon, CLICKED, CLICKED]", heard.toString());
        // Compared as sets, so the order of the started activities is not pinned.
        assertEquals(new java.util.HashSet<String>(Arrays.asList("http://x.test/a", "http://x.test/b", "tel:012")), new java.util.HashSet<String>(
                Arrays.asList(shadowOf(activity.getApplication()).getNextStartedActivity().getDataString(),
                        shadowOf(activity.getApplication()).getNextStartedActivity().getDataString(),
                        shadowOf(activity.getApplication()).getNextStartedActivity().getDataString())));
        ad.onTrigger(TriggerEvent.CONTENTS_EXPAND_START);
        waitFor(() -> requests.contains("/expand"));
        ad.close();
        // The interaction report waits for close(). IDX01 counts 2 and IDX02 counts 1, and IDX10,
        // never triggered, gives 0.
        waitFor(() -> requests.contains("/interaction?a=2&b=1&j=0"));
    }

    @Test
    public void failureTriggersReportTheirErrors() throws Exception {
        // Each row holds a trigger, its expected error and whether the ad is dropped (adType
        // null). Only the two force-close triggers drop it.
        Object[][] cases = {
            {TriggerEvent.FORCE_CLOSE_CONTENTS_ERROR, AdError.INTERNAL_ERROR, true},
            {TriggerEvent.FORCE_CLOSE_NO_ENGINE, AdError.DRAVIBEX_NO_ENGINE, true},
            {TriggerEvent.ERROR_DLL_1, AdError.GPPING_ERROR_ENGINE_LOAD_1, false},
            {TriggerEvent.ERROR_DLL_9, AdError.GPPING_ERROR_ENGINE_LOAD_9, false},
            {TriggerEvent.ERROR_UNSUPPORTED_OPENGL, AdError.DRAVIBEX_UNSUPPORTED_3D, false},
        };
        for (Object[] c : cases) {
            DravibexAd ad = shown();
            ad.onTrigger((TriggerEvent) c[0]);
            assertEquals(c[0].toString(), c[1].toString(), heard.get(0));
            assertEquals(c[0].toString(), c[2], ad.adType == null);
            // Each case closes its ad before shown() builds the next one.
            ad.close();
        }
    }

    @Test
    public void closesTellTheirEventAndReleaseTheView() throws Exception {
        DravibexAd ad = shown();
        // Kept so the release of the view can be checked after close.
        DravibexView view = ad.dravibexView;
        ad.onTrigger(TriggerEvent.CLOSE_BUTTON);
        shadowOf(Looper.getMainLooper()).idle();
        // the engine loaded and played: every close is a forced one
        assertEquals("[CLOSED, TERMINATED]", heard.toString());
        assertNull(ad.dravibexView);
        // Closing must detach the contents and empty the view, not only drop the ad's reference.
        assertNull(view.contentsView);
        assertEquals(0, view.getChildCount());

        ad = shown();
        ad.onTrigger(TriggerEvent.CONTENTS_CLOSE);
        // A contents close reports CLEARED rather than CLOSED, still followed by TERMINATED.
        assertEquals("[CLEARED, TERMINATED]", heard.toString());

        ad = shown();
        ad.onTrigger(TriggerEvent.PLAY_COMPLETE);
        ad.close();
        // Completion and the later close are reported separately: FINISHED first, then
        // FORCED_CLOSE and TERMINATED.
        assertEquals("[FINISHED, FORCED_CLOSE, TERMINATED]", heard.toString());
    }
}
