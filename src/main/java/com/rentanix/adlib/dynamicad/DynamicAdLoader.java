/*
 * Holds the settings for a dynamic ad request and, when given a non-null Context, shares that
 * Context with the DynamicAdCache singleton so response handling can load images with it.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.util.Log;

public final class DynamicAdLoader {

	public Context context = null;
	public String mediaKey = null;
	public DynamicAdListener adListener = null;
	public int adType = 0;
	public boolean houseAd = false;

	public DynamicAdLoader(Context context) {
		if (context == null) {
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}

		this.context = context;
		this.mediaKey = null;
		DynamicAdCache.getInstance().context = context;
	}
	
	
}
