// Stand-in for the InMobi SDK's video ad container: a native container whose ad holds a video, shown in
// the renderer's video wrapper.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public class VideoAdContainer extends NativeV2AdContainer {
    VideoAdContainer(Context context, PlacementType pType, NativeV2DataModel dModel, String impId,
                     boolean moatEnabled, String moatPartnerId, Map<String, String> extraParams) {
        super(context, pType, dModel, impId, moatEnabled, moatPartnerId, extraParams);
    }

    public View getVideoWrapper() {
        return getRenderer().videoWrapper;
    }

    public void releaseVideo() {
        if (getRenderer().videoWrapper != null) {
            getRenderer().videoWrapper.getVideoView().stopPlayback();
        }
    }
}
