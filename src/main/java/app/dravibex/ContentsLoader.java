package app.dravibex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.util.d;

import org.json.JSONObject;

/**
 * Asks the ad server for the contents of the ad's key and type; the response goes to parseResponse,
 * and on its "0" the ad is reported received and the engine loaded.
 */
final class ContentsLoader {
	final Context context;
	final DravibexAd ad;
	final AdEngineCallback callback;

	boolean loadFlag = false;
	boolean started = false;
	TriDTypes.AdType adType = null;

	ContentsLoader(Context context, DravibexAd ad, AdEngineCallback callback) {
		this.context = context;
		this.ad = ad;
		this.callback = callback;
	}

	void request(boolean reuse) {
		// adType must be set before request, or name() throws. The key is URL-encoded.
		String url = AdlibConfig.getInstance().serverUrl + "/contents?key=" + Uri.encode(ad.adlibKey) + "&type=" + adType.name();
		new d(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				started = false;
				// Every reply other than 2, a failed one included, is reported as NETWORK_ERROR.
				if (msg.what != 2) {
					ad.notifyFailed(AdError.NETWORK_ERROR);
					return;
				}
				Object response = null;
				try {
					response = new JSONObject((String) msg.obj);
				} catch (Exception e) {
				}
				// Any result other than "0" ends here, with no callback to the ad.
				if (callback.parseResponse(response).equals("0")) {
					// Receipt is posted, so loadDravibex runs first and the ad is reported
					// received afterwards.
					new Handler(Looper.getMainLooper()).post(new AdReadyRunnable(ad));
					callback.loadDravibex();
				}
			}
		}).a(url, null, d.a_2.GET);
	}
}
