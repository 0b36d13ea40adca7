// Stand-in for the Adlib ad SDK's ad listener: what the app hears of an ad it asked for.
package com.rentanix.adlib;

public interface AdlibAdListener {
    void onReceiveAd();

    void onFailedToReceiveAd();
}
