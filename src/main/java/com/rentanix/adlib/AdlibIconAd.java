/*
 * Wraps DravibexAd as an icon placement aligned to one side of the screen, and forwards ad
 * callbacks to the caller's listener in the same way as the interstitial wrapper. Pausing marks a
 * reload as pending and either closes the ad after a click or resets it. The next resumeAd reloads
 * the ad once, provided an ad key and type are set.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import app.dravibex.DravibexAd;
import app.dravibex.AdListener;
import app.dravibex.TriDTypes;

public class AdlibIconAd extends DravibexAd implements AdListener {
	private AdListener clientListener;	
	private String placementId;
	private boolean reloadPending = false;
	/**
	 * Read only in loadAd, so a change made through setAlign takes effect from the next load.
	 */
	private TriDTypes.Side align = TriDTypes.Side.LEFT;
	
	public AdlibIconAd(Context context, String dravibexId) {
		super(context);		
		placementId = dravibexId;
	}	
	
	public AdlibIconAd(Context context, String dravibexId, FrameLayout main) {
		super(context, main);
		placementId = dravibexId;
	}
	
	public void setAlign(TriDTypes.Side align){
		this.align = align; 
	}

	@Override
	public void setAdListener(AdListener listener) {
		clientListener = listener;
	}
	
	public void loadAd() {
		adListener = this;
		
		// The enum name becomes the position string; for example, Side.LEFT gives "LEFT".
		this.position = align.name();
		
		this.loadAd(placementId, TriDTypes.AdType.ICON);
	}
	
	public void resumeAd() {		
		super.onResume();
		if(reloadPending) {
			if(adlibKey != null && !adlibKey.equals("") && adType != null){
				loadAd();
			}
			// Cleared even when no reload happened, so one pause allows at most one reload.
			reloadPending = false;
		}
	}
	
	public void pauseAd() {
		super.onPause();
		reloadPending = true;
		// A clicked icon is closed outright; otherwise it is only reset, ready for the reload on
		// resume.
		if(clicked){
			destroyAd();
		}else{
			reset();
		}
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
