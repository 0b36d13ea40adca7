package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import app.dravibex.DravibexAd;
import app.dravibex.sdk.DravibexAdListener;
import app.dravibex.sdk.types.AdType;
import app.dravibex.sdk.types.DravibexEvent;
import app.dravibex.sdk.types.DravibexStatus;
import app.dravibex.sdk.types.MenuState;

public class AdlibDravibexAd extends DravibexAd implements DravibexAdListener {
	private DravibexAdListener adListener2;

	private String placementId;
	
	public AdlibDravibexAd(Context context, String dravibexId, FrameLayout main) {
		super(context, main);
		placementId = dravibexId;	
	}

	@Override
	public void setAdListener(DravibexAdListener listener) {
		adListener2 = listener;
	}
	
	public void loadAd() {
		adListener = this;
		 
		this.setDravibexMenuState(MenuState.CLOSE_EXCEPT);
		this.loadAd(placementId, AdType.INTERSTITIAL_OLD);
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
		if (adListener2 != null)
			adListener2.onReceiveAd();
	}

	@Override
	public void onFailedToReceiveAd(AdError arg0) {
		if (adListener2 != null)
			adListener2.onFailedToReceiveAd(arg0);
		reset();
	}

	@Override
	public void onReceivedInteraction(String arg0) {
		if (adListener2 != null)
			adListener2.onReceivedInteraction(arg0);
	}

	@Override
	public void onChangeStatus(DravibexStatus arg0) {
		if (adListener2 != null)
			adListener2.onChangeStatus(arg0);
	}

	@Override
	public void onReceiveEvent(DravibexEvent arg0) {
		if (adListener2 != null)
			adListener2.onReceiveEvent(arg0);
	}
}
