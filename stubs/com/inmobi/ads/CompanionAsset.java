// Stand-in for the InMobi SDK's video asset with a companion: its video descriptor holds the companion
// creative that a "companion" reference picks.
package com.inmobi.ads;

public class CompanionAsset extends NativeV2Asset {
    public static class VideoDescriptor {
        private final CompanionCreative companionCreative;

        VideoDescriptor(CompanionCreative companionCreative) {
            this.companionCreative = companionCreative;
        }

        public CompanionCreative getCompanionCreative() {
            return companionCreative;
        }
    }

    private final VideoDescriptor videoDescriptor;

    public CompanionAsset(String id, String videoUrl, CompanionCreative companionCreative) {
        super(id, AssetType.ASSET_TYPE_VIDEO, videoUrl);
        this.videoDescriptor = new VideoDescriptor(companionCreative);
    }

    public VideoDescriptor getVideoDescriptor() {
        return videoDescriptor;
    }
}
