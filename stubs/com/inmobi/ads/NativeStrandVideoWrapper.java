// Stand-in for the InMobi SDK's video wrapper: the view holding a video asset's VideoView.
package com.inmobi.ads;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class NativeStrandVideoWrapper extends FrameLayout {
    private final VideoView videoView;

    public NativeStrandVideoWrapper(Context context, String videoUrl) {
        super(context);
        videoView = new VideoView(context);
        videoView.setVideoURI(Uri.parse(videoUrl));
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, 160));
    }

    public VideoView getVideoView() {
        return videoView;
    }
}
