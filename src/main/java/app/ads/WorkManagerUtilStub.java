/*
 * Binder stub that turns transaction codes 1 and 2 into schedule and initialize calls on the
 * subclass and writes their replies; any other code returns false.
 */
package app.ads;

import android.os.Parcel;

import com.google.android.gms.internal.ads.ox3;
import com.google.android.gms.internal.ads.px3;

import wrapper.ObjectWrapper;

public abstract class WorkManagerUtilStub extends ox3 implements WorkManagerUtil {
	public WorkManagerUtilStub() {
		super("com.google.android.gms.ads.internal.util.IWorkManagerUtil");
	}

	@Override
	protected final boolean m5(int code, Parcel data, Parcel reply, int flags) {
		if (code != 1) {
			if (code != 2) {
				return false;
			}
			initialize(ObjectWrapper.Stub.asInterface(data.readStrongBinder()));

			reply.writeNoException();
		} else {
			// Arguments are read in the order they were sent: the wrapped binder, then two
			// strings.
			boolean result = schedule(ObjectWrapper.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString());

			reply.writeNoException();
			px3.b(reply, result);
		}

		return true;
	}
}
