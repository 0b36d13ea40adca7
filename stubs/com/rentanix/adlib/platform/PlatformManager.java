// Stand-in for the Adlib ad SDK's platform manager: the state that the SDK's start leaves (the ad
// server's URLs, the media key, the configuration and the session), the request's default query, the
// cache key, image loading and the screen's density.
package com.rentanix.adlib.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Hashtable;

import org.json.JSONObject;

public class PlatformManager {
    public static class AdConfig {
        public String adUrl;
        public String houseAdUrl;

        public String getAdUrl() {
            return adUrl;
        }

        public String getHouseAdUrl() {
            return houseAdUrl;
        }
    }

    public static class Settings {
        public String dynamicAdUrl;

        public String getDynamicAdUrl() {
            return dynamicAdUrl;
        }
    }

    private static PlatformManager instance;

    public final AdConfig adConfig = new AdConfig();
    public final Settings settings = new Settings();
    /** The media key that the platform was started with. */
    public String mediaKey;
    /** The platform's configuration, once fetched. */
    public JSONObject config;
    /** The ad session, once opened. */
    public String adSession;
    private final Hashtable<String, Bitmap> images = new Hashtable<String, Bitmap>();

    public static synchronized PlatformManager getInstance() {
        if (instance == null) {
            instance = new PlatformManager();
        }
        return instance;
    }

    public boolean isInitialized(Context context, String key) {
        return key != null && key.equals(mediaKey);
    }

    public boolean isInitializedConfig(Context context, String key) {
        return isInitialized(context, key) && config != null;
    }

    /** The query that every ad request carries. */
    public Uri.Builder getAdUriBuilder(Context context) {
        return new Uri.Builder().appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("os", String.valueOf(Build.VERSION.SDK_INT));
    }

    public String getCacheKey(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            return url;
        }
    }

    /** Fetches the image ahead of its showing. */
    public void loadImage(String url, ImageView view, Context context) {
        loadImage(url, view, (Handler) null);
    }

    /** Fetches the image in the background, shows it in the view and then tells the handler. */
    public void loadImage(final String url, final ImageView view, final Handler loaded) {
        new Thread() {
            public void run() {
                Bitmap bitmap = images.get(url);
                if (bitmap == null) {
                    try {
                        InputStream in = new URL(url).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        return;
                    }
                    if (bitmap == null) {
                        return;
                    }
                    images.put(url, bitmap);
                }
                final Bitmap image = bitmap;
                if (view != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            view.setImageBitmap(image);
                            if (loaded != null) {
                                loaded.sendEmptyMessage(0);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    public int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
