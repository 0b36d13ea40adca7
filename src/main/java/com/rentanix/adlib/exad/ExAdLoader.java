/*
 * Builds the parameter JSON for one external ad request from the loader's public fields and hands
 * it to the ExAdRequestManager singleton. That manager makes the HTTP call and reports back
 * through the same listener. The listener must be set before requestAd is called.
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public final class ExAdLoader {

	public Context context = null;
	public String mediaKey = null;
	public ExAdListener listener = null;
	public int adType = 0;
	public boolean houseAd = false;
	
	public ExAdLoader(Context context) {
		if (context == null) {
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}

		this.context = context;
		this.mediaKey = null;
		ExAdRequestManager.getInstance().context = context;
	}
	
	public final void requestAd(int prod) {
		if (listener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}

		try {
			String url = null;
			// Types 0 and 2 use the regular ad URL and type 1 the house ad URL. Any other type
			// leaves url null and ends in onError(0).
			switch (adType) {
			case 0:
			case 2:
				url = PlatformManager.getInstance().adConfig.getAdUrl();
				break;
			case 1:
				url = PlatformManager.getInstance().adConfig.getHouseAdUrl();
				break;
			}

			if (url == null || url.equals("")) {
				listener.onError(0);
				return;
			}

			JSONObject params = new JSONObject();
			params.put("adListener", listener);
			params.put("url", url);
			params.put("mediaKey", mediaKey);
			params.put("type", 1);
			params.put("prod", prod);
			params.put("isHouseAd", this.houseAd);
			
			if (adType == 2) {
				params.put("dsp", "1");
			}

			LogUtil.getInstance().debug(this.getClass(),
					"isInitializedConfig() : " + PlatformManager.getInstance().isInitialized(this.context, this.mediaKey));
			// The request goes out only when the platform reports itself initialized for this
			// context and media key and also holds an ad session; otherwise the listener gets 0.
			if (PlatformManager.getInstance().isInitialized(this.context, this.mediaKey) && PlatformManager.getInstance().adSession != null)
				ExAdRequestManager.getInstance().send(params);
			else
				listener.onError(0);
		} catch (Exception e) {
			listener.onError(100);
			LogUtil.getInstance().error(this.getClass(), e); 
		}
	}
	
}
