/*
 * Manages one rendered native strand ad. The constructor fires the load and client-fill trackers
 * on the data model's root page. getAdView builds or reuses a NativeStrandView through
 * NativeStrandRenderer and starts impression tracking on it, and the renderer then calls back into
 * onAssetShown and onAssetClicked. Pages shown before the view becomes viewable are queued in
 * pendingAssets and flushed by onViewRendered. Clicks are resolved through pipe-separated
 * references to other assets, possibly in parent data models, and then fire trackers, open URLs or
 * run replay and exit actions. destroy releases the renderer, the tracking, the references and the
 * shared static instance slot, and leaves dataModel null.
 */
package com.inmobi.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.commons.core.events.EventTracker;
import com.inmobi.commons.core.utilities.Logger;
import com.inmobi.commons.core.utilities.UrlUtils;
import com.inmobi.rendering.InMobiAdActivity;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both renderer listener interfaces, so the renderer built in the constructor reports
 * clicks and shown assets straight back to this container.
 */
public class NativeV2AdContainer implements NativeStrandRenderer.AssetClickListener, NativeStrandRenderer.AssetShownListener {
    private static final String TAG = NativeV2AdContainer.class.getSimpleName();
    /**
     * Holds the container most recently built by ContainerFactory; destroy empties it only while
     * it still refers to the container being destroyed.
     */
    private static NativeV2AdContainer instance;
    /**
     * Is one tracker shared by every container in the process; each container starts, stops and
     * clears its own tracking on it, keyed by activity and container.
     */
    static final ImpressionTracker impressionTracker;

    static {
        impressionTracker = new ImpressionTracker();
    }

    private final String impId;
    private final NativeStrandRenderer renderer;
    /**
     * Holds the activity taken from the construction context; the constructor casts that context,
     * so a non-Activity context throws ClassCastException there.
     */
    private final WeakReference<Activity> containerActivity;
    private final boolean moatEnabled;
    private final String moatPartnerId;
    /**
     * Is set only through setActivity; a non-null value makes this container the one
     * findActiveContainer stops at, and closeAd finishes the activity it holds.
     */
    protected WeakReference<Activity> activityRef;
    protected NativeV2DataModel dataModel;
    private PlacementType placementType;
    /**
     * Links chained containers; listener calls for clicks, closes and deep links walk up this
     * chain to the first container with activityRef set.
     */
    private NativeV2AdContainer parentContainer;
    private AdContainerListener listener;
    private WeakReference<View> viewRef;
    /**
     * Turns true once in onViewRendered and is never reset; while it is false, page views wait in
     * pendingAssets.
     */
    private boolean viewable;
    private boolean destroyed;
    private Map<String, String> extraParams;
    /**
     * Records page indexes already passed to handleAssetEvent. Only a key's presence matters (the
     * value is always 1), so each page index is handled at most once.
     */
    private Map<Integer, Integer> reportedIndexes;
    /**
     * Holds pages shown before the view was viewable, in the order they were shown, until
     * onViewRendered reports them or release or destroy drops them.
     */
    private List<NativeV2Asset> pendingAssets;

    NativeV2AdContainer(Context context, PlacementType pType, NativeV2DataModel dModel, String impId,
                        boolean moatEnabled, String moatPartnerId,
                        final Map<String, String> extraParams) {
        this.reportedIndexes = new HashMap();
        this.pendingAssets = new ArrayList<NativeV2Asset>();
        this.destroyed = false;
        // The cast fails at once for a non-Activity context. Only a weak reference is kept, so
        // getActivity can later return null.
        this.containerActivity = new WeakReference<Activity>((Activity) context);
        this.placementType = pType;
        this.dataModel = dModel;
        this.impId = impId;
        this.parentContainer = null;
        // Passes this container as both the click listener and the shown listener.
        this.renderer = new NativeStrandRenderer(context, dModel, this, this);
        this.viewable = false;
        this.destroyed = false;
        this.moatEnabled = moatEnabled;
        this.moatPartnerId = moatPartnerId;
        // Copies the caller's map, so the zMoatIID entry that startImpressionTracking adds later
        // stays inside this container.
        if (extraParams != null) {
            this.extraParams = new HashMap<String, String>(extraParams);
        } else {
            this.extraParams = new HashMap<String, String>();
        }
        // Stamps the root page first, because buildTrackingParams reads that stamp as $LTS. The
        // load and client-fill trackers then share one parameter map.
        dModel.getRootPage().setTimestamp(System.currentTimeMillis());
        final Map<String, String> loadTrackingParams = this.buildTrackingParams(dModel.getRootPage());
        this.reportLoad(dModel.getRootPage(), loadTrackingParams);
        this.reportClientFill(dModel.getRootPage(), loadTrackingParams);
    }

