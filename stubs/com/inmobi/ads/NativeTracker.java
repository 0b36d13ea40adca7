// Stand-in for the InMobi SDK's tracker: a URL (with macros such as $TS) fired on one kind of event.
package com.inmobi.ads;

public class NativeTracker {
    public enum TrackerEventType {
        TRACKER_EVENT_TYPE_LOAD, TRACKER_EVENT_TYPE_CLIENT_FILL, TRACKER_EVENT_TYPE_RENDER,
        TRACKER_EVENT_TYPE_PAGE_VIEW, TRACKER_EVENT_TYPE_CLICK
    }

    final String url;
    final TrackerEventType type;

    public NativeTracker(String url, TrackerEventType type) {
        this.url = url;
        this.type = type;
    }
}
