/*
 * Tests DravibexView under Robolectric by driving it the way its engine does. Each test notifies
 * the view through a DravibexNotifyListener bound to it, then checks three things: the triggers
 * the view reports, the key=value messages it sends to its contents view and the state of its
 * button overlay. setUp records triggers through the view's listener and swaps in a contents view
 * that logs each message before passing it on. The main looper is paused, so idle advances its
 * clock to fire delayed work such as showing the buttons or the force close. Robolectric shadows
 * and overrides supply the sensor, microphone, touch and loader-state input.
 */
package app.dravibex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.rentanix.adlib.adrra.trid.TriDLoader;

import app.dravibex.TriDTypes.AdType;
import app.dravibex.TriDTypes.DravibexMenuState;
import app.dravibex.TriDTypes.TriggerEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DravibexViewTest {
    /**
     * Trigger names as the view reports them, with the event value appended after a space only for
     * CONTENTS_ACTION.
     */
    final List<String> triggers = new ArrayList<String>();
    /**
     * Every key=value message handed to the contents view, in order, captured before the real
     * notify runs.
     */
    final List<String> sent = new ArrayList<String>();
    /**
     * Button image paths set on the recording overlay; tests count them and never read their
     * contents.
     */
    final List<String> paths = new ArrayList<String>();
    Activity activity;
    DravibexView view;
    DravibexNotifyListener engine;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DravibexView(activity);
        view.setDravibexLister(event -> triggers.add(event + (event == TriggerEvent.CONTENTS_ACTION ? " " + event.getValue() : "")));
        view.setAdType(AdType.INTERSTITIAL, "");
        activity.setContentView(view);
        view.loadEngine();
        engine = new DravibexNotifyListener(view);
        // Swapped in after loadEngine so the recorder sees the traffic; super.notify keeps the
        // real delivery going.
        view.contentsView = new RegionContentsView(activity, engine, null) {
            public void notify(String key, String value) {
                sent.add(key + "=" + value);
                super.notify(key, value);
            }
        };
        // Runs the work that the constructor and loadEngine posted to the main looper, before any
        // test body starts.
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every message due by then, so delayed
     * steps fire without real waiting.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    float density() {
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Sends one event whose down time and event time are equal; the boolean is the overlay's own
     * dispatch result, which tests use to tell a hit from a miss.
     */
    boolean touch(ButtonOverlayView overlay, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        return overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Replaces the overlay with one that only records the paths handed to it, so a test can count
     * which buttons a state asks for.
     */
    void recordButtons() {
        view.overlay = new ButtonOverlayView(activity, view) {
            public void setClosePath(String p) { paths.add(p); }
            public void setReplayPath(String p) { paths.add(p); }
            public void setSoundPath(String p) { paths.add(p); }
        };
    }

    @Test
    public void engineReadyPlaysThenTheButtonsActOnTheView() {
        assertSame(view.rootLayout, view.getChildAt(0));
        assertSame(view.contentsView, view.rootLayout.getChildAt(0));
        assertSame(view.overlay, view.rootLayout.getChildAt(1));
        view.startContents("pak/", "a");
        idle(0);
        assertEquals("[LOADING_REQUEST, LOADING_COMPLETE, PLAY_REQUEST]", triggers.toString());
        // The path and name are joined as given, so "pak/" plus "a" loads pak/a, and the layout
        // message carries the view's current width and height.
        assertEquals("[load=pak/a, action=play, sound=on, screenLayout=FULL," + view.getWidth() + ","
                + view.getHeight() + "]", sent.toString());
        // Buttons stay hidden right after play starts and are shown once the looper has run 3200
        // ms further.
        assertFalse(view.buttonsVisible);
        idle(3200);
        assertTrue(view.buttonsVisible);
        // size is one button's side, 35 dp in pixels, and x lies one pixel inside the left edge of
        // the rightmost button, which sits 5 dp from the right edge. With density 1 and a width of
        // 300, size is 35 and x is 261, so x - size = 226 hits sound and x - 2 * size = 191 hits
        // replay.
        int size = (int) (35 * density()), x = view.overlay.getWidth() - size - (int) (5 * density()) + 1;
        sent.clear();
        touch(view.overlay, MotionEvent.ACTION_DOWN, x - size, 1);   // sound
        touch(view.overlay, MotionEvent.ACTION_UP, x - size, 1);
        assertEquals("[sound=off]", sent.toString());
        // An UP alone is enough to press a button; replay hides the buttons, so the close press
        // right after it is refused until they are shown again.
        touch(view.overlay, MotionEvent.ACTION_UP, x - 2 * size, 1);  // replay
        assertFalse(view.buttonsVisible);
        assertFalse(touch(view.overlay, MotionEvent.ACTION_UP, x, 1));
        idle(3200);
        assertTrue(touch(view.overlay, MotionEvent.ACTION_UP, x, 1));  // close
        // The first three entries are the load and play triggers checked above.
        assertEquals("[REPLAY, CLOSE_BUTTON]", triggers.subList(3, 5).toString());
    }

    @Test
    public void withoutEngineReadyTheAdIsForceClosed() {
        // With no engine-ready notification, reaching FORCE_CLOSE_DELAY ends the ad with a
        // contents error.
        idle(DravibexView.FORCE_CLOSE_DELAY);
        assertEquals("[LOADING_REQUEST, FORCE_CLOSE_CONTENTS_ERROR]", triggers.toString());
        // Even with no contents view, message 100 sent straight to the handler still yields the
        // same force-close trigger.
        view.contentsView = null;
        view.mainHandler.sendEmptyMessage(100);
        idle(0);
        assertEquals("FORCE_CLOSE_CONTENTS_ERROR", triggers.get(2));
    }

    @Test
    public void notificationsMapToTriggersAndAnswers() {
        List<String> outer = new ArrayList<String>();
        // ArrayList.add returns true, so the outer listener answers 0 for each notification it
        // receives.
        view.setNotifyListener((type, value) -> outer.add(type + "=" + value) ? 0 : 1);
        triggers.clear();
        String[][] pairs = {{"play", "end"}, {"actn", "close"}, {"actn", "05"}, {"expend", "start"},
            {"expend", "complete"}, {"directLanding", "http://x.test"}, {"play", ""}, {null, "x"}, {"point", "1"}};
        for (String[] p : pairs) {
            engine.onNotify(p[0], p[1]);
        }
        // Only the first six pairs yield triggers, in order; play with an empty value, the null
        // type and point add none.
        assertEquals("[PLAY_COMPLETE, CONTENTS_CLOSE, CONTENTS_ACTION 05, CONTENTS_EXPAND_START, CONTENTS_EXPAND_COMPLETE, "
                + "CONTENTS_ACTION http://x.test]", triggers.toString());
        // Seven of the nine notifications still reach the outer listener, more than produced
        // triggers.
        assertEquals(7, outer.size());
        view.dataUrl = "http://x.test/d?a=1";
        // dataUrl already holds a query, so the request adds engineData after an ampersand.
        engine.onNotify("play", "getDataPath");
        assertEquals("getData=http://x.test/d?a=1&engineData=data.json", sent.get(0));
    }

    @Test
    public void menuStateAndTypePickTheButtons() {
        // Each row holds a menu state, an ad type and the number of button paths expected.
        Object[][] cases = {{DravibexMenuState.ALL, AdType.INTERSTITIAL, 3}, {DravibexMenuState.CLOSE_ONLY, AdType.INTERSTITIAL, 1},
            {DravibexMenuState.CLOSE_EXCEPT, AdType.INTERSTITIAL_OLD, 2}, {DravibexMenuState.ALL, AdType.HOME_SECTION, 1},
            {DravibexMenuState.DISABLE, AdType.INTERSTITIAL, 0}, {DravibexMenuState.ALL, AdType.BANNER, 0}};
        for (Object[] c : cases) {
            // A fresh recording overlay per row, plus the cleared list, keeps earlier rows out of
            // the count.
            recordButtons();
            paths.clear();
            view.setDravibexMenuState((DravibexMenuState) c[0]);
            view.setAdType((AdType) c[1], "");
            engine.onNotify("play", "showButton");
            assertEquals(c[0] + " " + c[1], c[2], paths.size());
            // Buttons count as visible for every state but DISABLE, even when the type sets no
            // path at all, as with BANNER.
            assertEquals(c[0] != DravibexMenuState.DISABLE, view.buttonsVisible);
        }
    }

    @Test
    public void overlayLaysOutRightToLeftAndTakesTouchesOnItsButtons() {
        List<Integer> clicks = new ArrayList<Integer>();
        // clicks receives each pressed button's id; the presses below show close as 0, replay as 1
        // and sound as 2.
        ButtonOverlayView overlay = new ButtonOverlayView(activity, clicks::add);
        overlay.layout(0, 0, 300, 400);
        overlay.setClosePath("c");
        overlay.setReplayPath("r");
        overlay.setSoundPath("s");
        // The fraction places the row at half the 400-pixel height, so y = 201 falls inside it and
        // y = 100 misses.
        overlay.layoutButtons(0.5f);
        int size = (int) (35 * density()), x = 300 - size - (int) (5 * density()) + 1;
        // DOWN on a button is taken, but the click is delivered only on UP.
        assertTrue(touch(overlay, MotionEvent.ACTION_DOWN, x, 201));
        assertTrue(clicks.isEmpty());
        touch(overlay, MotionEvent.ACTION_UP, x, 201);
        touch(overlay, MotionEvent.ACTION_UP, x - size, 201);
        touch(overlay, MotionEvent.ACTION_UP, x - 2 * size, 201);
        assertEquals("[0, 2, 1]", clicks.toString());
        assertFalse(touch(overlay, MotionEvent.ACTION_UP, x, 100));
        // With the buttons cleared, the same spot no longer takes the touch.
        overlay.clearButtons();
        assertFalse(touch(overlay, MotionEvent.ACTION_UP, x, 201));
    }

    @Test
    public void layoutNotificationSetsTheTouchRegion() {
        RegionContentsView contents = view.contentsView;
        contents.layout(0, 0, 100, 200);
        MotionEvent top = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 50, 0);
        MotionEvent middle = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 120, 0);
        // Before any layout notification the whole view takes touches.
        assertTrue(contents.canProcessTouchEvent(top));
        // Of the four values only regionTop is checked, at 0.5. On this 200-pixel view y = 50 lies
        // at 0.25 and is refused, while y = 120 lies at 0.6 and is taken.
        engine.onNotify("layout", "0.1,0.5,0.5,0.25");
        assertEquals(0.5f, view.regionTop, 0);
        assertTrue(contents.canProcessTouchEvent(middle));
        assertFalse(contents.canProcessTouchEvent(top));
        engine.onNotify("layout", "0.1,0.5,0,0.25");   // an empty region lets every touch in
        assertTrue(contents.canProcessTouchEvent(top));
    }

    @Test
    public void loaderStatesSendErrorTriggers() {
        // Index i is the state the loader reports: 0 and 1 give no trigger, 2 an engine force
        // close, and higher states the listed errors.
        String[] expected = {"", "", "FORCE_CLOSE_ENGINE_ERROR", "ERROR_DLL_1", "ERROR_DLL_2", "ERROR_DLL_3", "ERROR_DLL_4", "ERROR_DLL_9"};
        for (int i = 0; i < expected.length; i++) {
            final int state = i;
            triggers.clear();
            // Assigning the loader is enough; the matching trigger appears once the main looper
            // runs, with no further call on the view.
            view.loader = new TriDLoader(activity, "1127", view.loaderListener) {
                public int getState() { return state; }
            };
            idle(0);
            assertEquals("[" + expected[i] + "]", triggers.toString());
        }
    }

    @Test
    public void sensorsAndMicFeedTheEngine() throws Exception {
        SensorManager manager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(manager).addSensor(orientation);
        shadowOf(manager).addSensor(rotation);
        triggers.clear();
        engine.onNotify("gyro", "on");
        // Sent while gyro is on, this orientation reading reaches the engine as gyro=1.0,2.0,3.0.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {1, 2, 3}).build());
        engine.onNotify("vr", "on");
        // With vr on a single listener stays registered, and rotation readings go out as
        // setSensorRotation.
        assertEquals(1, shadowOf(manager).getListeners().size());
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {4, 5, 6}).build());
        engine.onNotify("vr", "off");
        assertTrue(shadowOf(manager).getListeners().isEmpty());
        assertEquals("[gyro=1.0,2.0,3.0, setSensorRotation=4.0,5.0,6.0]", sent.toString());
        // Every sample read from the microphone is 1000, so the level is constant; 60 matches
        // 20·log10(1000).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(buffer, offset, offset + size, (short) 1000);
                return size;
            }
        });
        engine.onNotify("mic", "on");
        // The reader works off the main thread, so the loop sleeps and drains the looper until a
        // third message arrives or about a second passes.
        for (int i = 0; i < 100 && sent.size() < 3; i++) {
            Thread.sleep(10);
            idle(0);
        }
        engine.onNotify("mic", "off");
        assertEquals("decibel=60", sent.get(2));
        // Turning the mic off also drops the reader.
        assertNull(view.micReader);
        assertEquals("[GYRO_START, VR_START, VR_STOP, MIC_START, MIC_STOP]", triggers.toString());
    }
}
