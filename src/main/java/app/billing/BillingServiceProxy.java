/*
 * Client side of BillingService. Each method builds a request parcel headed by the interface
 * token, writes a leading int and its string and Bundle arguments in a fixed order, and sends it
 * with a method-specific transaction code. It then reads an int or a Bundle from the reply.
 * RemoteServiceBase owns the binder and recycles the request parcel, and each method here recycles
 * the reply after reading it. The remote side decodes by position, so each method's write order
 * and code must stay in step with the service.
 */
package app.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BillingServiceProxy extends RemoteServiceBase implements BillingService
{

    BillingServiceProxy(final IBinder binder) {
        super(binder, "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public Bundle callWithExtras(final int version, final String first, final String second, final String third, final String fourth,
                                final Bundle bundle) throws RemoteException {
        // Layout: an int, three strings, a null string slot, then the Bundle, sent as transaction
        // 8.
        final Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(version);
        newRequestParcel.writeString(first);
        newRequestParcel.writeString(second);
        newRequestParcel.writeString(third);
        newRequestParcel.writeString(null);
        g_2.b(newRequestParcel, bundle);
        final Parcel transactForReply = transactForReply(8, newRequestParcel);
        // The result is taken out of the reply before recycle(), since a recycled parcel goes back
        // to the pool and may be reused.
        final Bundle result = g_2.a(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return result;
    }

    @Override
    public int callForCode(final int version, final String first, final String second) throws RemoteException {
        final Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(version);
        newRequestParcel.writeString(first);
        newRequestParcel.writeString(second);
        final Parcel transactForReply = transactForReply(1, newRequestParcel);
        // The reply of transaction 1 carries a single int, which is the result.
        final int result = transactForReply.readInt();
        transactForReply.recycle();
        return result;
    }

    @Override
    public Bundle callForBundle(final int version, final String first, final String second, final String third) throws RemoteException {
        final Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(3);
        newRequestParcel.writeString(first);
        newRequestParcel.writeString(second);
        newRequestParcel.writeString(third);
        // An int and three strings, sent as transaction 4, with a Bundle read back.
        final Parcel transactForReply = transactForReply(4, newRequestParcel);
        final Bundle bundle = g_2.a(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle;
    }

    @Override
    public Bundle callWithOptions(final int version, final String first, final String second, final Bundle bundle) throws
            RemoteException {
        final Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(9);
        newRequestParcel.writeString(first);
        newRequestParcel.writeString(second);
        g_2.b(newRequestParcel, bundle);
        // Transaction 902 has the same argument shape as callWithBundle, which uses code 2, so the
        // code alone tells the service which call is meant.
        final Parcel transactForReply = transactForReply(902, newRequestParcel);
        final Bundle result = g_2.a(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return result;
    }

    @Override
    public Bundle callWithBundle(final int version, final String first, final String second, final Bundle bundle) throws
            RemoteException {
        final Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(3);
        newRequestParcel.writeString(first);
        newRequestParcel.writeString(second);
        g_2.b(newRequestParcel, bundle);
        final Parcel transactForReply = transactForReply(2, newRequestParcel);
        final Bundle result = g_2.a(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return result;
    }

    @Override
    public Bundle callWithTwoBundles(final int version, final String first, final String second, final Bundle bundle, final Bundle
            secondBundle) throws RemoteException {
        final Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(10);
        newRequestParcel.writeString(first);
        newRequestParcel.writeString(second);
        g_2.b(newRequestParcel, bundle);
        g_2.b(newRequestParcel, secondBundle);
        // Both Bundles are written in parameter order, bundle before secondBundle, and sent as
        // transaction 901.
        final Parcel transactForReply = transactForReply(901, newRequestParcel);
        final Bundle result = g_2.a(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return result;
    }

    @Override
    public Bundle callWithBundleAndTwoStrings(final int version, final String first, final String second, final String third, final
    Bundle bundle) throws RemoteException {
        final Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(9);
        newRequestParcel.writeString(first);
        newRequestParcel.writeString(second);
        newRequestParcel.writeString(third);
        g_2.b(newRequestParcel, bundle);
        // Three strings, then the Bundle, sent as transaction 11.
        final Parcel transactForReply = transactForReply(11, newRequestParcel);
        final Bundle result = g_2.a(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return result;
    }

    @Override
    public Bundle callWithFourStrings(final int version, final String first, final String second, final String third, final String fourth)
            throws RemoteException {
        final Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(3);
        newRequestParcel.writeString(first);
        newRequestParcel.writeString(second);
        newRequestParcel.writeString(third);
        // A null string follows the three strings, giving a four-string layout sent as transaction
        // 3.
        newRequestParcel.writeString(null);
        final Parcel transactForReply = transactForReply(3, newRequestParcel);
        final Bundle bundle = g_2.a(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle;
    }

}
