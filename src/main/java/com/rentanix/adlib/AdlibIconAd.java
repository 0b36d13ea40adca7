package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import app.dravibex.DravibexAd;
import app.dravibex.sdk.DravibexAdListener;
import app.dravibex.sdk.types.Align;
import app.dravibex.sdk.types.AdType;
import app.dravibex.sdk.types.DravibexEvent;
import app.dravibex.sdk.types.DravibexStatus;

public class AdlibIconAd extends DravibexAd implements DravibexAdListener {
	private DravibexAdListener adListener3;	
	private String placementId;
	private boolean reloadPending = false;
	private Align align = Align.LEFT;
	
	public AdlibIconAd(Context context, String dravibexId) {
		super(context);		
		placementId = dravibexId;
	}	
	
	public AdlibIconAd(Context context, String dravibexId, FrameLayout main) {
		super(context, main);
		placementId = dravibexId;
	}
	
	public void setAlign(Align align){
		this.align = align; 
	}

	@Override
	public void setAdListener(DravibexAdListener listener) {
		adListener3 = listener;
	}
	
	public void loadAd() {
		adListener = this;
		
		this.position = align.name();
		
		this.loadAd(placementId, AdType.ICON);
	}
	
	public void resumeAd() {		
		super.onResume();
		if(reloadPending) {
			if(adlibKey != null && !adlibKey.equals("") && adType != null){
				loadAd();
			}
			reloadPending = false;
		}
	}
	
	public void pauseAd() {
		super.onPause();
		reloadPending = true;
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
		if (adListener3 != null)
			adListener3.onReceiveAd();
	}

	@Override
	public void onFailedToReceiveAd(AdError arg0) {
		if (adListener3 != null)
			adListener3.onFailedToReceiveAd(arg0);
		reset();
	}

	@Override
	public void onReceivedInteraction(String arg0) {
		if (adListener3 != null)
			adListener3.onReceivedInteraction(arg0);
	}

	@Override
	public void onChangeStatus(DravibexStatus arg0) {
		if (adListener3 != null)
			adListener3.onChangeStatus(arg0);
	}

	@Override
	public void onReceiveEvent(DravibexEvent arg0) {
		if (adListener3 != null)
			adListener3.onReceiveEvent(arg0);
	}
}
