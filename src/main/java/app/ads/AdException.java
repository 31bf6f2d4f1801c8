/*
 * Carries an ad error, a message and an integer code, across a Parcel; fromThrowable builds one
 * from any Throwable.
 */
package app.ads;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.internal.ads.jn2;
import com.google.android.gms.internal.ads.ly2;
import com.google.android.gms.internal.ads.ms;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class AdException extends ParcelableBase {
    public static final Parcelable.Creator<AdException> CREATOR = new AdExceptionCreator();
    public final String message;
    public final int errorCode;

    /**
     * A null message is stored as empty, so message is never null.
     */
    AdException(@Nullable String message, int errorCode) {
        this.message = message == null ? "" : message;
        this.errorCode = errorCode;
    }

    public static AdException fromThrowable(@NonNull Throwable th) {
        ms status = jn2.a(th);
        // Keeps the throwable's own message unless ly2.c returns true for it, then uses field d of
        // the status from jn2.a; the code always comes from status.c.
        String message = !ly2.c(th.getMessage()) ? th.getMessage() : status.d;
        return new AdException(message, status.c);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.begin(parcel);
        ParcelWriter.writeString(parcel, 1, message, false);
        ParcelWriter.writeInt(parcel, 2, errorCode);
        ParcelWriter.finish(parcel, start);
    }
}
