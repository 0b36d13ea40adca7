/*
 * Turns the HTTP result of one dynamic ad request into listener callbacks and cache records.
 * Message what 1 is a network failure, and what 2 carries the response text. The listener travels
 * inside the params JSON under "adListener". Network and parse failures are stamped into the
 * shared DynamicAdCache under the request's cache key.
 */
package com.rentanix.adlib.dynamicad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class DynamicAdResponseHandler extends Handler {
	
	private final JSONObject params;
	private final String cacheKey;
	final DynamicAdCache dac;
	
	public DynamicAdResponseHandler(DynamicAdCache dac, JSONObject params, String cacheKey) {
		this.dac = dac;
		this.params = params;
		this.cacheKey = cacheKey;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		DynamicAdListener listener = null;
		
		try {
			listener = (DynamicAdListener) params.get("adListener");
		} catch (JSONException e) {
		}
		
		switch(msg.what) {
		case 1: // ERROR 
			LogUtil.getInstance().debug(DynamicAdResponseHandler.this.getClass(), "HTTP Connection : Error - " + ((msg.obj != null) ? msg.obj.toString() : ""));
			
			dac.updateCache(cacheKey, 300);
			
			if (listener != null) listener.onError(300);
			break;
		case 2: // SUCCESS
			LogUtil.getInstance().debug(DynamicAdResponseHandler.this.getClass(), "HTTP Connection : Success");
			
			String responseStr = (String)msg.obj;
			
			try {
				JSONObject result = new JSONObject(responseStr);
				
				boolean isError = true;
				if (result.getString("result").equals("0")) {
					JSONObject data = result.getJSONObject("data");
					
					// The value is discarded, but a missing or non-integer interval throws here
					// and sends the response down the 400 path.
					data.getInt("interval");
					if (!data.isNull("count") && data.getInt("count") == 1) {
						// Any failure in here is swallowed and leaves isError set, so it is
						// reported as 200 with no cache record; this includes a missing ad or img,
						// or an exception from the listener.
						try {
							String img = data.getJSONObject("ad").getString("img");
							
							PlatformManager.getInstance().loadImage(img, null, dac.context);
							
							if (listener != null) listener.onAdsLoaded(data);
							isError = false;
						} catch (Exception e) {}
					}
				}
				
				if (isError) {
					if (listener != null) listener.onError(200);
				}
			} catch (Exception e) {
				LogUtil.getInstance().error(DynamicAdResponseHandler.this.getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
				
				dac.updateCache(cacheKey, 400);
				
				if (listener != null) listener.onError(400);
			}
			break;
		}
	}
	
}
