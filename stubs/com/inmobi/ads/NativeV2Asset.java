// Stand-in for the InMobi SDK's native asset: one asset of a native ad's data model, with its click URL,
// click action, interaction mode and trackers; fireTrackers sends each tracker's URL over HTTP.
package com.inmobi.ads;

import com.inmobi.commons.core.utilities.Logger;
import com.inmobi.commons.core.utilities.UrlUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeV2Asset {
    public enum AssetType { ASSET_TYPE_TEXT, ASSET_TYPE_VIDEO }

    public enum AssetInteractionMode {
        ASSET_INTERACTION_MODE_NO_ACTION, ASSET_INTERACTION_MODE_IN_APP, ASSET_INTERACTION_MODE_BROWSER,
        ASSET_INTERACTION_MODE_DEEP_LINK
    }

    public enum AssetReferencedCreative {
        ASSET_REFERENCED_CREATIVE_NONE, ASSET_REFERENCED_CREATIVE_LINEAR, ASSET_REFERENCED_CREATIVE_COMPANION
    }

    public enum AssetActionOnClick {
        ASSET_ACTION_ON_CLICK_NONE, ASSET_ACTION_ON_CLICK_REPLAY, ASSET_ACTION_ON_CLICK_SKIP,
        ASSET_ACTION_ON_CLICK_EXIT
    }

    // one sender, so that pings leave in the order they are fired
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    final String id;
    final AssetType type;
    final Object value;
    final List<NativeTracker> trackers = new ArrayList<NativeTracker>();
    String clickUrl;
    String fallbackUrl;
    String actionSpec;
    AssetInteractionMode interactionMode = AssetInteractionMode.ASSET_INTERACTION_MODE_NO_ACTION;
    private AssetReferencedCreative referencedCreative = AssetReferencedCreative.ASSET_REFERENCED_CREATIVE_NONE;
    private AssetActionOnClick actionOnClick = AssetActionOnClick.ASSET_ACTION_ON_CLICK_NONE;

    public NativeV2Asset(String id, AssetType type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public AssetType getAssetType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public Object getAssetContent() {
        return value;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public String getActionSpec() {
        return actionSpec;
    }

    public boolean isClickable() {
        return clickUrl != null;
    }

    public AssetInteractionMode getInteractionMode() {
        return interactionMode;
    }

    public void setInteractionMode(AssetInteractionMode interactionMode) {
        this.interactionMode = interactionMode;
    }

    public AssetReferencedCreative getReferencedCreative() {
        return referencedCreative;
    }

    public void setReferencedCreative(AssetReferencedCreative referencedCreative) {
        this.referencedCreative = referencedCreative;
    }

    public AssetActionOnClick getActionOnClick() {
        return actionOnClick;
    }

    public void setActionOnClick(AssetActionOnClick actionOnClick) {
        this.actionOnClick = actionOnClick;
    }

    public void fireTrackers(NativeTracker.TrackerEventType type, Map<String, String> macros) {
        for (NativeTracker tracker : trackers) {
            if (tracker.type == type) {
                fireTracker(tracker, macros);
            }
        }
    }

    public void fireTracker(NativeTracker tracker, Map<String, String> macros) {
        final String url = UrlUtils.replaceMacros(tracker.url, macros);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    Logger.log(Logger.InternalLogLevel.INTERNAL, "NativeV2Asset", "Tracker " + url + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.logThrowable(Logger.InternalLogLevel.INTERNAL, "NativeV2Asset", "Tracker failed: " + url, e);
                }
            }
        });
    }
}
