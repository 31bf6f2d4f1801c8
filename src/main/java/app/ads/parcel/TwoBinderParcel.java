/*
 * Parcelable holding a boolean and two optional binders under field ids 1, 2 and 3, read back by
 * TwoBinderParcelCreator. The binder for id 2 is converted through bv.n5 once in the constructor
 * and kept as that interface. The id 3 binder is stored raw and converted through u20.n5 each time
 * getInterface is called.
 */
package app.ads.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.bv;
import com.google.android.gms.internal.ads.cv;
import com.google.android.gms.internal.ads.u20;
import com.google.android.gms.internal.ads.v20;

@Deprecated
public final class TwoBinderParcel
		extends n2.a_2
{
	@RecentlyNonNull
	public static final Parcelable.Creator<TwoBinderParcel> CREATOR;
	private final boolean value;
	private final cv binderInterface;
	private final IBinder binder;
	
	static {
		CREATOR = new TwoBinderParcelCreator();
	}
	
	TwoBinderParcel(final boolean value, final IBinder binder2, final IBinder binder3) {
		this.value = value;
		cv binderInterface;
		if (binder2 == null) {
			binderInterface = null;
		}
		else {
			binderInterface = bv.n5(binder2);
		}
		this.binderInterface = binderInterface;
		this.binder = binder3;
	}
	
	public final boolean getValue() {
		return this.value;
	}

	public final cv getBinderInterface() {
		return this.binderInterface;
	}
	
	public final v20 getInterface() {
		if (this.binder == null) {
			return null;
		}
		final IBinder binder = this.binder;
		return u20.n5(binder);
	}
	
	@Override
	public final void writeToParcel(@RecentlyNonNull final Parcel parcel, final int flags) {
		final int start = n2.c_2.a(parcel);
		n2.c_2.c(parcel, 1, this.value);
		final cv binderInterface = this.binderInterface;
		IBinder asBinder;
		if (binderInterface == null) {
			asBinder = null;
		}
		else {
			// The id 2 field is written from the stored interface's asBinder(), and null stays
			// null, so a round trip keeps the shape the creator expects.
			asBinder = binderInterface.asBinder();
		}
		n2.c_2.g(parcel, 2, asBinder, false);
		n2.c_2.g(parcel, 3, this.binder, false);
		n2.c_2.b(parcel, start);
	}

}
