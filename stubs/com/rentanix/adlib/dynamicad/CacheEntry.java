// Stand-in for the Adlib ad SDK's cache entry: the outcome of a failed ad request, kept to hold repeats off.
package com.rentanix.adlib.dynamicad;

import java.util.Date;

import org.json.JSONObject;

public class CacheEntry {
	/** dropped at the next look-up whatever its age */
	public boolean isPersistent = false;
	public int statusCode = 0;
	public JSONObject adData = null;
	public Date timestamp = null;
	/** the index into AdlibConstants.NETWORK_INTERVAL of a network error's hold-off */
	public int intervalIndex = 0;
	/** how long any other error holds the request off, in seconds */
	public int intervalSeconds = 60;
}
