// Stand-in for the ad network SDK's page client: the finished page is ready, a load error is an error,
// and a link the page opens is a click when the user has touched the ad, else the page's own new URL.
package com.bravotra.sdk.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BravoTraWebViewClient extends WebViewClient {
    public interface ClientListener {
        void onClick(String url);

        void onReady();

        void onError(Exception e);

        void onPageUrl(WebView view, String url);
    }

    private final BravoTraWebView webView;
    private final ClientListener listener;

    public BravoTraWebViewClient(BravoTraWebView webView, ClientListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (webView.userInteracted) listener.onClick(url);
        else listener.onPageUrl(view, url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onReady();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        listener.onError(new Exception(description));
    }
}
