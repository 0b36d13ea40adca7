/*
 * Callbacks for ad load success or failure, play state changes, contents events and interaction
 * results.
 */
package app.dravibex;

import com.rentanix.adlib.AdError;

public interface AdListener {
    void onReceiveAd();

    void onFailedToReceiveAd(AdError errorCode);

    void onChangeStatus(TriDTypes.PlayState state);

    void onReceiveEvent(TriDTypes.ContentsEvent event);

    void onReceivedInteraction(String interactionResult);
}
