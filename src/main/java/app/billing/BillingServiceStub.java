/*
 * Turns a raw IBinder into a BillingService. Null gives null, and a binder that returns a local
 * BillingService for the billing descriptor is used directly. Any other binder is wrapped in a
 * BillingServiceProxy that calls through transactions.
 */
package app.billing;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BillingServiceStub extends f_2 implements BillingService
{

    public static BillingService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.android.vending.billing" +
                ".IInAppBillingService");
        if (queryLocalInterface instanceof BillingService) {
            return (BillingService) queryLocalInterface;
        }
        return new BillingServiceProxy(binder);
    }

}
