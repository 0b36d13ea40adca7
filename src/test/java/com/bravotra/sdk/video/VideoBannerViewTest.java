/*
 * Tests VideoBannerView under Robolectric, with each banner reporting to a WebView whose loadUrl
 * is overridden to log events instead of running script. A VideoBridge attached to the banner
 * delivers the creative and progress requests as JSON. The test then fires the video view's
 * prepared and completion listeners itself and drains the main looper so posted work runs.
 * Assertions cover child order, posters decoded from data: and http sources, timer text, volume
 * and mute, the controls chosen by the setup data and the events sent to the page.
 */
package com.bravotra.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoBannerViewTest {
    /**
     * Event names with any arguments, in the order the banner reported them to the page.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * One bridge serves every banner a test builds; each banner() call attaches the new banner to
     * it.
     */
    final VideoBridge bridge = new VideoBridge();
    Activity activity;
    VideoBannerView banner;
    /**
     * Passed to the prepared and completion listeners so the volume the banner sets can be read
     * through its shadow.
     */
    MediaPlayer player = new MediaPlayer();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    /** A banner set up with data and laid out, reporting to a page that records its events. */
    void banner(String data) throws Exception {
        WebView page = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                // The replace chain turns a call such as
                // javascript:window.onVideoEvent('videoProgress',{...}); into videoProgress,{...},
                // dropping single quotes but keeping the JSON's double quotes.
                events.add(url.replace("javascript:window.onVideoEvent(", "").replace(");", "").replace("'", ""));
            }
        };
        banner = new VideoBannerView(activity);
        bridge.attachBanner(banner);
        activity.setContentView(banner);
        banner.setup(activity, page, new JSONObject(data), "creative-1");
        // Runs what setup posted to the main looper, such as the mute event of a start-muted
        // banner.
        idle();
    }

    void playCreative(String type, String poster) throws Exception {
        bridge.playCreative(new JSONObject().put("url", "https://ads.example.com/c.mp4").put("type", type)
                .put("poster", poster).toString());
        idle();
    }

    void prepared() {
        // Fires the video view's prepared listener by hand with the shared player; playback and
        // volume follow from this call, not from playCreative alone.
        shadowOf(banner.videoView).getOnPreparedListener().onPrepared(player);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A solid 8×6 PNG, so any pixel read back, such as (1, 1), shows which poster was decoded.
     */
    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void playsTheCreativeAndReportsToThePage() throws Exception {
        banner("{\"skip\":true,\"autoplay\":true,\"start_muted\":false}");
        // A data: URI poster is decoded in place, with no download.
        playCreative("audio/mp3", "data:image/png;base64," + Base64.encodeToString(png(Color.BLUE), Base64.NO_WRAP));
        ShadowVideoView video = shadowOf(banner.videoView);
        assertEquals("https://ads.example.com/c.mp4", video.getVideoURIString());
        // Children stack in this order, the poster at the bottom and the close button on top.
        assertEquals(Arrays.asList(banner.posterView, banner.videoView, banner.muteButton, banner.timerText,
                banner.closeButton), Arrays.asList(banner.getChildAt(0), banner.getChildAt(1), banner.getChildAt(2),
                banner.getChildAt(3), banner.getChildAt(4)));
        assertEquals(View.VISIBLE, banner.posterView.getVisibility());
        assertEquals(Color.BLUE, ((BitmapDrawable) banner.posterView.getDrawable()).getBitmap().getPixel(1, 1));
        // The video stays fully transparent until it is prepared.
        assertEquals(0f, banner.videoView.getAlpha(), 0f);

        prepared();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // start_muted false leaves the player at full volume.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        video.setDuration(30000);
        banner.videoView.seekTo(12700);
        bridge.videoProgressRequest();
        idle();
        // 30000 − 12700 leaves 17300 ms, and the timer rounds 17.3 s up to 18.
        assertEquals("18", banner.timerText.getText().toString());   // 17.3 s left
        banner.pause();
        banner.resume();
        banner.muteButton.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        banner.muteButton.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        // A touch on the poster is reported as videoClick.
        banner.posterView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        banner.closeButton.performClick();
        video.getOnCompletionListener().onCompletion(player);
        idle();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertEquals(View.GONE, banner.timerText.getVisibility());
        assertEquals(Arrays.asList("videoLoadstart", "videoPlaying", "videoProgress,{\"position\":12700,\"duration\":30000}",
                "videoPause", "videoResume", "videoMute", "videoUnmute", "videoClick", "videoClose", "videoEnded"), events);
    }

    @Test
    public void fetchesAPosterOverHttpShownForAudioOnly() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/poster.png", exchange -> {
            byte[] body = png(Color.RED);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String poster = "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png";
            for (String type : new String[] {"video/mp4", "audio/mp3"}) {
                banner("{\"skip\":false}");
                ImageView first = banner.posterView;
                playCreative(type, poster);
                // The poster arrives off the main thread, so the loop drains the looper every 20
                // ms until posterView is a new ImageView, failing after five seconds.
                for (long end = System.currentTimeMillis() + 5000; banner.posterView == first; Thread.sleep(20)) {
                    assertTrue("no poster", System.currentTimeMillis() < end);
                    idle();
                }
                assertEquals(banner.posterView, banner.getChildAt(0));
                assertEquals(Color.RED, ((BitmapDrawable) banner.posterView.getDrawable()).getBitmap().getPixel(1, 1));
                // Both types get the fetched poster at index 0, filling the height, but only audio
                // shows it.
                assertEquals(type.startsWith("audio") ? View.VISIBLE : View.GONE, banner.posterView.getVisibility());
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.posterView.getLayoutParams().height);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aLaterLayoutAddsNothingBelowApi16() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // API 15 is forced through the static field, and the finally restores it because the
        // change would outlive this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
        try {
            banner("{\"skip\":true}");
            int children = banner.getChildCount();
            // A second layout pass must not add the controls again.
            banner.requestLayout();
            idle();
            assertEquals(children, banner.getChildCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void addsTheControlsThatDataAsksFor() throws Exception {
        banner("{\"skip\":false,\"start_muted\":true,\"autoplay\":false}");
        // skip false leaves out the close button.
        assertEquals(-1, banner.indexOfChild(banner.closeButton));
        assertTrue(banner.muteButton.isActivated());
        // With autoplay false a play button is added last, separate from the mute button.
        Button play = (Button) banner.getChildAt(banner.getChildCount() - 1);
        assertFalse(play == banner.muteButton);
        playCreative("video/mp4", "");
        prepared();
        // Being prepared does not start playback when autoplay is false.
        assertNotEquals(ShadowVideoView.START, shadowOf(banner.videoView).getCurrentVideoState());
        play.performClick();
        // Pressing play removes its button and starts the video at the muted volume.
        assertEquals(-1, banner.indexOfChild(play));
        assertEquals(ShadowVideoView.START, shadowOf(banner.videoView).getCurrentVideoState());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        idle();
        // The mute event from setup comes before the load and playing events.
        assertEquals(Arrays.asList("videoMute", "videoLoadstart", "videoPlaying"), events);

        events.clear();
        banner("{\"autoplay\":false,\"start_muted\":true}");   // no "skip": the rest is not read
        // Three children and no events: start_muted is not applied to this banner.
        assertEquals(3, banner.getChildCount());
        assertFalse(banner.muteButton.isActivated());
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void timerShowsNothingAtTheStartAndProgressIsStillSent() throws Exception {
        banner("{\"skip\":true}");
        shadowOf(banner.videoView).setDuration(30000);
        bridge.videoProgressRequest();
        idle();
        // At position 0 the timer stays empty, yet the progress event is still sent.
        assertEquals("", banner.timerText.getText().toString());
        banner.videoView.seekTo(29999);
        bridge.videoProgressRequest();
        idle();
        assertEquals(Arrays.asList("videoProgress,{\"position\":0,\"duration\":30000}",
                "videoProgress,{\"position\":29999,\"duration\":30000}"), events);
        // One millisecond left still shows 1, since the remaining time is rounded up.
        assertEquals("1", banner.timerText.getText().toString());
    }

    @Test
    public void volumeFollowsALogarithmicCurve() throws Exception {
        banner("{\"skip\":true}");
        banner.mute();   // no player yet: only logged
        prepared();
        // setVolume is private, so reflection calls it; 50 gives about 0.151 and 0 gives silence.
        Method setVolume = VideoBannerView.class.getDeclaredMethod("setVolume", int.class);
        setVolume.setAccessible(true);
        setVolume.invoke(banner, 50);
        assertEquals(0.151f, shadowOf(player).getLeftVolume(), 0.001f);
        setVolume.invoke(banner, 0);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
    }

    @Test
    public void pauseKeepsItsPositionAndNothingPausesOrResumesAfterTheEnd() throws Exception {
        banner("{\"skip\":true}");
        playCreative("video/mp4", "");
        prepared();
        banner.videoView.seekTo(5000);
        // The second pause at 7000 ms keeps the position saved by the first, so resume returns to
        // 5000.
        banner.pause();
        banner.videoView.seekTo(7000);
        banner.pause();
        banner.resume();
        assertEquals(5000, banner.videoView.getCurrentPosition());
        shadowOf(banner.videoView).getOnCompletionListener().onCompletion(player);
        // After completion, pause and resume send no events and leave the video stopped.
        banner.pause();
        banner.resume();
        idle();
        assertEquals(Arrays.asList("videoLoadstart", "videoPlaying", "videoPause", "videoResume", "videoEnded"), events);
        assertEquals(ShadowVideoView.STOP, shadowOf(banner.videoView).getCurrentVideoState());
    }
}