    public Activity getActivity() {
        return this.containerActivity.get();
    }

    public PlacementType getPlacementType() {
        return this.placementType;
    }

    public String getImpId() {
        return this.impId;
    }

    public NativeV2AdContainer getParentContainer() {
        return this.parentContainer;
    }

    public void setParentContainer(final NativeV2AdContainer parentContainer) {
        this.parentContainer = parentContainer;
    }

    public AdContainerListener getListener() {
        return this.listener;
    }

    public void setListener(final AdContainerListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null before getAdView has run, after destroy clears viewRef, or once the view has
     * been collected.
     */
    public View getView() {
        return (this.viewRef == null) ? null : this.viewRef.get();
    }

    /**
     * Marks the index as reported before anything else and stamps the page with the current time,
     * which later becomes $STS for its assets. It then fires the page view at once if the view is
     * viewable, or queues it for onViewRendered.
     */
    private void handleAssetEvent(final int index, final AssetEvent page) {
        this.reportedIndexes.put(index, 1);
        page.setTimestamp(System.currentTimeMillis());
        if (this.isViewable()) {
            this.reportPageView(page, this.buildTrackingParams(page));
        } else {
            this.pendingAssets.add(page);
        }
    }

    /**
     * Handles three cases: no recycled view, a recycled NativeStrandView, or a recycled view of
     * another type. Only the middle case can reuse v, and only when v already belongs to this
     * container. canBind picks createBoundView over createView. Whatever view results is attached
     * to this container, tracking is started for it, and viewRef points to it.
     */
    public View getAdView(final View v, final ViewGroup parent, final AdConfig.AdRequestOptions adRequestOptions, final boolean canBind) {
        Logger.log(Logger.InternalLogLevel.DEBUG, "InMobi Native Strand", "Ad markup loaded into the container will be inflated into a View.");
        NativeStrandView strandView;
        if (v == null) {
            if (canBind) {
                strandView = this.renderer.createBoundView(null, parent);
            } else {
                strandView = this.renderer.createView(null, parent);
            }
        } else if (this.isStrandView(v)) {
            strandView = (NativeStrandView) v;
            // A view that belongs to another container, or to none, is rebuilt for this data
            // model; a view already bound here is returned as it is.
            if (this.needsRebind(strandView)) {
                if (canBind) {
                    strandView = this.renderer.createBoundView(strandView, parent);
                } else {
                    strandView = this.renderer.createView(strandView, parent);
                }
            } else {
                Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Already showing same ad, ignoring getAdView");
            }
        } else {
            // Does not reuse a view of another type; a fresh strand view is created as if v were
            // null.
            Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "InMobiNativeStrand.getStrandView called with Non Strand View.");
            if (canBind) {
                strandView = this.renderer.createBoundView(null, parent);
            } else {
                strandView = this.renderer.createView(null, parent);
            }
        }
        // Re-links the view even when it is reused, so the view's getAdContainer keeps returning
        // this container for later needsRebind checks.
        strandView.setAdContainer(this);
        this.startImpressionTracking(strandView, adRequestOptions);
        this.viewRef = new WeakReference<View>(strandView);
        return strandView;
    }

    /**
     * Skips tracking once the view has been found viewable, or when the activity is gone. Each
     * start writes a new random zMoatIID into extraParams, replacing any earlier one, before the
     * map and the moat settings go to the shared tracker.
     */
    protected void startImpressionTracking(final View rootView, final AdConfig.AdRequestOptions adRequestOptions) {
        if (!this.isViewable() && this.getActivity() != null) {
            Logger.log(Logger.InternalLogLevel.DEBUG, "InMobi Native Strand", "SDK will start tracking View for impression.");
            this.extraParams.put("zMoatIID", UUID.randomUUID().toString());
            this.getImpressionTracker().startTracking(this.getActivity(), rootView, this, this.moatEnabled, this.moatPartnerId, this.extraParams, adRequestOptions);
        }
    }

    /**
     * Stops tracking only when the activity can still be reached. Queued page views are dropped
     * either way, and their indexes stay marked, so those pages are not reported later. view must
     * not be null, since its click listener is cleared.
     */
    public void release(final View view) {
        if (this.getActivity() != null) {
            this.getImpressionTracker().stopTracking(this.getActivity(), this);
        }
        this.pendingAssets.clear();
        view.setOnClickListener(null);
    }

