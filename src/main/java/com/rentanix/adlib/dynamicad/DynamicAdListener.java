package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

public interface DynamicAdListener {
	/** Called with the reply's data when it carries exactly one ad whose image is being loaded. */
	void onAdsLoaded(JSONObject data);

	/** Called with the error codes of ExAdListener. */
	void onError(int errorCode);
}
