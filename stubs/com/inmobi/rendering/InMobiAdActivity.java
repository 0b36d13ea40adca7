// Stand-in for the InMobi SDK's fullscreen ad activity: its in-app browser (a WebView that opens
// IN_APP_BROWSER_URL), the fullscreen view it is handed, and the ad containers it shows.
package com.inmobi.rendering;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inmobi.ads.NativeV2AdContainer;

public class InMobiAdActivity extends Activity {
    private static final int TYPE_IN_APP_BROWSER = 100;
    private static View renderingTarget;
    private boolean closing;

    public static void setRenderingTarget(View target) {
        renderingTarget = target;
    }

    public static void removeAdContainer(NativeV2AdContainer container) {
        if (renderingTarget != null && renderingTarget == container.getView()) {
            renderingTarget = null;
        }
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("com.inmobi.rendering.InMobiAdActivity.EXTRA_AD_ACTIVITY_TYPE", 0) == TYPE_IN_APP_BROWSER) {
            WebView browser = new WebView(this);
            browser.setWebViewClient(new WebViewClient());
            browser.loadUrl(getIntent().getStringExtra("com.inmobi.rendering.InMobiAdActivity.IN_APP_BROWSER_URL"));
            setContentView(browser);
        }
    }
}
