/*
 * Connects a BillingManager on a bare activity, then feeds its billing client a purchase update
 * directly, reaching the private billingClient field by reflection. The purchase carries a
 * signature that does not verify. The test checks that premium stays off, that no ready listener
 * fires, and that the state listener reports false twice.
 */
package core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import billing.BillingHelper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melvavik.bubbles.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    @Test
    public void purchaseWithABadSignatureDoesNotUnlockPremium() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager manager = new BillingManager(activity, R.string.sku_ads_disabled, false);
        List<Boolean> states = new ArrayList<>();
        int[] ready = {0};
        manager.addStateListener(states::add);
        manager.addReadyListener(() -> ready[0]++);
        manager.connect();
        // Idling runs whatever connect posted to the main looper before the update is injected.
        shadowOf(getMainLooper()).idle();

        // The field's value is cast to BillingHelper, so onPurchasesUpdated can be called with
        // response code 0 (OK) as if the billing library had reported the purchase.
        Field field = BillingManager.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.melvavik.bubbles\",\"productId\":\"remove_ads\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\"}";
        ((BillingHelper) field.get(manager)).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase(json, "c2lnbmF0dXJl")));

        assertFalse(manager.isPremium());
        assertEquals(0, ready[0]);
        // the update reached the manager, without the purchase
        assertEquals(Arrays.asList(false, false), states);
    }
}
