package ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Owns the banner: starts the ad SDK once per process, loads the banner into its layout and
 * passes the host's lifecycle on to it.
 */
public class AdsManager {
    private final AdView adView;

    public static void initialize(Context context, int appIdResId) {
        MobileAds.initialize(context, context.getString(appIdResId));
    }

    public AdsManager(AdView adView) {
        this.adView = adView;
    }

    /**
     * Puts the banner into parent unless it is already there, then requests an ad.
     */
    public void attachTo(ViewGroup parent) {
        if (adView.getParent() != parent) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            parent.addView(adView);
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void setVisible(boolean visible) {
        adView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }

    public void destroy() {
        adView.destroy();
    }

    public View getAdView() {
        return adView;
    }
}
