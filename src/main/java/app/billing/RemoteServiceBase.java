/*
 * Holds a binder and the interface token that heads every request parcel, and sends requests as
 * synchronous binder transactions whose replies the callers must recycle.
 */
package app.billing;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteServiceBase implements IInterface
{

    private final IBinder binder;
    private final String descriptor;

    protected RemoteServiceBase(final IBinder binder, final String descriptor) {
        this.binder = binder;
        // the passed descriptor is ignored; the billing interface token is always used
        this.descriptor = "com.android.vending.billing.IInAppBillingService";
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel newRequestParcel() {
        final Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    protected final Parcel transactForReply(final int code, final Parcel parcel) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, parcel, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before any result is
            // read.
            reply.readException();
            return reply;
        }
        catch (RuntimeException ex) {
            reply.recycle();
            throw ex;
        } finally {
            // The request parcel is recycled on every path, so callers must not touch it after
            // this call.
            parcel.recycle();
        }
    }

}
