// Stand-in for the InMobi SDK's page asset: a page of a native strand (or the ad's root), holding its
// assets and the time it was first shown.
package com.inmobi.ads;

import java.util.Arrays;
import java.util.List;

public class AssetEvent extends NativeV2Asset {
    final List<NativeV2Asset> assets;
    private long timestamp;

    public AssetEvent(String id, NativeV2Asset... assets) {
        super(id, null, null);
        this.assets = Arrays.asList(assets);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
