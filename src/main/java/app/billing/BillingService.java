/*
 * Binder interface of eight remote calls. Each takes an int first argument and two or more
 * strings, returns either an int or a Bundle, and throws RemoteException when the cross-process
 * call fails. BillingServiceStub.asInterface yields an implementation, and BillingServiceProxy
 * writes each call into a parcel under its own transaction code.
 */
package app.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public abstract interface BillingService extends IInterface
{

    /**
     * The only call that returns a plain int, read directly from the reply.
     */
    public abstract int callForCode(final int version, final String first, final String second) throws RemoteException;

    public abstract Bundle callForBundle(final int version, final String first, final String second, final String third) throws RemoteException;

    public abstract Bundle callWithOptions(final int version, final String first, final String second, final Bundle bundle) throws RemoteException;

    public abstract Bundle callWithBundle(final int version, final String first, final String second, final Bundle bundle) throws RemoteException;

    public abstract Bundle callWithTwoBundles(final int version, final String first, final String second, final Bundle bundle, final Bundle secondBundle) throws RemoteException;

    public abstract Bundle callWithBundleAndTwoStrings(final int version, final String first, final String second, final String third, final Bundle bundle) throws RemoteException;

    public abstract Bundle callWithExtras(final int version, final String first, final String second, final String third, final String fourth, final Bundle bundle) throws RemoteException;

    public abstract Bundle callWithFourStrings(final int version, final String first, final String second, final String third, final String fourth) throws RemoteException;

}
