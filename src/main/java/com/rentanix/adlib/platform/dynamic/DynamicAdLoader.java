/*
 * Requests one image ad from the dynamic ad endpoint and shows it either in a new AdlibDynamicView
 * or in a caller-supplied AdlibImageAdView. loadImageAd or requestAd get the media key and wait
 * for the configuration. sendRequest then builds the query, checks DynamicAdCache, and otherwise
 * posts an HTTP request whose response goes to a DynamicAdResponseHandler. Results come back
 * through the DynamicAdListener built in the constructor: onAdsLoaded fills the chosen view from
 * the "ad" object, and every error goes to notifyFailure. The loading flag is the shared guard:
 * loadImageAd sets it, and onAdsLoaded or notifyFailure clears it.
 */
package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibImageAdView$1;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.dynamicad.CacheEntry;
import com.rentanix.adlib.dynamicad.DynamicAdCache;
import com.rentanix.adlib.dynamicad.DynamicAdListener;
import com.rentanix.adlib.dynamicad.DynamicAdResponseHandler;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView$1;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView$2;
import com.rentanix.adlib.exad.ExAdListener;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class DynamicAdLoader {

	/**
	 * Inner request object with the same simple name; it holds the media key, the house flag and
	 * the listener that sendRequest reads.
	 */
	private com.rentanix.adlib.dynamicad.DynamicAdLoader adRequest;

	Context context;

	boolean houseAd;

	String adKey;

	private int retryCount = 0;

	/**
	 * Ad type codes; initAdList refills it with a single entry, and requestAd fails the load if it
	 * is still empty.
	 */
	private ArrayList<String> adList = new ArrayList<String>();

	/**
	 * While true, loadImageAd ignores new calls, so only one load started that way runs at a time.
	 */
	public boolean loading = false; 

	/**
	 * May be null. When set, it gets message 1 with the AdlibDynamicView on success or message -1
	 * on failure.
	 */
	public Handler handler = null;

	AdlibAdListener adListener = null;

	private AdlibManagerCore manager = null;

	/**
	 * Sizes in dp; they are sent as-is in the query and converted to pixels only for the dynamic
	 * view's layout.
	 */
	int width = 0;
	int height = 0;

	AdlibDynamicView dynamicView = null;

	/**
	 * Null selects the AdlibDynamicView path in onAdsLoaded; non-null makes that call fill this
	 * view instead.
	 */
	public AdlibImageAdView imageAdView = null;


	public DynamicAdLoader(Context context, AdlibManagerCore manager, int width, int height) {
		this.context = context;
		this.manager = manager;


		this.width = width;
		this.height = height;
		this.retryCount = 0;

		this.initAdList();


		adRequest = new com.rentanix.adlib.dynamicad.DynamicAdLoader(this.context);
		adRequest.adType = AdlibConstants.SDK_EXCHANGE_AD_MODE;
		// Nothing earlier in the constructor sets houseAd, so this copies its default false, and a
		// later change to the field does not reach adRequest.
		adRequest.houseAd = this.houseAd;
		// Every outcome of sendRequest arrives here, and any onError code ends in notifyFailure.
		adRequest.adListener = new DynamicAdListener() {

			@Override
			public final void onAdsLoaded(JSONObject data) {
				try {
					LogUtil.getInstance().debug(getClass(), "DI-onAdsLoaded:" + data.toString());

					// Cleared before the view is built, so a failure further down still leaves the
					// loader ready for the next loadImageAd.
					loading = false;
					String bgColor = null;

					try{//DynamicView 에서 사용 
						// bgcolor is optional; a missing "ad" object or key leaves null for
						// setBgColor.
						bgColor = data.getJSONObject("ad").getString("bgcolor");
					} catch(Exception e) {
						bgColor = null;
					}

					try {
						if( imageAdView == null){

							//DynamicView 로 동작 

							dynamicView = new AdlibDynamicView(context, adKey);

							PlatformManager platformManager = PlatformManager.getInstance();
							// Converts the dp sizes to pixels for the centered layout of the new
							// view.
							int pxWidth = platformManager.dpToPx(context, width);
							int pxHeight = platformManager.dpToPx(context, height);

							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxWidth, pxHeight);	
							params.gravity = Gravity.CENTER;
							dynamicView.setLayoutParams(params);

							dynamicView.setBackgroundColor(Color.TRANSPARENT);
							dynamicView.setBgColor(bgColor);

							// A missing img, imp or clk key fails the ad below.
							try {
								dynamicView.imageUrl = data.getJSONObject("ad").getString("img");
								dynamicView.impressionUrl = data.getJSONObject("ad").getString("imp");
								dynamicView.clickUrl = data.getJSONObject("ad").getString("clk");

								ImageView imageView = new ImageView(dynamicView.context);
								imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
								imageView.setVisibility(View.VISIBLE);
								dynamicView.imageView = imageView;

								if (dynamicView.imageView != null) {
									dynamicView.addView(dynamicView.imageView);
									PlatformManager.getInstance().loadImage(dynamicView.imageUrl, dynamicView.imageView, new AdlibDynamicView$1(dynamicView));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Rethrown to the catch below, which sends -1 to the handler and
								// calls onFailedToReceiveAd.
								throw e;
							}
							dynamicView.setOnClickListener(new AdlibDynamicView$2(dynamicView));


							// If the image is already marked loaded, the view is handed to the
							// handler now; otherwise the view keeps the handler for later use.
							if (dynamicView.loaded) {
								if (handler != null)
									handler.sendMessage(Message.obtain(handler, 1, dynamicView));
							} else {
								dynamicView.setHandler(handler);
							}
						} else { 

							//ImageView 로 동작 

							imageAdView.setBackgroundColor(Color.TRANSPARENT);
							imageAdView.setBgColor(bgColor);

							try {
								imageAdView.imageUrl = data.getJSONObject("ad").getString("img");
								imageAdView.impressionUrl = data.getJSONObject("ad").getString("imp");
								imageAdView.clickUrl = data.getJSONObject("ad").getString("clk");

								ImageView imageView = new ImageView(imageAdView.context);
								imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								imageView.setVisibility(View.VISIBLE);
								// Drops the previous ImageView so that repeated loads into the
								// same adView do not stack images.
								imageAdView.removeView(imageAdView.imageView);
								imageAdView.imageView = imageView;

								if (imageAdView.imageView != null) {
									imageAdView.addView(imageAdView.imageView);
									PlatformManager.getInstance().loadImage(imageAdView.imageUrl, imageAdView.imageView, new AdlibImageAdView$1(imageAdView));
								}
							} catch (JSONException e) {
								// Unlike the dynamic path, a missing field is only printed; the
								// loaded check below still decides the result.
								e.printStackTrace();
							}


							if (imageAdView.loaded) {
								if (adListener != null)
									adListener.onReceiveAd();
							} else {
								// give the image a moment to finish loading before reporting
								final Handler h = new Handler();
								// The Handler uses the calling thread's looper. After 500 ms, the
								// loaded flag decides between onReceiveAd and onFailedToReceiveAd,
								// and this path sends nothing to the handler.
								h.postDelayed(new Runnable(){
									@Override
									public void run(){
										if(!imageAdView.loaded){
											LogUtil.getInstance().info(getClass(), "Imageview loading time is delayed.");
											if(adListener != null)
												adListener.onFailedToReceiveAd();
										}else{
											if(adListener != null)
												adListener.onReceiveAd();
										}
									}
								}, 500);
							}
						}


					} catch (Exception ex) {
						// Sends -1 with no object, unlike notifyFailure's "ADLIBr"; loading was
						// already cleared above.
						LogUtil.getInstance().logException(DynamicAdLoader.this.getClass(), ex);

						if (handler != null)
							handler.sendMessage(Message.obtain(handler, -1));

						if(adListener != null)
							adListener.onFailedToReceiveAd();
					}
				} catch (Exception ex) {
					// Covers failures before the view is built, such as a null data object at the
					// first log call.
					LogUtil.getInstance().logException(getClass(), ex);
					notifyFailure();
				}
			}

			@Override
			public final void onError(int errorCode) {
				LogUtil.getInstance().debug(getClass(), "DI-onError:" + errorCode);

				notifyFailure();
			}

		};

	}

	/**
	 * Rebuilds the list with one entry, "21", and logs its size and each entry.
	 */
	private void initAdList() {
		adList.clear();
		adList.add("21");

		LogUtil.getInstance().info(this.getClass(), "InterstitialRequest adlibAdList:" + adList.size());
		for (int i = 0; i < adList.size(); i++) {
			LogUtil.getInstance().info(this.getClass(), "InterstitialRequest adlibAdList[" + i + "]:" + adList.get(i));
		}
	}

	/**
	 * Records the target view and listener, then starts a request; a call made while loading is
	 * true is dropped without any callback.
	 */
	public final void loadImageAd(AdlibImageAdView adView, AdlibAdListener listener) {
		if (!loading) {
			loading = true;
			this.imageAdView = adView;
			adListener = listener;
			requestAd();
		}
	}

	/**
	 * Unlike loadImageAd, this neither checks nor sets loading.
	 */
	public final void requestAd() {

		if (this.manager != null) {
			// Overwrites adKey on each request; with a null manager the previous key, possibly
			// null, is kept.
			this.adKey = this.manager.getAdlibKey();
		}

		// A null key or context fails at once, before any delay or network call.
		if (this.adKey == null || this.context == null) {
			notifyFailure();
			return;
		}

		adRequest.mediaKey = this.adKey;

		if ((adList == null) || (adList.size() == 0)) {
			initAdList();
		}

		if ((adList == null) || (adList.size() == 0)) {
			notifyFailure();
			return;
		}

		LogUtil.getInstance().info(this.getClass(), "------------query (Dynamic View) -----------");


		// retryCount is reset on every request.
		retryCount = 0;


		// wait briefly for the configuration when it is not ready yet
		if (PlatformManager.getInstance().isInitializedConfig(context, adKey)) {
			sendRequest();        	
		} else {
			// Single retry after 500 ms on the calling thread's looper. If the configuration is
			// still not ready, sendRequest reports onError(0), which ends in notifyFailure.
			final Handler h = new Handler();
			h.postDelayed(new Runnable(){
				public void run(){
					sendRequest();
				}
			}, 500);
		}
		
	}

	/**
	 * Builds the ad query from adRequest and the stored size, answers from the cache when an entry
	 * applies, and otherwise posts the request. Errors are reported through adRequest's listener.
	 */
	public final void sendRequest() {
		try {
			com.rentanix.adlib.dynamicad.DynamicAdLoader request = this.adRequest;
			int width = this.width;
			int height = this.height;

			if (request.adListener == null) {
				Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			} else {
				try {
					String url = PlatformManager.getInstance().settings.getDynamicAdUrl();
					// A null or empty endpoint reports onError(0).
					if (url != null && !url.equals("")) {
						JSONObject params = new JSONObject();
						// The params object carries the listener itself, so it can travel with the
						// other values to DynamicAdResponseHandler.
						params.put("adListener", request.adListener);
						params.put("url", url);
						params.put("mediaKey", request.mediaKey);
						params.put("type", 1);
						params.put("prod", 2);
						params.put("width", width);
						params.put("height", height);
						params.put("isHouseAd", request.houseAd);
						params.put("dsp", "1");

						LogUtil.getInstance().info(request.getClass(),
								"isInitializedConfig() : " + PlatformManager.getInstance().isInitializedConfig(request.context, request.mediaKey));

						// Checked again here because the delayed path in requestAd runs this even
						// when the configuration is still not ready.
						if (PlatformManager.getInstance().isInitializedConfig(request.context, request.mediaKey)
								&& PlatformManager.getInstance().config != null) {
							DynamicAdCache cache = DynamicAdCache.getInstance();
							try {
								DynamicAdListener listener = (DynamicAdListener) params.get("adListener");
								String requestUrl = params.getString("url");
								String mediaKey = params.getString("mediaKey");
								int type = params.getInt("type");
								int prod = params.getInt("prod");
								int adWidth = params.getInt("width");
								int adHeight = params.getInt("height");

								if (requestUrl != null && mediaKey != null && listener != null) {
									Uri.Builder builder = PlatformManager.getInstance().getAdUriBuilder(cache.context);
									builder.appendQueryParameter("key", mediaKey);
									builder.appendQueryParameter("type", String.valueOf(type));
									builder.appendQueryParameter("prod", String.valueOf(prod));
									builder.appendQueryParameter("width", String.valueOf(adWidth));
									builder.appendQueryParameter("height", String.valueOf(adHeight));
									builder.appendQueryParameter("dsp", params.getString("dsp"));
									// house=Y is added only when the house flag is true; otherwise
									// the parameter is left out.
									if (!params.isNull("isHouseAd") && params.getBoolean("isHouseAd")) {
										builder.appendQueryParameter("house", "Y");
									}

									// fullUrl only feeds the cache key and is not what gets sent.
									// The POST goes to requestUrl with the same builder.
									String fullUrl = requestUrl + "?" + builder.build().getEncodedQuery();
									LogUtil.getInstance().info(cache.getClass(), "send() url >> " + requestUrl);

									// Keyed on the full query, so a different key, size or house
									// flag gets its own cache entry.
									String cacheKey = PlatformManager.getInstance().getCacheKey(fullUrl);
									DynamicAdResponseHandler callback = new DynamicAdResponseHandler(cache, params, cacheKey);

									// a recent cached result may answer the request without a network call
									boolean answered = false;
									// Cache times are in seconds and multiplied by 1000 to compare
									// with milliseconds. An isPersistent entry is always dropped and the
									// request is sent. A code 300 entry answers with onError(300)
									// while it is within NETWORK_INTERVAL[intervalIndex] seconds;
									// an older one stays and the request is sent. Any other code
									// answers with onError while it is newer than intervalSeconds,
									// for example 60 s = 60000 ms. Once it is older it is removed.
									if (cache.entries.containsKey(cacheKey)) {
										CacheEntry entry = cache.entries.get(cacheKey);
										Date now = new Date();
										if (entry.isPersistent) {
											if (entry.timestamp.getTime() < now.getTime() - entry.intervalSeconds * 1000) {
												cache.entries.remove(cacheKey);
												answered = false;
											} else {
												cache.entries.remove(cacheKey);
												answered = false;
											}
										} else if (entry.statusCode == 300) {
											if (entry.timestamp.getTime() >= now.getTime() - AdlibConstants.NETWORK_INTERVAL[entry.intervalIndex] * 1000) {
												answered = true;
												if (listener != null) {
													listener.onError(entry.statusCode);
													answered = true;
												}
											}
										} else if (entry.timestamp.getTime() < now.getTime() - entry.intervalSeconds * 1000) {
											cache.entries.remove(cacheKey);
											answered = false;
										} else {
											answered = true;
											if (listener != null) {
												listener.onError(entry.statusCode);
											}
										}
									}

									if (!answered) {
										// Only reached when no cached entry answered; the response
										// is handled by callback.
										new HttpRequest(callback).execute(requestUrl, builder, HttpRequest.Method.POST);
									}
								}
							} catch (Exception e) {
								try {
									// Reports code 100 when the stored listener can be read as an
									// ExAdListener; any failure in that step is ignored before the
									// error is logged.
									ExAdListener exListener = (ExAdListener) params.get("adListener");
									if (exListener != null) {
										exListener.onError(100);
									}
								} catch (Exception e1) {}
								LogUtil.getInstance().error(cache.getClass(), "[send] e:" + e.toString() + ", msg:" + e.getMessage());
							}
						} else {
							// The configuration is not initialized or config is null, so the
							// request is not sent.
							request.adListener.onError(0);
						}
					} else {
						request.adListener.onError(0);
					}
				} catch (Exception e) {
					// Any failure while building params or reading settings reports code 100 and
					// logs it.
					request.adListener.onError(100);
					LogUtil.getInstance().logException(request.getClass(), e);
				}
			}

		} catch (Exception ex) {
			LogUtil.getInstance().logException(getClass(), ex);
			// Reached only for failures outside the inner handlers, such as a throwing onError
			// call.
			notifyFailure();
		}
	}



	/**
	 * Clears loading so the next loadImageAd proceeds. It sends -1 with "ADLIBr" as its object
	 * when a handler is set, then calls onFailedToReceiveAd if a listener is set.
	 */
	public final void notifyFailure() {
		this.loading = false;

		if (this.handler != null)
			this.handler.sendMessage(Message.obtain(this.handler, -1, "ADLIBr"));

		if(adListener != null)
			adListener.onFailedToReceiveAd();
	}
}
