/*
 * Drives this package's ad classes end to end in one Robolectric test. A loopback HttpServer
 * answers every request path with one small JSON body. Two loader-backed ads are started and
 * polled until their adType is cleared. A DravibexAd is then brought to its ready state by hand,
 * and its view is tapped through the overlay. Every observation goes into the shared heard list,
 * which is printed only at the end, so the printed order is the order of arrival.
 */
package app.dravibex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibDravibexAd;
import com.rentanix.adlib.AdlibIconAd;
import com.sun.net.httpserver.HttpServer;
import com.vellezo.videoconverter.StartApp;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The 3D ad under Robolectric, against a stand-in ad server on loopback: an activity loads an
 * AdlibDravibexAd and an AdlibIconAd and shows where they end; then it hosts a DravibexView with the
 * stand-in engine as the ad does after a "0" from parseResponse, and clicks its buttons. Prints what
 * the server and the listeners heard and saves target/dravibex-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DravibexExample {
    /**
     * A copy-on-write list, because the server's handler adds to it from the HttpServer's own
     * thread while the test thread adds to it and finally iterates over it.
     */
    final List<String> heard = new CopyOnWriteArrayList<String>();

    @Test
    public void run() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default; the real
        // port is read back when serverUrl is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            heard.add("server: " + exchange.getRequestURI());
            // Every request, whatever its path or query, gets this same body; the handler records
            // the full request URI first, so the query string shows in the output.
            byte[] body = "{\"cg_time\":3,\"picky\":\"\"}".getBytes("UTF-8");
            // Sending the exact length makes the client read a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This has to be set before loadAd, since ContentsLoader reads serverUrl each time it
        // builds a request URL.
        AdlibConfig.getInstance().serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // the host's part: room on the disk and OpenGL ES 2
        ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 80000, 80000);
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        // The ActivityManager shadow returns this ConfigurationInfo from
        // getDeviceConfigurationInfo, which is where a GL ES version check reads reqGlEsVersion.
        shadowOf((android.app.ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);

        AdlibDravibexAd ad = new AdlibDravibexAd(activity, "example-key", frame);
        ad.setAdListener(listener("AdlibDravibexAd"));
        ad.loadAd();
        // waitFor idles the main looper between checks so that posted handler work can run; a null
        // adType is taken as the ad having ended.
        waitFor(() -> ad.adType == null);
        System.out.println("AdlibDravibexAd closed where parseResponse ends it (its keys are hidden)");

        AdlibIconAd icon = new AdlibIconAd(activity, "icon-key", frame);
        icon.setAlign(TriDTypes.Side.RIGHT);
        icon.setAdListener(listener("AdlibIconAd"));
        icon.loadAd();
        waitFor(() -> icon.adType == null);
        System.out.println("AdlibIconAd (position " + icon.position + ") closed the same way");

        // what the loader does on a "0": the ad is received and the engine loaded
        DravibexAd shown = new DravibexAd(activity, frame);
        shown.adType = TriDTypes.AdType.INTERSTITIAL;
        shown.setAdListener(listener("DravibexAd"));
        shown.setDravibexMenuState(TriDTypes.DravibexMenuState.ALL);
        // ContentsLoader posts this runnable and then calls loadDravibex at once; here it runs
        // inline, so the listener's received report comes before the engine loads.
        new AdReadyRunnable(shown).run();
        shown.loadDravibex();
        DravibexView view = shown.dravibexView;
        // The lambda both records each trigger and forwards it to onTrigger, so the ad still
        // reacts as it would without the recorder.
        view.setDravibexLister(trigger -> {
            heard.add("trigger: " + trigger);
            shown.onTrigger(trigger);
        });
        // This advances the paused main looper's clock by 3.3 s, running every delayed post that
        // falls due in that span before buttonsVisible is read.
        idle(3300);
        System.out.println("The engine plays; buttons " + (view.buttonsVisible ? "shown" : "hidden"));
        new DravibexNotifyListener(view).onNotify("actn", "http://127.0.0.1/landing");
        // Robolectric records started intents instead of launching them; getNextStartedActivity
        // pops the oldest one, and it would be null if the notify had started none.
        heard.add("opened: " + shadowOf(activity.getApplication()).getNextStartedActivity().getData());
        click(view, 2);
        heard.add("sound now " + (view.soundOff ? "off" : "on"));
        click(view, 1);
        idle(3300);
        new DravibexNotifyListener(view).onNotify("play", "end");
        // The screenshot is taken before the close tap, so the view is still attached to the decor
        // view.
        StartApp.screenshot(activity.getWindow().getDecorView(), new File("target/dravibex-screen.png"));
        System.out.println("Screenshot: target/dravibex-screen.png");
        click(view, 0);
        idle(100);
        // The idle after the close tap lets posted teardown run before contentsView and the child
        // count are checked.
        System.out.println("After close the view is " + (view.contentsView == null && view.getChildCount() == 0 ? "released" : "still shown"));
        for (String line : heard) {
            System.out.println("Heard: " + line);
        }
        server.stop(0);
    }

    /**
     * Each callback prefixes the ad's name, so the lines from the three ads in heard can be told
     * apart.
     */
    AdListener listener(final String name) {
        return new AdListener() {
            public void onReceiveAd() {
                heard.add(name + ": received");
            }

            public void onFailedToReceiveAd(AdError error) {
                heard.add(name + ": failed " + error);
            }

            public void onChangeStatus(TriDTypes.PlayState state) {
                heard.add(name + ": status " + state);
            }

            public void onReceiveEvent(TriDTypes.ContentsEvent event) {
                heard.add(name + ": event " + event);
            }

            public void onReceivedInteraction(String result) {
                heard.add(name + ": interaction " + result);
            }
        };
    }

    // a tap on the overlay's button (0 close, 1 replay, 2 sound) where the overlay laid it out
    void click(DravibexView view, int button) {
        // 35 dp in pixels; at density 1.0 this is 35 px, and half of it, 17, centres the tap in
        // the button.
        int size = (int) (35 * view.getResources().getDisplayMetrics().density);
        // Centre of the rightmost button, 5 dp in from the right edge. For example, a 320 px
        // overlay at density 1 gives 320 - 17 - 5 = 298 for close.
        int x = view.overlay.getWidth() - size / 2 - (int) (5 * view.getResources().getDisplayMetrics().density);
        // Buttons run right to left: close, sound, replay. Continuing the example, sound is at 298
        // - 35 = 263 and replay at 298 - 70 = 228.
        x -= button == 0 ? 0 : button == 2 ? size : 2 * size;
        // regionTop is a fraction of the overlay's height. With a height of 480 and regionTop 0.1,
        // y is 48 + 17 = 65.
        int y = (int) (view.overlay.getHeight() * view.regionTop) + size / 2;
        heard.add("click " + (button == 0 ? "close" : button == 1 ? "replay" : "sound"));
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time make a complete tap for the overlay's touch
        // handling.
        view.overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock and runs every task that falls due within the
        // given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of about 20 ms each, roughly 10 s. The condition is checked before each
        // idle, and a timeout simply returns without failing.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
