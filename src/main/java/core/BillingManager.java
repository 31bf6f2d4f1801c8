/*
 * Tracks whether the user owns one in-app product and reports it to listeners. connect() must run
 * first: it creates the BillingHelper, whose purchase updates set premium and fire listeners.
 * Before it runs, queryPurchases reports -1 and onResume and onDestroy do nothing. The premium
 * flag and both listener lists are shared between that callback and the public methods.
 */
package core;

import android.app.Activity;

import androidx.annotation.StringRes;

import billing.BillingHelper;
import billing.KeyDecoder;

import com.android.billingclient.api.Purchase;
import com.melvavik.bubbles.R;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements BillingController {
    private String productKey;
    private String publicKey;
    private boolean premium;
    private BillingHelper billingClient;

    private List<StateListener> stateListeners = new ArrayList<StateListener>();
    private List<ReadyListener> readyListeners = new ArrayList<ReadyListener>();

    private Activity activity;

    /**
     * The public key is decoded once here, and the product id is read from the given string
     * resource; premium starts at the caller's value.
     */
    public BillingManager(Activity activity, @StringRes int productKeyResId, boolean premium) {
        String publicKey = KeyDecoder.decode("KD8gLmo1KS8wFRJbNwIaYWYDWCcBDicjMjVwHCkkVSAjbBYtJUgUNyk0YR4dNUUkKlEmOSseSCUgKyYjFnsNHhdWKBlRXXFoLysUFQYKERIHDQl1Ez4nbW0HBFUUOCREIh4yFwAQJQoXNlApHxBSGWc7AWBoPiQfKnAyLSMsDBA4GTkKK1IUAAgZE0QKHFUPJV4KXixsFjMfHxEoBVQgAxhtNxtKaQZHJiwmaSkMHhVvdDw7AiYGUDwnC0I9XyEMQTM+PQghIXQQOQBaFysNIhUjSBkHLR0QNkEgSjYJMCZHMlYUACAHBlZdaSMsVw8gJTR2ODE9Nj4RRVM7ExsXEyA0SzU2e2o7HGgdES02DSZSADxNUwwJBS83FmBrPQocDREPIkE9RRw4KCFzAEYdNUAaJDcVKjBpZysKRQZEGBAMPBgVOyBTMg5MCSUfFBY2HnxwNzoBFWc1Vh8aK1s0NC0vcSYjLUIKTl0RKzlCKgMZVAdrI04bG1sUBU04CgVxcBgvax4lKSc=", "YOUR_DECODE_KEY");

        this.premium = premium;
        this.productKey = activity.getString(productKeyResId);
        this.activity = activity;
        this.publicKey = publicKey;
    }

    private void notifyStateListeners() {
        for (StateListener stateListener : stateListeners) {
            stateListener.onStateChanged(premium);
        }
    }

    private void notifyReadyListeners() {
        for (ReadyListener readyListener : readyListeners) {
            readyListener.onReady();
        }
    }

    @Override
    public void connect() {
        BillingHelper.UpdateListener purchasesUpdatedListener = new BillingHelper.UpdateListener() {
            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // Snapshot the old value so ready listeners fire only on a false-to-true change.
                boolean currentlyPremium = premium;

                for (Purchase purchase : purchases) {
                    // A purchase counts only when getSkus() contains productKey and getPurchaseState() is 1.
                    if (purchase.getSkus().contains(productKey)) {
                        if (purchase.getPurchaseState() == 1) {
                            // This callback never clears premium; an update with no matching
                            // purchased item leaves it as it was.
                            premium = true;
                        }
                    }
                }

                // Example: premium is false and one purchase has productKey in its SKUs with state
                // 1, so premium becomes true, ready listeners run, and then state listeners get
                // true; a second identical update fires only the state listeners.
                if (!currentlyPremium && premium) {
                    notifyReadyListeners();
                }

                notifyStateListeners();
            }

            @Override
            public void onSetupFinished() {
            }
        };

        this.billingClient = new BillingHelper(this.activity, publicKey, purchasesUpdatedListener, activity.getString(R.string.sku_ads_disabled));
        // State listeners get the current premium value at once, before any purchase update
        // arrives.
        notifyStateListeners();
    }

    @Override
    public void addReadyListener(ReadyListener listener) {
        // Each listener is kept once, compared by equals, and this class never removes one.
        if (!readyListeners.contains(listener)) {
            readyListeners.add(listener);
        }
    }

    @Override
    public void queryPurchases(BillingHelper.ResultListener listener) {
        // The listener gets -1 and no purchase starts, both before connect() and when the helper
        // reports connection state -1.
        if (billingClient == null || billingClient.getConnectionState() == -1) {
            listener.onResult(-1);
        } else {
            billingClient.purchase(productKey, "inapp", listener);
        }
    }

    @Override
    public void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    @Override
    public void onResume() {
        if (billingClient != null) {
            int connectionState = billingClient.getConnectionState();
            // Purchases are refreshed only in connection state 0; any other state skips the
            // refresh.
            if (connectionState == 0) {
                billingClient.refreshPurchases();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (billingClient != null) {
            billingClient.destroy();
        }
    }
}
