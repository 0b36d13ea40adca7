/*
 * Drives the native ad container under Robolectric against a real activity, with a loopback
 * HttpServer that records the path and query of every tracker ping. Helpers build text assets,
 * pages and models whose trackers point at that server; create binds a container to the activity
 * and records listener callbacks in heard, and show also attaches its view and idles the main
 * looper so rendering runs. tracked() turns the asynchronous pings into a list that tests compare
 * exactly, and click() presses an asset by the text it shows. Tests cover tracker timing, click
 * references and actions, deep links, exit, replay and teardown.
 */
package com.inmobi.ads;

import static com.inmobi.ads.NativeV2Asset.AssetActionOnClick.*;
import static com.inmobi.ads.NativeV2Asset.AssetInteractionMode.*;
import static com.inmobi.ads.NativeV2Asset.AssetReferencedCreative.*;
import static com.inmobi.ads.NativeTracker.TrackerEventType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.inmobi.rendering.InMobiAdActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class NativeV2AdContainerTest {
    /**
     * Written by the server's handler thread while the test thread reads and clears it, hence a
     * copy-on-write list.
     */
    private final List<String> hits = new CopyOnWriteArrayList<String>();
    /**
     * Container callbacks in order; only rendered, clicked, closed and deepLink are recorded,
     * onAdData and onAdReady are not.
     */
    private final List<String> heard = new ArrayList<String>();
    private HttpServer server;
    private String base;
    private Activity activity;
    private FrameLayout screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().toString());
            // A 204 with length -1 sends no body; the pings only need to arrive and be recorded.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
        // A browsable https handler lets VIEW intents for the ads' https URLs resolve to an
        // activity.
        handler("com.example.Browser", "https", true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Registers an activity in the shadow package manager with a VIEW filter for the scheme;
     * passing false leaves out CATEGORY_BROWSABLE, which the deep-link test relies on.
     */
    private void handler(String name, String scheme, boolean browsable) {
        ComponentName component = new ComponentName("com.example", name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (browsable) {
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * A text asset whose id is also the text it shows, so click(container, id) finds it. Its click
     * tracker carries $LTS, $STS and $TS; the click test expects them replaced by the load time,
     * the page's seen time and a click time that also fills $TS in the click URL.
     */
    private NativeV2Asset asset(String id, String clickUrl, String actionSpec) {
        NativeV2Asset asset = new NativeV2Asset(id, NativeV2Asset.AssetType.ASSET_TYPE_TEXT, id);
        asset.clickUrl = clickUrl;
        asset.actionSpec = actionSpec;
        asset.interactionMode = ASSET_INTERACTION_MODE_IN_APP;
        asset.trackers.add(new NativeTracker(base + "/click/" + id + "?lts=$LTS&sts=$STS&ts=$TS", TRACKER_EVENT_TYPE_CLICK));
        return asset;
    }

    private AssetEvent page(String id, NativeV2Asset... assets) {
        AssetEvent page = new AssetEvent(id, assets);
        // Each page reports a page view on its own path, so tests can tell which pages were
        // counted.
        page.trackers.add(new NativeTracker(base + "/page/" + id, TRACKER_EVENT_TYPE_PAGE_VIEW));
        return page;
    }

    /**
     * Wraps the pages in a root event with load, client-fill and render trackers; $LTS in the
     * first two is expected to become the root page's timestamp. A non-null parent is the model of
     * an earlier ad whose assets references such as v1|... may reach.
     */
    private NativeV2DataModel model(NativeV2DataModel parent, AssetEvent... pages) {
        AssetEvent root = new AssetEvent("root", pages);
        root.trackers.add(new NativeTracker(base + "/load?lts=$LTS", TRACKER_EVENT_TYPE_LOAD));
        root.trackers.add(new NativeTracker(base + "/fill?lts=$LTS", TRACKER_EVENT_TYPE_CLIENT_FILL));
        root.trackers.add(new NativeTracker(base + "/render", TRACKER_EVENT_TYPE_RENDER));
        return new NativeV2DataModel(root, parent);
    }

    private NativeV2AdContainer create(NativeV2DataModel model, NativeV2AdContainer.PlacementType type) {
        NativeV2AdContainer container = NativeV2AdContainer.ContainerFactory.create(activity, type, model, "imp", false, null, null);
        container.setActivity(activity);
        container.setListener(new NativeV2AdContainer.AdContainerListener() {
            public void onAdData(Map<String, String> data) { }
            public void onAdReady() { }
            public void onAdRendered() { heard.add("rendered"); }
            public void onAdClicked() { heard.add("clicked"); }
            public void onAdClosed() { heard.add("closed"); }
            public void onDeepLinkOpened() { heard.add("deepLink"); }
        });
        return container;
    }

    private NativeV2AdContainer show(NativeV2DataModel model, NativeV2AdContainer.PlacementType type) {
        NativeV2AdContainer container = create(model, type);
        // Attaching the view and idling the looper is what lets the render step and onAdRendered
        // happen, as the first test shows.
        screen.addView(container.getAdView(null, screen, new AdConfig.AdRequestOptions(), true));
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    private static void click(NativeV2AdContainer container, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // The first view showing that text is clicked; if none matches, get(0) throws
        // IndexOutOfBoundsException and the test fails.
        container.getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The URLs tracked since the last call, once every ping fired before has arrived. */
    private List<String> tracked() throws Exception {
        // Fires a sentinel ping to /end through NativeV2Asset.fireTracker with an empty map of
        // values.
        new NativeV2Asset("end", null, null).fireTracker(new NativeTracker(base + "/end", TRACKER_EVENT_TYPE_CLICK), new java.util.HashMap<String, String>());
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 seconds until the sentinel shows up.
        while (!hits.contains("/end") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Everything recorded before the sentinel is returned; if /end never arrived, indexOf
        // gives -1 and subList throws, failing the test. Clearing also drops the sentinel and
        // anything recorded after it.
        List<String> tracked = new ArrayList<String>(hits.subList(0, hits.indexOf("/end")));
        hits.clear();
        return tracked;
    }

    private static String param(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }

    @Test
    public void createFiresLoadTrackersAndGivesBoundView() throws Exception {
        NativeV2Asset video = new NativeV2Asset("v1", NativeV2Asset.AssetType.ASSET_TYPE_VIDEO, "file:///ad.mp4");
        NativeV2DataModel model = model(null, page("p0", video));
        NativeV2AdContainer container = create(model, NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        assertTrue(container instanceof VideoAdContainer);
        // The root page's timestamp is the load time that both creation-time trackers must carry
        // in lts.
        long loaded = model.getRootPage().getTimestamp();
        // Load and fill fire on creation, before any view exists; the render ping must not be
        // among them yet.
        assertEquals(Arrays.asList("/load?lts=" + loaded, "/fill?lts=" + loaded), tracked());
        // A model without a video asset gets exactly the plain container class.
        assertEquals(NativeV2AdContainer.class, create(model(null, page("p0", asset("a", null, null))), NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE).getClass());

        View view = container.getAdView(null, screen, null, true);
        // getAdView returns a NativeStrandView bound to this container, and handing that view back
        // as the first argument returns it unchanged.
        assertSame(container, ((NativeStrandView) view).getAdContainer());
        assertSame(view, container.getAdView(view, screen, null, true));
        screen.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("rendered"), heard);
    }

    @Test
    public void seenViewReportsImpressionOnceThenPageViewsOncePerIndex() throws Exception {
        AssetEvent later = page("p2", asset("c", null, null));
        NativeV2DataModel model = model(null, page("p0", asset("a", null, null)), page("p1", asset("b", null, null)), later);
        NativeV2AdContainer container = create(model, NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        // Pages shown before the impression are held: nothing is reported yet, and tracked() here
        // only drains the load and fill pings.
        container.onAssetShown(0, model.getPage(0));
        container.onAssetShown(1, model.getPage(1));
        container.onAssetShown(1, model.getPage(1));
        tracked();
        assertTrue(heard.isEmpty());

        container.onViewRendered(screen);
        // A second render call repeats neither the render ping nor onAdRendered; the held page
        // views for p0 and p1 follow the render ping, p1 once although it was shown twice.
        container.onViewRendered(screen);
        assertEquals(Arrays.asList("/render", "/page/p0", "/page/p1"), tracked());
        assertEquals(Arrays.asList("rendered"), heard);

        // After rendering, a page view fires as soon as its index is first shown; repeats of index
        // 2 and the already seen index 0 add nothing.
        container.onAssetShown(2, later);
        container.onAssetShown(2, later);
        container.onAssetShown(0, model.getPage(0));
        assertEquals(Arrays.asList("/page/p2"), tracked());
        container.destroy();
        // After destroy even a new index reports nothing.
        container.onAssetShown(3, later);
        assertEquals(Arrays.asList(), tracked());
    }

    @Test
    public void clickTracksWithTimesAndOpensUrlInAppBrowser() throws Exception {
        NativeV2Asset more = asset("more", "https://ad.example.com/?ts=$TS", null);
        NativeV2AdContainer container = show(model(null, page("p0", more)), NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        // lts must equal the root page's timestamp and sts the shown page's, both read before the
        // click.
        long loaded = container.getDataModel().getRootPage().getTimestamp();
        long seen = container.getDataModel().getPage(0).getTimestamp();
        tracked();
        click(container, "more");

        String click = tracked().get(0);
        assertEquals(String.valueOf(loaded), param(click, "lts"));
        assertEquals(String.valueOf(seen), param(click, "sts"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(InMobiAdActivity.class.getName(), opened.getComponent().getClassName());
        // $TS gets the same value in the tracker and in the click URL, and in-app mode opens the
        // SDK's ad activity with the URL as an extra rather than as intent data.
        assertEquals("https://ad.example.com/?ts=" + param(click, "ts"), opened.getStringExtra("com.inmobi.rendering.InMobiAdActivity.IN_APP_BROWSER_URL"));
        assertEquals(Arrays.asList("rendered", "clicked"), heard);
    }

    @Test
    public void clickOnReferenceOpensReferencedUrlInClickedAssetsMode() throws Exception {
        // "more|x" makes install act through asset more: more's tracker fires first, then
        // install's own, and more's URL opens in install's browser mode as a browsable VIEW
        // intent, reported last as deepLink.
        NativeV2Asset install = asset("install", "more|x", null);
        install.interactionMode = ASSET_INTERACTION_MODE_BROWSER;
        NativeV2AdContainer container = show(model(null, page("p0", asset("more", "https://ad.example.com/", null), install)), NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        tracked();
        click(container, "install");
        List<String> tracked = tracked();
        assertTrue(tracked.get(0).startsWith("/click/more?"));
        assertTrue(tracked.get(1).startsWith("/click/install?"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://ad.example.com/", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("deepLink", heard.get(heard.size() - 1));
    }

    @Test
    public void clickOnCompanionReferenceTracksAndOpensCompanion() throws Exception {
        CompanionCreative companion = new CompanionCreative("https://companion.example.com/",
                Arrays.asList(new NativeTracker(base + "/companion", TRACKER_EVENT_TYPE_CLICK)));
        CompanionAsset video = new CompanionAsset("v1", "file:///ad.mp4", companion);
        video.clickUrl = "https://video.example.com/";
        video.trackers.add(new NativeTracker(base + "/video", TRACKER_EVENT_TYPE_CLICK));
        // With companion as third field, the click fires the companion's tracker instead of the
        // video's own /video tracker, then the clicked asset's, and opens the companion URL in the
        // app.
        NativeV2AdContainer container = show(model(null, page("p0", video, asset("a", "v1|x|companion", null))), NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        tracked();
        click(container, "a");
        List<String> tracked = tracked();
        assertEquals("/companion", tracked.get(0));
        assertTrue(tracked.get(1).startsWith("/click/a?"));
        assertEquals(2, tracked.size());
        assertEquals("https://companion.example.com/", shadowOf(activity).getNextStartedActivity().getStringExtra("com.inmobi.rendering.InMobiAdActivity.IN_APP_BROWSER_URL"));
    }

    @Test
    public void deepLinkFallsBackOnlyInDeepLinkMode() throws Exception {
        // The vapp handler lacks CATEGORY_BROWSABLE, and checkActivities(true) makes Robolectric
        // throw for intents no activity matches; the test expects the vapp URL itself never to
        // open.
        handler("com.example.App", "vapp", false);
        shadowOf(activity.getApplication()).checkActivities(true);
        NativeV2Asset deep = asset("deep", "vapp://open", null);
        deep.interactionMode = ASSET_INTERACTION_MODE_DEEP_LINK;
        deep.fallbackUrl = "https://fallback.example.com/";
        NativeV2Asset browse = asset("browse", "vapp://open", null);
        browse.interactionMode = ASSET_INTERACTION_MODE_BROWSER;
        browse.fallbackUrl = "https://fallback.example.com/";
        NativeV2AdContainer container = show(model(null, page("p0", deep, browse)), NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);

        // Deep-link mode falls back to fallbackUrl and reports deepLink after the click.
        click(container, "deep");
        assertEquals("https://fallback.example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("rendered", "clicked", "deepLink"), heard);
        // Browser mode with the same URL starts nothing and reports only the click, so its
        // fallbackUrl goes unused.
        click(container, "browse");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("rendered", "clicked", "deepLink", "clicked"), heard);
    }

    @Test
    public void clickReferenceParsing() {
        NativeV2Asset video = new NativeV2Asset("v1", NativeV2Asset.AssetType.ASSET_TYPE_VIDEO, "file:///ad.mp4");
        NativeV2DataModel parent = model(null, page("p0", video));
        NativeV2Asset clicked = asset("a", "v1|x|Companion ", null);
        NativeV2DataModel model = model(parent, page("p0", clicked, asset("b", null, null)));
        NativeV2AdContainer container = create(model, NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);

        // v1 is found in the parent model, and the third field "Companion " still selects
        // companion despite its case and trailing space, setting that creative on the referenced
        // asset.
        assertSame(video, container.resolveAssetRef(model, clicked));
        assertEquals(ASSET_REFERENCED_CREATIVE_COMPANION, video.getReferencedCreative());
        // Ids in the same model resolve too; a missing, blank or video third field means linear,
        // and any other word means none.
        String[][] cases = {{"b", "LINEAR"}, {"b|x", "LINEAR"}, {"b|x|video", "LINEAR"}, {"b|x| ", "LINEAR"}, {"b|x|banner", "NONE"}};
        for (String[] c : cases) {
            clicked.clickUrl = c[0];
            assertEquals(c[0], "ASSET_REFERENCED_CREATIVE_" + c[1], container.resolveAssetRef(model, clicked).getReferencedCreative().name());
        }
        // An asset referring to itself, or to an id found in neither model, resolves to null.
        clicked.clickUrl = "a|x";
        assertNull(container.resolveAssetRef(model, clicked));
        clicked.clickUrl = "zz|x";
        assertNull(container.resolveAssetRef(model, clicked));
        // A click URL without | is the asset's own target, so the clicked asset itself comes back.
        clicked.clickUrl = "https://ad.example.com/";
        assertSame(clicked, container.resolveAssetRef(model, clicked));
    }

    @Test
    public void actionParsing() {
        NativeV2Asset video = new NativeV2Asset("v1", NativeV2Asset.AssetType.ASSET_TYPE_VIDEO, "file:///ad.mp4");
        NativeV2DataModel parent = model(null, page("p0", video));
        NativeV2Asset clicked = asset("a", null, "v1|Reload");
        NativeV2AdContainer container = create(model(parent, page("p0", clicked)), NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        NativeV2DataModel model = container.getDataModel();

        // The spec id|word sets the action on the referenced asset in the parent model; Reload
        // counts as replay.
        assertSame(video, container.resolveActionAsset(model, clicked));
        assertEquals(ASSET_ACTION_ON_CLICK_REPLAY, video.getActionOnClick());
        String[][] cases = {{"v1|exit", "EXIT"}, {"v1|replay", "REPLAY"}, {"v1|dance", "NONE"}};
        for (String[] c : cases) {
            clicked.actionSpec = c[0];
            container.resolveActionAsset(model, clicked);
            assertEquals(c[0], "ASSET_ACTION_ON_CLICK_" + c[1], video.getActionOnClick().name());
        }
        // A spec without | sets the clicked asset's own action; a leading space is dropped and
        // empty or unknown words give none.
        String[][] own = {{"skip", "SKIP"}, {" EXIT", "EXIT"}, {"", "NONE"}, {"dance", "NONE"}};
        for (String[] c : own) {
            clicked.actionSpec = c[0];
            assertSame(clicked, container.resolveActionAsset(model, clicked));
            assertEquals(c[0], "ASSET_ACTION_ON_CLICK_" + c[1], clicked.getActionOnClick().name());
        }
        // Naming the clicked asset itself by id resolves to null.
        clicked.actionSpec = "a|exit";
        assertNull(container.resolveActionAsset(model, clicked));
    }

    @Test
    public void exitClosesAndDestroysOnlyFullscreenAd() {
        // For every placement type, exit finishes the ad activity, but only a fullscreen container
        // is destroyed and reports closed.
        for (NativeV2AdContainer.PlacementType type : NativeV2AdContainer.PlacementType.values()) {
            heard.clear();
            NativeV2AdContainer container = show(model(null, page("p0", asset("exit", "", "exit"))), type);
            InMobiAdActivity adActivity = Robolectric.buildActivity(InMobiAdActivity.class).setup().get();
            container.setActivity(adActivity);
            click(container, "exit");
            assertTrue(adActivity.isFinishing());
            boolean fullscreen = type == NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_FULLSCREEN;
            assertEquals(fullscreen, container.isDestroyed());
            assertEquals(fullscreen, heard.contains("closed"));
        }
    }

    @Test
    public void replayRestartsParentsVideo() {
        NativeV2Asset video = new NativeV2Asset("v1", NativeV2Asset.AssetType.ASSET_TYPE_VIDEO, "file:///ad.mp4");
        video.clickUrl = "";
        NativeV2DataModel videoModel = model(null, page("p0", video));
        VideoAdContainer videoContainer = (VideoAdContainer) show(videoModel, NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        // The end card's model has the video's model as parent, so v1|replay reaches the video;
        // setParentContainer gives it the container that plays it.
        NativeV2AdContainer endCard = show(model(videoModel, page("e0", asset("replay", "", "v1|replay"))), NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        endCard.setParentContainer(videoContainer);
        click(endCard, "replay");
        // Replay detaches the end card's view and restarts the parent's video.
        assertNull(endCard.getView().getParent());
        NativeStrandVideoWrapper wrapper = (NativeStrandVideoWrapper) videoContainer.getVideoWrapper();
        assertEquals(ShadowVideoView.START, shadowOf(wrapper.getVideoView()).getCurrentVideoState());
        videoContainer.destroy();           // the older container releases its own video
        assertEquals(ShadowVideoView.STOP, shadowOf(wrapper.getVideoView()).getCurrentVideoState());
    }

    @Test
    public void releaseAndDestroyStopTracking() throws Exception {
        NativeV2DataModel model = model(null, page("p0", asset("a", "https://ad.example.com/", null)));
        NativeV2AdContainer container = create(model, NativeV2AdContainer.PlacementType.PLACEMENT_TYPE_INLINE);
        View view = container.getAdView(null, screen, null, true);
        // A view released before it is attached renders nothing and reports no callback.
        container.release(view);
        screen.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());

        // Rebinding the same view and then destroying the container must leave a later click
        // inert.
        container.getAdView(view, screen, null, true);
        container.destroy();
        // Drains the load and fill pings so the final check sees only what the click caused.
        tracked();
        view.invalidate();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<View>();
        view.findViewsWithText(found, "a", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The click after destroy reports nothing and fires no tracker, and the container has
        // dropped its data model.
        assertTrue(container.isDestroyed());
        assertNull(container.getDataModel());
        assertTrue(heard.isEmpty());
        assertEquals(Arrays.asList(), tracked());
    }
}
