// Stand-in for the InMobi SDK's ad configuration: the request options handed to impression tracking.
package com.inmobi.ads;

public class AdConfig {
    public static class AdRequestOptions {
    }
}
