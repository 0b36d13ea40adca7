/*
 * Exposes JavaScript-callable methods that forward creative loading and progress requests to a
 * VideoBannerView. It posts them to the thread that called attachBanner, which must run first.
 */
package com.bravotra.sdk.video;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class VideoBridge {

	VideoBannerView banner;
	Handler handler;


	public void attachBanner(VideoBannerView banner){
		handler=new Handler();
		this.banner=banner;
	}

	@JavascriptInterface
	public void playCreative(final String config){
		handler.post(new Runnable() {
			@Override
			public void run() {
				banner.loadCreative(config);
			}
		});
	}

	@JavascriptInterface
	public void videoProgressRequest(){
		// Progress requests made before a banner is attached are ignored.
		if(banner!=null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					try
					{
						banner.reportProgress();
					}catch(Exception e)
					{
						Log.e("hyper console", e.getMessage(), e);
					}catch (Throwable t1) {

						Log.d("BravoTraBanner", "unexpected err " ,t1);
					}

				}
			});

		}
	}

}
