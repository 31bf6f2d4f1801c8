/*
 * Rebuilds a BooleanBinderParcel by reading fields until the parcel position reaches the end
 * value, dispatching each on the id taken from its header: 1 is the boolean, 2 the binder, and any
 * other id goes to the default branch.
 */
package app.ads.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class BooleanBinderParcelCreator
		implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(final Parcel parcel) {
		final int end = n2.b_2.t(parcel);
		// Fields that never appear keep these defaults, giving false and a null binder.
		int value = 0;
		IBinder binder = null;
		while (parcel.dataPosition() < end) {
			final int header = n2.b_2.n(parcel);
			switch (n2.b_2.k(header)) {
				case 2: {
					binder = n2.b_2.o(parcel, header);
					continue;
				}
				case 1: {
					value = (n2.b_2.l(parcel, header) ? 1 : 0);
					continue;
				}
				default: {
					n2.b_2.s(parcel, header);
					continue;
				}
			}
		}
		n2.b_2.j(parcel, end);
		return new BooleanBinderParcel(value != 0, binder);
	}
	
	@Override
	public final Object[] newArray(final int size) {
		return new BooleanBinderParcel[size];
	}
}
