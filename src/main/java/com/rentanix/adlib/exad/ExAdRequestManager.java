/*
 * Sends external ad requests and holds back repeats of ones that recently failed. send builds the
 * query from the params JSON and derives a cache key from the full request URL. It then checks the
 * failure table for that key and either reports 201 or fires an HTTP POST whose result arrives on
 * a Handler. The handler reports the ad or an error to the listener and records failures through
 * updateCache, which that same table later consults. release empties the state and drops the
 * singleton, so the next getInstance starts fresh.
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.dynamicad.CacheEntry;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExAdRequestManager {
	
	private static ExAdRequestManager instance = null;
	
	Context context = null;
	private Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();
	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();
	
	public static ExAdRequestManager getInstance() {
		if (instance == null) {
			instance = new ExAdRequestManager();
		}
		return instance;
	}
	
	/**
	 * After this, a response still in flight for the old instance rebuilds that instance's table,
	 * because updateCache recreates the map when it is null.
	 */
	public final void release() {
		if (cache != null) {
			cache.clear();
			cache = null;
		}
		
		if (pendingRequests != null) {
			pendingRequests.clear();
			pendingRequests = null;
		}
		
		instance = null;
	}
	
	public final void send(JSONObject params) {
		try {
			final ExAdListener listener = (ExAdListener) params.get("adListener");
			final String url = params.getString("url");
			final String mediaKey = params.getString("mediaKey");
			final int type = params.getInt("type");
			final int prod = params.getInt("prod");
			
			if (url == null || mediaKey == null || listener == null) return;

			Uri.Builder uri = PlatformManager.getInstance().getAdUriBuilder(this.context);
			uri.appendQueryParameter("key", mediaKey);
			uri.appendQueryParameter("type", String.valueOf(type));
			uri.appendQueryParameter("prod", String.valueOf(prod));

			if (!params.isNull("width")) uri.appendQueryParameter("width", params.getString("width"));
			if (!params.isNull("height")) uri.appendQueryParameter("height", params.getString("height"));
			if (!params.isNull("dsp")) uri.appendQueryParameter("dsp", params.getString("dsp"));
			
			if (!params.isNull("isHouseAd")) {
				boolean isHouseAd = params.getBoolean("isHouseAd");
				if (isHouseAd) 
					uri.appendQueryParameter("house", "Y");
			}

			// The cache key comes from the whole URL plus query, so requests that differ in any
			// parameter, such as prod or house, are held back separately.
			String query = "?" + uri.build().getEncodedQuery();
			String requestUrl = url + query;
			final String cacheKey = PlatformManager.getInstance().getCacheKey(requestUrl);
			
			// Handler() binds to the Looper of the thread calling send, so send must run on a
			// thread that has one, such as the main thread; responses are then processed there.
			Handler adResHandle = new Handler() { 
				@Override 
				public void handleMessage(Message msg) { 
					ExAdListener listener = null;
					
					try {
						listener = (ExAdListener) params.get("adListener");
					} catch (JSONException e) {}
					
					switch(msg.what) {
					case 1:
						LogUtil.getInstance().debug(this.getClass(), "HTTP Connection : Error - " + ((msg.obj != null) ? msg.obj.toString() : ""));
						
						updateCache(cacheKey, 300, -1);
						
						if (listener != null) listener.onError(300);
						break;
					case 2:
						LogUtil.getInstance().debug(this.getClass(), "HTTP Connection : Success");
						
						String responseStr = (String)msg.obj;
						// Stays -1 unless the server's interval was read, and updateCache ignores
						// values that are not above zero.
						int requestInterval = -1;
						
						try {
							JSONObject result = new JSONObject(responseStr);
							
							boolean isError = true;
							if (result.getString("result").equals("0")) {
								JSONObject data = result.getJSONObject("data");
								
								requestInterval = data.getInt("interval");
								if (!data.isNull("count") && data.getInt("count") == 1) {
									try {
										try {
											data.getString("convert").equals("Y");
										} catch (Exception nconv) {}
										
										String bgcolor = null;
										try {
											bgcolor = data.getJSONObject("ad").getString("bgcolor");
										} catch (Exception nbgcolor) {}
										
										String adm = data.getJSONObject("ad").getString("adm");
										String clk = null;
										if (!data.getJSONObject("ad").isNull("clk"))
											clk = data.getJSONObject("ad").getString("clk");
										
										if (listener != null) listener.onAdLoaded(adm, clk, bgcolor);
										isError = false;
										
									} catch (Exception e) { }
								}
								
								
							}
							// A result other than "0", a count other than 1 or a broken ad object
							// all land here. The server interval, when it was read, becomes how
							// long the key is held back.
							if (isError) {
								updateCache(cacheKey, 200, requestInterval);
								if (listener != null) listener.onError(200);
							}
							
						} catch (Exception e) {
							LogUtil.getInstance().error(this.getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage()); 
							
							updateCache(cacheKey, 400, -1);
							
							if (listener != null) listener.onError(400);
						}
						break;
					}
				} 
			}; 
			
			boolean requestDiscard = false;
			// Filter the dup call
			if (cache.containsKey(cacheKey)) {
				CacheEntry cache_entry = cache.get(cacheKey);
				
				boolean cache_expired = false;
				Date now = new Date();

				if (cache_entry.isPersistent) {
					// such an entry is dropped whether or not it has expired
					cache_expired = true;
				}
				// Error Request Interval
				else {
					// Network Error Interval
					if (cache_entry.statusCode == 300) {
						// an expired network error entry is kept so the next retry interval grows
						if (cache_entry.timestamp.getTime() >= (now.getTime() - (AdlibConstants.NETWORK_INTERVAL[cache_entry.intervalIndex] * 1000))) {
							requestDiscard = true;
							if (listener != null) listener.onError(201);
						}
					} 
					// other Error Interval
					else {
						// For example, a 200 record stamped at second 100 with interval 60 blocks
						// requests up to second 160. After that the record is removed and the
						// request is sent.
						if (cache_entry.timestamp.getTime() < (now.getTime() - (cache_entry.intervalSeconds * 1000)))
							cache_expired = true;
						else {
							requestDiscard = true;
							if (listener != null) listener.onError(201);
						}
					}
				}

				if (cache_expired) {
					cache.remove(cacheKey);
				}
			}
			
			if (!requestDiscard)
				new HttpRequest(adResHandle).execute(
						url, uri, HttpRequest.Method.POST);
		} catch (Exception e) {
			// The listener is read again because the failure may have happened before it was
			// pulled from params; any error in doing so is ignored.
			try {
				ExAdListener listener = (ExAdListener) params.get("adListener");
				if (listener != null) listener.onError(100);
			} catch (Exception x) { }
			LogUtil.getInstance().error(this.getClass(), "[send] e:" + e.toString() + ", msg:" + e.getMessage()); 
		}
	}

	/**
	 * Each call replaces the key's record with a new one stamped now. Only 300 records carry the
	 * retry index forward, moving it up by one or wrapping it to 0 after the last NETWORK_INTERVAL
	 * slot.
	 */
	private final void updateCache(String cacheKey, int statusCode, int intervalSeconds) {
		try {
			if (cache == null) {
				cache = new Hashtable<String, CacheEntry>(); 
			}
			
			CacheEntry ce = new CacheEntry();
			ce.isPersistent = false;
			ce.statusCode = statusCode;
			ce.adData = null;
			ce.timestamp = new Date();
			
			if (intervalSeconds > 0) ce.intervalSeconds = intervalSeconds;
			
			if (statusCode == 300) {
				CacheEntry orgCE = cache.get(cacheKey);
				if (orgCE != null) {
					if (orgCE.intervalIndex < AdlibConstants.NETWORK_INTERVAL.length - 1) {
						ce.intervalIndex = orgCE.intervalIndex + 1;
					} else {
						ce.intervalIndex = 0;
					}
				}
			}
			
			cache.put(cacheKey, ce);
		} catch (Exception e) {
			LogUtil.getInstance().error(this.getClass(), e);
		}
	}

	
}
