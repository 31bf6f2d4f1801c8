package dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import core.GamePreferences;

/**
 * Shows the changes made since the version the user last saw, once per new version. The two
 * arrays run in step: an integer array of version codes and a string array with the changes of
 * each.
 */
public final class ChangelogUtil {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isNewVersion(Context context, int lastSeenVersion) {
        return getVersionCode(context) > lastSeenVersion;
    }

    /**
     * Returns null when no listed version is newer than lastSeenVersion. Closing the dialog in any
     * way stores the current version as seen.
     */
    public static DialogHelper createChangelogDialog(Context context, int versionsResId, int changesResId,
                                                     int lastSeenVersion) {
        Resources resources = context.getResources();
        int[] versions = resources.getIntArray(versionsResId);
        String[] changes = resources.getStringArray(changesResId);

        StringBuilder message = new StringBuilder();
        for (int i = 0; i < versions.length; i++) {
            if (versions[i] > lastSeenVersion) {
                if (message.length() > 0) {
                    message.append("\n\n");
                }
                message.append(changes[i]);
            }
        }
        if (message.length() == 0) {
            return null;
        }

        GamePreferences preferences = new GamePreferences(context.getApplicationContext());
        int currentVersion = getVersionCode(context);
        DialogHelper.DialogCallback seen = (dialog, id) -> preferences.setLastSeenVersion(currentVersion);
        return DialogHelper.newInstance(-1L, null, message.toString(), android.R.string.ok, null, null,
                true, true, seen, null, null, seen);
    }
}
