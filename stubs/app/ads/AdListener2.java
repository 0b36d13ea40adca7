// Stand-in for the app's ad manager (an ad service): the statistics listener of AdManager.
package app.ads;

public abstract class AdListener2 {
    public static String statusFor(int id) {
        return id == 0 ? "banner" : "interstitial";
    }

    public abstract void onRequest(AdManager.AdNetwork network, int id);

    public abstract void onLoaded(AdManager.AdNetwork network, int id, boolean cached);

    public abstract void onShown(AdManager.AdNetwork network, int id);

    public abstract void onClick(AdManager.AdNetwork network, int id);
}
