/*
 * Marks the ad received, notifies its listener, then tries auto-starting the engine view.
 */
package app.dravibex;

final class AdReadyRunnable implements Runnable {
	
	AdReadyRunnable(DravibexAd ad) {
		this.ad = ad;
	}

	public final void run() {
		ad.adReceived = true;
		if(ad.adListener != null) {
			ad.adListener.onReceiveAd();
		}
		ad.autoStartEngine();
	}

	final DravibexAd ad;
}
