/*
 * Looks up the string resource named google_app_id in packageName or, when that is empty, in the
 * package from ResourceLookup, and returns null if it doesn't exist.
 */
package app.resources2;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

public final class GoogleAppIdLookup {
    public static String getGoogleAppId(Context context, String unused, String packageName) {
        Preconditions.checkNotNull(context);
        return ResourceLookup.getStringByName("google_app_id", context.getResources(), TextUtils.isEmpty(packageName) ? ResourceLookup.getPackageNameForResources(context) : packageName);
    }
}