    public NativeV2DataModel getDataModel() {
        return this.dataModel;
    }

    /**
     * Returns the static tracker, the same object for every container.
     */
    public final ImpressionTracker getImpressionTracker() {
        return NativeV2AdContainer.impressionTracker;
    }

    public final Map<String, String> getExtraParams() {
        return this.extraParams;
    }

    public final boolean isMoatEnabled() {
        return this.moatEnabled;
    }

    public final String getMoatPartnerId() {
        return this.moatPartnerId;
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * Runs only once, guarded by the destroyed flag. Tracking is stopped and cleared while
     * getActivity can still return the activity, before containerActivity is cleared further down.
     * VideoAdContainer instances also release their video. Afterwards listener and dataModel are
     * null, so methods that read the data model are not to be called.
     */
    public void destroy() {
        if (!this.destroyed) {
            this.destroyed = true;
            this.listener = null;
            if (this.viewRef != null) {
                this.viewRef.clear();
            }
            this.renderer.destroy();
            this.pendingAssets.clear();
            if (this.getActivity() != null) {
                NativeV2AdContainer.impressionTracker.stopTracking(this.getActivity(), this);
                NativeV2AdContainer.impressionTracker.clearTracking(this.getActivity(), this);
            }
            if (this instanceof VideoAdContainer) {
                ((VideoAdContainer) this).releaseVideo();
            }
            this.containerActivity.clear();
            if (this.activityRef != null) {
                this.activityRef.clear();
            }
            // Compares by reference, so a newer container built by the factory keeps its slot.
            if (NativeV2AdContainer.instance == this) {
                NativeV2AdContainer.instance = null;
            }
            this.dataModel = null;
        }
    }

    protected NativeStrandRenderer getRenderer() {
        return this.renderer;
    }

    protected boolean isViewable() {
        return this.viewable;
    }

    private boolean canOpenUrl(final String ref) {
        if (this.getActivity() != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ref));
            return intent.resolveActivity(this.getActivity().getPackageManager()) != null;
        }
        return ref.startsWith("http://") || ref.startsWith("https://");
    }

    // A click URL that cannot be opened is treated as "assetId|...|creative", looked up here or in parent models.
    protected NativeV2Asset resolveAssetRef(final NativeV2DataModel dataModel, final NativeV2Asset asset) {
        // Ends the recursion: past the root model there is no parent, and null is returned. An
        // openable click URL returns the clicked asset itself, untouched.
        if (dataModel == null) {
            return null;
        }
        final String ref = asset.getClickUrl();
        if (this.canOpenUrl(ref)) {
            return asset;
        }
        // Takes the click URL as "assetId|...|creative". Example: "btn2|x|companion" looks up btn2
        // and marks it COMPANION from the third part, while "btn2" or "btn2|x" marks it LINEAR.
        // The referenced asset is changed in place.
        final String[] ss = ref.split("\\|");
        NativeV2Asset assetRef = dataModel.getAssetById(ss[0]);
        if (assetRef == null) {
            // Repeats the whole lookup, including the canOpenUrl check, in the parent model when
            // this model has no asset with that id.
            assetRef = this.resolveAssetRef(dataModel.getParentModel(), asset);
        } else if (assetRef.equals(asset)) {
            assetRef = null;
        } else if (1 == ss.length || 2 == ss.length) {
            assetRef.setReferencedCreative(NativeV2Asset.AssetReferencedCreative.ASSET_REFERENCED_CREATIVE_LINEAR);
        } else if (ss.length > 2) {
            assetRef.setReferencedCreative(this.parseCreative(ss[2]));
            Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Referenced asset (" + assetRef.getName() + ")");
        } else {
            Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Referenced asset (" + assetRef.getName() + ")");
        }
        return assetRef;
    }

    /**
     * Handles a null or empty action spec by setting NONE on the clicked asset and returning it. A
     * single token is an action for the clicked asset; two or more tokens mean "assetId|action",
     * and the action is set on the referenced asset. Example: "replay" gives the clicked asset
     * REPLAY; "vid1|skip" gives vid1 SKIP.
     */
    protected NativeV2Asset resolveActionAsset(final NativeV2DataModel dataModel, final NativeV2Asset asset) {
        if (dataModel == null) {
            return null;
        }
        final String actionSpec = asset.getActionSpec();
        if (actionSpec == null || actionSpec.length() == 0) {
            asset.setActionOnClick(NativeV2Asset.AssetActionOnClick.ASSET_ACTION_ON_CLICK_NONE);
            return asset;
        }
        final String[] ss = actionSpec.split("\\|");
        if (1 == ss.length) {
            asset.setActionOnClick(this.parseClickAction(ss[0]));
        } else {
            NativeV2Asset assetRef = dataModel.getAssetById(ss[0]);
            if (assetRef == null) {
                // Searches the parent model when the id is not found here; the result is null once
                // the root's parent is reached, and a self-reference is null too.
                assetRef = this.resolveActionAsset(dataModel.getParentModel(), asset);
            } else if (assetRef.equals(asset)) {
                assetRef = null;
            } else {
                assetRef.setActionOnClick(this.parseClickAction(ss[1]));
                Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Referenced asset (" + assetRef.getName() + ")");
            }
            return assetRef;
        }
        return asset;
    }

    /**
     * Reads the asset's value as "assetId" or "assetId|creative", so getValue must hold a String
     * or the cast throws. A null or empty value returns null. Example: "v1|companion" returns
     * asset v1 marked COMPANION, and "v1" returns it marked LINEAR.
     */
    protected NativeV2Asset resolveCreativeAsset(final NativeV2DataModel dataModel, final NativeV2Asset asset) {
        if (dataModel == null) {
            return null;
        }
        final String creativeRef = (String) asset.getValue();
        if (creativeRef == null || creativeRef.length() == 0) {
            return null;
        }
        final String[] ss = creativeRef.split("\\|");
        NativeV2Asset assetRef = dataModel.getAssetById(ss[0]);
        if (assetRef == null) {
            assetRef = this.resolveCreativeAsset(dataModel.getParentModel(), asset);
        } else if (assetRef.equals(asset)) {
            assetRef = null;
        } else if (1 == ss.length) {
            assetRef.setReferencedCreative(NativeV2Asset.AssetReferencedCreative.ASSET_REFERENCED_CREATIVE_LINEAR);
        } else {
            assetRef.setReferencedCreative(this.parseCreative(ss[1]));
            Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Referenced asset (" + assetRef.getName() + ")");
        }
        return assetRef;
    }

    /**
     * Lower-cases and trims the token first. Example: " Companion " gives COMPANION, "" or "VIDEO"
     * gives LINEAR, and any other word gives NONE.
     */
    private NativeV2Asset.AssetReferencedCreative parseCreative(final String s) {
        switch (s.toLowerCase(Locale.US).trim()) {
            case "video":
            case "": {
                return NativeV2Asset.AssetReferencedCreative.ASSET_REFERENCED_CREATIVE_LINEAR;
            }
            case "companion": {
                return NativeV2Asset.AssetReferencedCreative.ASSET_REFERENCED_CREATIVE_COMPANION;
            }
            default: {
                return NativeV2Asset.AssetReferencedCreative.ASSET_REFERENCED_CREATIVE_NONE;
            }
        }
    }

    /**
     * Maps "replay" and "reload" alike to REPLAY; unknown words map to NONE, which
     * handleAssetAction ignores.
     */
    private NativeV2Asset.AssetActionOnClick parseClickAction(final String s) {
        switch (s.toLowerCase(Locale.US).trim()) {
            case "replay":
            case "reload": {
                return NativeV2Asset.AssetActionOnClick.ASSET_ACTION_ON_CLICK_REPLAY;
            }
            case "skip": {
                return NativeV2Asset.AssetActionOnClick.ASSET_ACTION_ON_CLICK_SKIP;
            }
            case "exit": {
                return NativeV2Asset.AssetActionOnClick.ASSET_ACTION_ON_CLICK_EXIT;
            }
            default: {
                return NativeV2Asset.AssetActionOnClick.ASSET_ACTION_ON_CLICK_NONE;
            }
        }
    }

    /**
     * Reports page 0 first if it has not been reported yet. The click target is then resolved.
     * When the target differs from the clicked asset, click trackers fire on both with one shared
     * parameter map before the target's URL is opened. An unresolved click still fires the clicked
     * asset's own trackers but opens nothing. The action spec is resolved separately, so one click
     * can both open a URL and run a replay or exit.
     */
    @Override
    public void onAssetClicked(final NativeV2Asset asset) {
        this.trackFirstAsset();
        final NativeV2Asset referencedAsset = this.resolveAssetRef(this.dataModel, asset);
        if (referencedAsset != null) {
            final Map<String, String> trackingParams = this.buildTrackingParams(referencedAsset);
            this.reportClick(referencedAsset, trackingParams);
            if (!referencedAsset.equals(asset)) {
                this.reportClick(asset, trackingParams);
            }
            // Copies the mode from the asset the user touched, so it decides how the referenced
            // asset's URL is opened.
            referencedAsset.setInteractionMode(asset.getInteractionMode());
            this.handleInteraction(referencedAsset, trackingParams);
        } else {
            Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Couldn't find an asset reference for this asset click URL");
            this.reportClick(asset, this.buildTrackingParams(asset));
        }
        final NativeV2Asset actionAsset = this.resolveActionAsset(this.dataModel, asset);
        if (actionAsset != null) {
            this.handleAssetAction(actionAsset);
        } else {
            Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Couldn't find an asset reference for this asset action! Ignoring the asset action ...");
        }
    }

    /**
     * Ignores indexes already reported and calls after destroy. The asset is cast to AssetEvent,
     * so only page assets are expected through this callback.
     */
    @Override
    public void onAssetShown(final int index, final NativeV2Asset asset) {
        if (this.reportedIndexes.get(index) == null && !this.isDestroyed()) {
            this.trackFirstAsset();
            // Page 0 shown here has just been reported by trackFirstAsset.
            if (this.reportedIndexes.get(index) == null) {
                this.handleAssetEvent(index, (AssetEvent) asset);
            }
        }
    }

    /**
     * Marks this container as active for findActiveContainer. closeAd later treats the activity as
     * an InMobiAdActivity.
     */
    public void setActivity(final Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Reports page 0 once, if the model has one. It runs before any other shown page or click is
     * handled, and again when the view turns viewable. It reads dataModel, which is null after
     * destroy.
     */
    private void trackFirstAsset() {
        final AssetEvent assetEvent = this.dataModel.getPage(0);
        if (this.reportedIndexes.get(0) == null && assetEvent != null) {
            this.handleAssetEvent(0, assetEvent);
        }
    }

    /**
     * Reports true when the view has no container or belongs to a different one. The comparison is
     * by identity, not equals.
     */
    private boolean needsRebind(final NativeStrandView view) {
        final NativeV2AdContainer adContainer = view.getAdContainer();
        return adContainer == null || this != adContainer;
    }

    boolean isStrandView(final View v) {
        return v instanceof NativeStrandView;
    }

    /**
     * Sends an AdRendered event tagged with the impression id, fires the asset's render trackers
     * and then notifies this container's own listener. Its only caller is onViewRendered, so it
     * runs at most once per container.
     */
    private void reportViewableImpression(final NativeV2Asset asset, final Map<String, String> trackingParams) {
        final Map<String, Object> eventParams = new HashMap<String, Object>();
        eventParams.put("type", "inlban");
        eventParams.put("impId", this.impId);
        EventTracker.getInstance().trackEvent("ads", "AdRendered", eventParams);
        Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "A viewable impression is reported on ad view.");
        asset.fireTrackers(NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_RENDER, trackingParams);
        if (this.listener != null) {
            this.listener.onAdRendered();
        }
    }

    /**
     * Acts only on the first call before destroy: it sets viewable, fires the render impression
     * for the root page, reports page 0 if needed, then flushes queued pages in the order they
     * were shown. Setting viewable before trackFirstAsset makes page 0 report at once instead of
     * being queued.
     */
    void onViewRendered(final View view) {
        if (!this.isViewable() && !this.isDestroyed()) {
            this.viewable = true;
            this.reportViewableImpression(this.dataModel.getRootPage(), this.buildTrackingParams(this.dataModel.getRootPage()));
            this.trackFirstAsset();
            for (final NativeV2Asset next : this.pendingAssets) {
                this.reportPageView(next, this.buildTrackingParams(next));
            }
            // Clears the queue only after the loop, since removing entries while iterating would
            // throw ConcurrentModificationException.
            this.pendingAssets.clear();
        }
    }

    /**
     * Handles companion assets by firing the companion creative's click trackers in place of the
     * asset's own. A missing creative, or a missing clickthrough URL while the asset has a click
     * URL, falls back to the asset's trackers. The listener notified belongs to the nearest
     * container in the parent chain that has an activity.
     */
    private void reportClick(final NativeV2Asset asset, final Map<String, String> map) {
        final Map<String, Object> eventParams = new HashMap<String, Object>();
        EventTracker.getInstance().trackEvent("ads", "ReportClick", eventParams);
        Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Click impression record requested");
        if (NativeV2Asset.AssetReferencedCreative.ASSET_REFERENCED_CREATIVE_COMPANION == asset.getReferencedCreative()) {
            final CompanionCreative companionCreative = ((CompanionAsset) asset).getVideoDescriptor().getCompanionCreative();
            if (companionCreative == null || (companionCreative.getClickThroughUrl() == null && asset.getClickUrl() != null)) {
                asset.fireTrackers(NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_CLICK, map);
            } else if (companionCreative.getTrackers().size() > 0) {
                final Iterator<NativeTracker> iterator = companionCreative.getTrackersOfType(NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_CLICK).iterator();
                while (iterator.hasNext()) {
                    asset.fireTracker(iterator.next(), map);
                }
            }
        } else {
            asset.fireTrackers(NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_CLICK, map);
        }
        final NativeV2AdContainer activeContainer = this.findActiveContainer(this);
        if (activeContainer != null) {
            final AdContainerListener listener = activeContainer.getListener();
            if (listener != null) {
                listener.onAdClicked();
            }
        }
    }

    /**
     * Is called only from the constructor, once per container.
     */
    private void reportLoad(final NativeV2Asset asset, final Map<String, String> map) {
        asset.fireTrackers(NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_LOAD, map);
    }

    private void reportClientFill(final NativeV2Asset asset, final Map<String, String> map) {
        asset.fireTrackers(NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_CLIENT_FILL, map);
    }

    /**
     * Builds three macro values: $LTS is the root page's load stamp; $STS is the stamp of the page
     * that holds the asset, or now if that page is unknown or unstamped; $TS is now. Example: root
     * stamped at 1000, page at 1500, call at 2000 gives $LTS=1000, $STS=1500, $TS=2000.
     */
    private Map<String, String> buildTrackingParams(final NativeV2Asset asset) {
        final Map<String, String> map = new HashMap<String, String>(3);
        map.put("$LTS", String.valueOf(this.dataModel.getRootPage().getTimestamp()));
        final AssetEvent page = this.dataModel.getPageForAsset(asset);
        long timestamp = System.currentTimeMillis();
        // Treats a zero timestamp as not yet stamped, so the current time is used instead.
        if (page != null && 0L != page.getTimestamp()) {
            timestamp = page.getTimestamp();
        }
        map.put("$STS", String.valueOf(timestamp));
        map.put("$TS", String.valueOf(System.currentTimeMillis()));
        return map;
    }

    /**
     * Skips a null asset. Otherwise it puts the page's id and content into a JSON object for a
     * PageRendered event, then fires the page-view trackers. A JSON error is only printed, and the
     * event still goes out with whatever fields were set.
     */
    private void reportPageView(final NativeV2Asset asset, final Map<String, String> map) {
        if (asset == null) {
            Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Cannot report page view impression on null page container! Ignoring ...");
            return;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", asset.getId());
            jsonObject.put("asset", asset.getAssetContent());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        final Map<String, Object> eventParams = new HashMap<String, Object>();
        eventParams.put("type", "inlban");
        eventParams.put("impId", this.impId);
        eventParams.put("pageJson", jsonObject);
        EventTracker.getInstance().trackEvent("ads", "PageRendered", eventParams);
        Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Page-view impression record request");
        asset.fireTrackers(NativeTracker.TrackerEventType.TRACKER_EVENT_TYPE_PAGE_VIEW, map);
    }

    /**
     * Acts only on clickable assets with a replay or exit action; skip and none do nothing here.
     * Replay needs API 15 or later, a video asset, and a parent VideoAdContainer with a video
     * wrapper; it detaches this container's view from its parent and restarts the parent's video
     * view. Exit calls closeAd. Exceptions from either action are logged and swallowed.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    protected void handleAssetAction(final NativeV2Asset asset) {
        if (asset.isClickable()) {
            final NativeV2Asset.AssetActionOnClick actionOnClick = asset.getActionOnClick();
            if (NativeV2Asset.AssetActionOnClick.ASSET_ACTION_ON_CLICK_NONE == actionOnClick) {
                return;
            }
            switch (actionOnClick) {
                case ASSET_ACTION_ON_CLICK_REPLAY: {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            if (NativeV2Asset.AssetType.ASSET_TYPE_VIDEO == asset.getAssetType()) {
                                final NativeV2AdContainer parentContainer = this.getParentContainer();
                                if (parentContainer != null && parentContainer instanceof VideoAdContainer) {
                                    final VideoAdContainer videoAdContainer = (VideoAdContainer) parentContainer;
                                    final NativeStrandVideoWrapper nativeStrandVideoWrapper = (NativeStrandVideoWrapper) videoAdContainer.getVideoWrapper();
                                    if (nativeStrandVideoWrapper != null && this.getView() != null) {
                                        final View view = this.getView();
                                        // Detaches the view only when it has a parent; the video
                                        // restarts in either case.
                                        final ViewGroup viewGroup = (ViewGroup) view.getParent();
                                        if (viewGroup != null) {
                                            viewGroup.removeView(view);
                                        }
                                        nativeStrandVideoWrapper.getVideoView().start();
                                    }
                                }
                            } else {
                                Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG,
                                        "Action " + NativeV2Asset.AssetActionOnClick.ASSET_ACTION_ON_CLICK_REPLAY + " not valid for asset of type: " + asset.getAssetType());
                            }
                        }
                    } catch (Exception ex) {
                        Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Encountered unexpected error in handling replay action on video: " + ex.getMessage());
                        Logger.log(Logger.InternalLogLevel.DEBUG, "InMobi Native Strand", "SDK encountered unexpected error in replaying video");
                    }
                    break;
                }
                case ASSET_ACTION_ON_CLICK_EXIT: {
                    try {
                        this.closeAd();
                    } catch (Exception ex) {
                        Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Encountered unexpected error in handling exit action on video: " + ex.getMessage());
                        Logger.log(Logger.InternalLogLevel.DEBUG, "InMobi Native Strand", "SDK encountered unexpected error in exiting video");
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Removes the nearest container in the chain that has an activity from InMobiAdActivity, marks
     * its activity closing and finishes it. Only when this container's placement is fullscreen and
     * a listener exists is the active container destroyed and onAdClosed called. The listener is
     * read before destroy, which sets it to null.
     */
    void closeAd() {
        final NativeV2AdContainer activeContainer = this.findActiveContainer(this);
        if (activeContainer != null) {
            InMobiAdActivity.removeAdContainer(activeContainer);
            final WeakReference<Activity> activityRef = activeContainer.activityRef;
            Activity activity = null;
            if (activityRef != null) {
                activity = activeContainer.activityRef.get();
            }
            // Casts the activity, so an activity of any other class throws here. The exception is
            // caught only when closeAd runs from handleAssetAction.
            if (activity != null) {
                ((InMobiAdActivity) activity).setClosing(true);
                activity.finish();
            }
            final AdContainerListener listener = activeContainer.getListener();
            if (listener != null && PlacementType.PLACEMENT_TYPE_FULLSCREEN == this.getPlacementType()) {
                activeContainer.destroy();
                listener.onAdClosed();
            }
        }
    }

    // Walks up the parent chain to the first container that has an activity attached.
    NativeV2AdContainer findActiveContainer(final NativeV2AdContainer adContainer) {
        // Returns null when the chain ends without a container that has activityRef set. Example:
        // a child without an activity under a parent that has one returns the parent.
        NativeV2AdContainer findActiveContainer = null;
        if (adContainer != null) {
            if (adContainer.activityRef == null) {
                findActiveContainer = this.findActiveContainer(adContainer.getParentContainer());
            } else {
                findActiveContainer = adContainer;
            }
        }
        return findActiveContainer;
    }

    /**
     * Opens the asset's click URL, or for companion creatives a non-blank companion clickthrough
     * URL, after the $LTS, $STS and $TS macros are replaced. IN_APP mode shows http pages in the
     * in-app browser but sends other schemes and the store URLs listed below to an intent. BROWSER
     * mode always uses an intent, and any other mode uses an intent with the asset's fallback URL.
     * Non-clickable assets and NO_ACTION open nothing.
     */
    private void handleInteraction(final NativeV2Asset asset, final Map<String, String> map) {
        if (asset.isClickable()) {
            Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Asset interaction requested");
            final NativeV2Asset.AssetInteractionMode interactionMode = asset.getInteractionMode();
            if (NativeV2Asset.AssetInteractionMode.ASSET_INTERACTION_MODE_NO_ACTION == interactionMode) {
                return;
            }
            String ref = asset.getClickUrl();
            if (NativeV2Asset.AssetReferencedCreative.ASSET_REFERENCED_CREATIVE_COMPANION == asset.getReferencedCreative()) {
                final CompanionCreative companionCreative = ((CompanionAsset) asset).getVideoDescriptor().getCompanionCreative();
                if (companionCreative != null && companionCreative.getClickThroughUrl() != null && !companionCreative.getClickThroughUrl().trim().isEmpty()) {
                    ref = companionCreative.getClickThroughUrl();
                }
            }
            // Checks only for null or empty, before the macros are replaced.
            if (!this.isValidUrl(ref)) {
                Logger.log(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Invalid url:" + ref);
                return;
            }
            final String url = UrlUtils.replaceMacros(ref, map);
            if (NativeV2Asset.AssetInteractionMode.ASSET_INTERACTION_MODE_IN_APP == interactionMode) {
                // Any URL not starting with "http", or one containing one of the three listed
                // store patterns, goes to openDeepLink, even in IN_APP mode.
                if (!url.startsWith("http") || url.contains("play.google.com") || url.contains("market.android.com") || url.contains("market%3A%2F%2F")) {
                    this.openDeepLink(url, null);
                } else {
                    this.openInAppBrowser(url);
                }
            } else if (NativeV2Asset.AssetInteractionMode.ASSET_INTERACTION_MODE_BROWSER == interactionMode) {
                this.openDeepLink(url, null);
            } else {
                this.openDeepLink(url, asset.getFallbackUrl());
            }
        }
    }

    private boolean isValidUrl(final String s) {
        return s != null && s.length() != 0;
    }

    /**
     * Does nothing without an activity. Otherwise it clears the rendering target and starts
     * InMobiAdActivity with activity type 100 and the URL as extras.
     */
    protected void openInAppBrowser(final String url) {
        if (this.getActivity() != null) {
            final Context activity = this.getActivity();
            InMobiAdActivity.setRenderingTarget(null);
            final Intent intent = new Intent(activity, InMobiAdActivity.class);
            intent.putExtra("com.inmobi.rendering.InMobiAdActivity.EXTRA_AD_ACTIVITY_TYPE", 100);
            intent.putExtra("com.inmobi.rendering.InMobiAdActivity.IN_APP_BROWSER_URL", url);
            activity.startActivity(intent);
        }
    }

    /**
     * Parses url with Intent.parseUri using no flags. It adds the BROWSABLE category and clears
     * the component and, on API 15 or later, the selector, so the URI and category alone pick the
     * target. A parse error ends quietly. If no activity handles the intent, the fallback is tried
     * once, with no further fallback. onDeepLinkOpened fires only after startActivity returns
     * without either error.
     */
    protected void openDeepLink(final String url, final String fallbackUrl) {
        if (this.getActivity() != null) {
            try {
                final Intent intent = Intent.parseUri(url, 0);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                // setFlags also replaces any flags parsed from the URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getActivity().startActivity(intent);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                return;
            } catch (ActivityNotFoundException ex) {
                Logger.logThrowable(Logger.InternalLogLevel.INTERNAL, NativeV2AdContainer.TAG, "Deep linking failed for url:" + url, ex);
                if (this.isValidUrl(fallbackUrl)) {
                    this.openDeepLink(fallbackUrl, null);
                }
                return;
            }
            final NativeV2AdContainer activeContainer = this.findActiveContainer(this);
            if (activeContainer != null) {
                final AdContainerListener listener = activeContainer.getListener();
                if (listener != null) {
                    listener.onDeepLinkOpened();
                }
            }
        }
    }

    /**
     * Receives calls from this class for onAdRendered, onAdClicked, onAdClosed and
     * onDeepLinkOpened. Clicks, closes and deep links go to the nearest container in the chain
     * that has an activity; renders go to this container's own listener.
     */
    interface AdContainerListener {
        void onAdData(Map<String, String> data);

        void onAdReady();

        void onAdRendered();

        void onAdClicked();

        void onAdClosed();

        void onDeepLinkOpened();
    }

    /**
     * Only FULLSCREEN changes behaviour in this class, in closeAd.
     */
    public enum PlacementType {
        PLACEMENT_TYPE_INLINE, PLACEMENT_TYPE_FULLSCREEN
    }

    /**
     * Builds a VideoAdContainer when the model contains a video asset and the base container
     * otherwise, stores it in the static instance and returns it. For a video model below API 15
     * nothing is built, and whatever instance was stored before, possibly null, is returned.
     * Building a container fires the root page's load and client-fill trackers at once.
     */
    static final class ContainerFactory {
        static NativeV2AdContainer create(final Context context, final PlacementType pType, final NativeV2DataModel dModel,
                                          final String impId, final boolean moatEnabled, final String moatPartnerId, final Map<String, String> extraParams) {
            if (dModel.getAssetTypes().contains(NativeV2Asset.AssetType.ASSET_TYPE_VIDEO)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    NativeV2AdContainer.instance = new VideoAdContainer(context, pType, dModel, impId, moatEnabled, moatPartnerId, extraParams);
                }
            } else {
                NativeV2AdContainer.instance = new NativeV2AdContainer(context, pType, dModel, impId, moatEnabled, moatPartnerId, extraParams);
            }
            return NativeV2AdContainer.instance;
        }
    }
}
