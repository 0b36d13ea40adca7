// Stand-in for the Adlib ad SDK's manager: holds the app's Adlib key.
package com.rentanix.adlib;

public class AdlibManagerCore {
    private final String adlibKey;

    public AdlibManagerCore(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    public String getAdlibKey() {
        return adlibKey;
    }
}
