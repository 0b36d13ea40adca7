/*
 * Logs page console output and calls a ProgressListener whenever load progress reaches 100, which
 * BravoTraWebView treats as a ready signal.
 */
package com.bravotra.sdk.webview;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewChromeClient extends WebChromeClient {

    ProgressListener listener;
    public interface ProgressListener{
        void onLoadComplete();
    }

    public WebViewChromeClient(ProgressListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("BravoTraConsole", "CONSOLE>>> " + consoleMessage.message() + ", " + consoleMessage.lineNumber());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress can reach 100 more than once, so the listener may be called repeatedly; it is
        // used without a null check and must be set.
        if(newProgress == 100){
            Log.d("BravoTraWebView", "Loading done at 100");
            listener.onLoadComplete();
        }
        super.onProgressChanged(view, newProgress);
    }
}
