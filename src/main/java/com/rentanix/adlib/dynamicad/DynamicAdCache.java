/*
 * Keeps one process-wide table of request outcomes, keyed by cache key, so a failed dynamic ad
 * request is recorded with its status and the time it was stored. DynamicAdResponseHandler writes
 * to it, and DynamicAdLoader supplies the Context it holds.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibConstants;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public final class DynamicAdCache {
	
	private static DynamicAdCache instance = null;
	
	public Context context = null;
	
	public Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>();
	
	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();
	
	public static DynamicAdCache getInstance() {
		if (instance == null) {
			instance = new DynamicAdCache();
		}
		
		return instance;
	}
	
	/**
	 * Each call replaces any earlier record for the key with a new one stamped now, so the latest
	 * outcome wins.
	 */
	void updateCache(String cacheKey, int statusCode) {
		try {
			if (entries == null) {
				entries = new Hashtable<String, CacheEntry>(); 
			}
			
			CacheEntry ce = new CacheEntry();
			ce.isPersistent = false;
			ce.statusCode = statusCode;
			ce.adData = null;
			ce.timestamp = new Date();
			
			// repeated network errors step through the retry intervals
			if (statusCode == 300) {
				// A new 300 record moves the prior record's retry index up by one (1 becomes 2)
				// and wraps it to 0 after the last NETWORK_INTERVAL slot. With no prior record,
				// the index is left as CacheEntry starts it.
				CacheEntry orgCE = entries.get(cacheKey);
				if (orgCE != null) {
					if (orgCE.intervalIndex < AdlibConstants.NETWORK_INTERVAL.length - 1) {
						ce.intervalIndex = orgCE.intervalIndex + 1;
					} else {
						ce.intervalIndex = 0;
					}
				}
			}
			entries.put(cacheKey, ce);
		} catch (Exception e) {}
	}
	
}
