// Stand-in for the app's ad manager (an ad service): a plain banner in the given layout and a plain
// interstitial dialog, which report shown, clicked and dismissed to the listeners.
package app.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdManager {
    public enum AdNetwork { STAND_IN }

    public interface AdEventListener {
        void onInterstitialShown2();

        void onInterstitialDismissed2();

        void onInterstitialClicked2();
    }

    private final Activity activity;
    private final LinearLayout layout;
    private AdListener2 statsListener;
    private AdEventListener adListener;
    private TextView banner;
    private Dialog interstitial;

    public AdManager(Activity activity, LinearLayout layout, String config, boolean enabled) {
        this.activity = activity;
        this.layout = layout;
    }

    public void setStatsListener(AdListener2 listener) {
        statsListener = listener;
    }

    public void setAdListener(AdEventListener listener) {
        adListener = listener;
    }

    public void loadConfig(int id) {
        statsListener.onRequest(AdNetwork.STAND_IN, id);
        banner = plainAd("AD", 120);
        layout.addView(banner);
        statsListener.onLoaded(AdNetwork.STAND_IN, id, false);
        statsListener.onShown(AdNetwork.STAND_IN, id);
    }

    public void loadInterstitial() {
        statsListener.onRequest(AdNetwork.STAND_IN, 1);
        interstitial = new Dialog(activity);
        TextView ad = plainAd("INTERSTITIAL AD", 400);
        ad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                statsListener.onClick(AdNetwork.STAND_IN, 1);
                adListener.onInterstitialClicked2();
                interstitial.dismiss();
            }
        });
        interstitial.setContentView(ad);
        interstitial.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                adListener.onInterstitialDismissed2();
            }
        });
        interstitial.show();
        statsListener.onShown(AdNetwork.STAND_IN, 1);
        adListener.onInterstitialShown2();
    }

    private TextView plainAd(String text, int height) {
        TextView ad = new TextView(activity);
        ad.setText(text);
        ad.setGravity(Gravity.CENTER);
        ad.setMinHeight(height);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xC8));
        return ad;
    }

    public void resume2() {
    }

    public void pause2() {
    }

    public void destroyAd2() {
        if (banner != null) {
            layout.removeView(banner);
        }
    }
}
