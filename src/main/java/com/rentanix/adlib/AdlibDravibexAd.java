/*
 * Wraps DravibexAd as an interstitial placement. loadAd makes this object the inherited
 * adListener, while the caller's listener is kept separately in clientListener. Every ad callback
 * therefore passes through here and is forwarded when a client listener is set, and failures also
 * reset the ad. The lifecycle methods map directly onto onResume, onPause and close.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import app.dravibex.DravibexAd;
import app.dravibex.AdListener;
import app.dravibex.TriDTypes;

public class AdlibDravibexAd extends DravibexAd implements AdListener {
	private AdListener clientListener;

	private String placementId;
	
	public AdlibDravibexAd(Context context, String dravibexId, FrameLayout main) {
		super(context, main);
		placementId = dravibexId;	
	}

	/**
	 * Overridden so the caller's listener is stored here instead of replacing this object as
	 * adListener.
	 */
	@Override
	public void setAdListener(AdListener listener) {
		clientListener = listener;
	}
	
	public void loadAd() {
		adListener = this;
		 
		this.setDravibexMenuState(TriDTypes.DravibexMenuState.CLOSE_EXCEPT);
		this.loadAd(placementId, TriDTypes.AdType.INTERSTITIAL_OLD);
	}
	
	public void resumeAd() {		
		super.onResume();
	}
	
	public void pauseAd() {
		super.onPause();
	}
	
	public void destroyAd() {
		super.close();
	}
	
	@Override
	public void onReceiveAd() {
		if (clientListener != null)
			clientListener.onReceiveAd();
	}

	@Override
	public void onFailedToReceiveAd(AdError arg0) {
		if (clientListener != null)
			clientListener.onFailedToReceiveAd(arg0);
		// reset runs after the failure is forwarded, whether or not a client listener is set.
		reset();
	}

	@Override
	public void onReceivedInteraction(String arg0) {
		if (clientListener != null)
			clientListener.onReceivedInteraction(arg0);
	}

	@Override
	public void onChangeStatus(TriDTypes.PlayState arg0) {
		if (clientListener != null)
			clientListener.onChangeStatus(arg0);
	}

	@Override
	public void onReceiveEvent(TriDTypes.ContentsEvent arg0) {
		if (clientListener != null)
			clientListener.onReceiveEvent(arg0);
	}
}
