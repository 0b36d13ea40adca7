// Stand-in for the Adlib ad SDK's configuration: the ad server's address (a setting, a placeholder
// until pointed at a server) and the 3D engine's path, known once an engine session is ready (a_2).
package com.rentanix.adlib;

public class AdlibConfig {
    private static final AdlibConfig instance = new AdlibConfig();

    public String serverUrl = "http://ads.invalid";
    String enginePath = null;

    public static AdlibConfig getInstance() {
        return instance;
    }

    public String a() {
        return enginePath;
    }
}
