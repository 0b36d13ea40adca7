// Stand-in for the Adlib ad SDK's constants: the ones its exchange and dynamic ad code reads.
package com.rentanix.adlib.platform;

public class AdlibConstants {
    /** Seconds that a network failure holds a request off, growing with each failure in a row. */
    public static final int[] NETWORK_INTERVAL = {5, 30, 60};

    /** The ad type of an exchange request that asks the dsp for its ad. */
    public static final int SDK_EXCHANGE_AD_MODE = 2;
}
