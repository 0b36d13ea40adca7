// Stand-in for the Adlib ad SDK's dynamic ad listener: what the dynamic ad loader hears of its request.
package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

public interface DynamicAdListener {
	/** Called with the reply's data when it carries exactly one ad whose image is being loaded. */
	void onAdsLoaded(JSONObject data);

	/** Called with the error codes of ExAdListener. */
	void onError(int errorCode);
}
