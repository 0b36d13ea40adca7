// Stand-in for the InMobi SDK's companion creative of a video: its clickthrough URL and its trackers.
package com.inmobi.ads;

import java.util.ArrayList;
import java.util.List;

public class CompanionCreative {
    private final String clickThroughUrl;
    private final List<NativeTracker> trackers;

    public CompanionCreative(String clickThroughUrl, List<NativeTracker> trackers) {
        this.clickThroughUrl = clickThroughUrl;
        this.trackers = trackers;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public List<NativeTracker> getTrackers() {
        return trackers;
    }

    public List<NativeTracker> getTrackersOfType(NativeTracker.TrackerEventType type) {
        List<NativeTracker> ofType = new ArrayList<NativeTracker>();
        for (NativeTracker tracker : trackers) {
            if (tracker.type == type) {
                ofType.add(tracker);
            }
        }
        return ofType;
    }
}
