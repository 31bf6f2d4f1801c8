/*
 * Builds a billing client with itself as the purchase listener and opens the connection at once.
 * The setup result is stored and passed on through UpdateListener.onSetupFinished; on success a
 * query of owned in-app purchases follows. Owned purchases from that query and purchases reported
 * after a billing flow both go through onPurchasesUpdated, so the listener only receives the
 * subset whose signature checks out. A lost connection puts the state back to -1.
 */
package billing;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to the billing service on construction and reports the purchases whose signature
 * verifies with the public key. The connection state is -1 until setup finishes, then the setup's
 * response code (0 when billing is ready).
 */
public class BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Both calls come from the billing client's callbacks. onSetupFinished also fires after a
     * failed setup, so a receiver should read getConnectionState.
     */
    public interface UpdateListener {
        void onPurchasesUpdated(List<Purchase> purchases);
        void onSetupFinished();
    }

    public interface ResultListener {
        void onResult(int responseCode);
    }

    private final Activity activity;
    private final String publicKey;
    private final UpdateListener updateListener;
    private final BillingClient client;
    private int connectionState = -1;

    public BillingHelper(Activity activity, String publicKey, UpdateListener updateListener, String sku) {
        this.activity = activity;
        this.publicKey = publicKey;
        this.updateListener = updateListener;
        this.client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // The result arrives later in onBillingSetupFinished; until then getConnectionState
        // returns -1.
        client.startConnection(this);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Starts the purchase flow for sku. A failure to find the product or to start the flow is
     * reported with its response code; the outcome of a started flow arrives as a purchase update.
     */
    public void purchase(String sku, String type, ResultListener resultListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku)).setType(type).build();
        client.querySkuDetailsAsync(params, (result, details) -> {
            int code = result.getResponseCode();
            // An OK answer with no details is turned into ITEM_UNAVAILABLE. This way
            // details.get(0) below only runs on a non-empty list, and the caller hears of the
            // missing product.
            if (code == BillingClient.BillingResponseCode.OK && (details == null || details.isEmpty())) {
                code = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            }
            if (code == BillingClient.BillingResponseCode.OK) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build();
                // This code only tells whether the flow started; what the user then does arrives
                // later through onPurchasesUpdated.
                code = client.launchBillingFlow(activity, flowParams).getResponseCode();
            }
            // Nothing is reported on success, so resultListener hears only of failures.
            if (code != BillingClient.BillingResponseCode.OK) {
                resultListener.onResult(code);
            }
        });
    }

    public void refreshPurchases() {
        // The query callback has the same (BillingResult, List<Purchase>) shape as
        // onPurchasesUpdated, so owned purchases are filtered and reported exactly like new ones.
        // Only the in-app type is queried.
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesUpdated);
    }

    public void destroy() {
        client.endConnection();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        connectionState = result.getResponseCode();
        // The listener is told before the refresh starts, so it can already read the new state.
        updateListener.onSetupFinished();
        if (connectionState == BillingClient.BillingResponseCode.OK) {
            refreshPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        connectionState = -1;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An error response, such as from a cancelled flow, or a null list produces no callback at
        // all rather than an empty list.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (isSignatureValid(purchase)) {
                verified.add(purchase);
            }
        }
        // May be empty when no purchase verifies.
        updateListener.onPurchasesUpdated(verified);
    }

    /**
     * SHA1withRSA over the purchase's original JSON, with the Base64 X.509 public key.
     */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            // The key is decoded and rebuilt for every purchase checked.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
