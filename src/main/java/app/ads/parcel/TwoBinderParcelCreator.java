/*
 * Reads fields up to the end position and maps each by id: 1 to the boolean, 2 to the binder
 * passed as binder2, and 3 to the one passed as binder3, matching TwoBinderParcel.writeToParcel;
 * other ids go to the default branch.
 */
package app.ads.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class TwoBinderParcelCreator
		implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(final Parcel parcel) {
		final int end = n2.b_2.t(parcel);
		int value = 0;
		IBinder binder = null;
		IBinder secondBinder = null;
		while (parcel.dataPosition() < end) {
			final int header = n2.b_2.n(parcel);
			switch (n2.b_2.k(header)) {
				case 3: {
					secondBinder = n2.b_2.o(parcel, header);
					continue;
				}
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
		// Fields that were never read stay false or null.
		return new TwoBinderParcel(value != 0, binder, secondBinder);
	}
	
	@Override
	public final Object[] newArray(final int size) {
		return new TwoBinderParcel[size];
	}
}
