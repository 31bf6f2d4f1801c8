/*
 * Parcelable carrying a boolean and an optional binder; writeToParcel writes them under field ids
 * 1 and 2, which BooleanBinderParcelCreator reads back by the same ids.
 */
package app.ads.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.u20;
import com.google.android.gms.internal.ads.v20;

public final class BooleanBinderParcel
		extends n2.a_2
{
	@RecentlyNonNull
	public static final Parcelable.Creator<BooleanBinderParcel> CREATOR;
	private final boolean value;
	private final IBinder binder;
	
	static
	{
		CREATOR = new BooleanBinderParcelCreator();
	}
	
	BooleanBinderParcel(final boolean value, final IBinder binder) {
		this.value = value;
		this.binder = binder;
	}
	
	public boolean getValue() {
		return this.value;
	}

	/**
	 * Returns null when no binder was stored; otherwise it hands the raw binder to u20.n5 on each
	 * call, so no converted interface is cached.
	 */
	public final v20 getBinderInterface()
	{
		if (this.binder == null) {
			return null;
		}
		final IBinder binder = this.binder;
		return u20.n5(binder);
	}
	
	@Override
	public final void writeToParcel(@RecentlyNonNull final Parcel parcel, final int flags) {
		final int start = n2.c_2.a(parcel);
		n2.c_2.c(parcel, 1, this.getValue());
		n2.c_2.g(parcel, 2, this.binder, false);
		n2.c_2.b(parcel, start);
	}

}
