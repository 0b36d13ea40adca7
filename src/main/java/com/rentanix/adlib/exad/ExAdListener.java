package com.rentanix.adlib.exad;

public interface ExAdListener {
	/**
	 * Called once when a response carries exactly one ad; clickUrl and color may be null.
	 */
	void onAdLoaded(String creative, String clickUrl, String color);
	
	/*
	 * error code
	 * 100 : Client Error
	 * 200 : Server Error
	 * 300 : Network Error
	 * 400 : Data Parsing Error
	 * 201 : Interval Error
	 */
	void onError(int errorCode);
}
