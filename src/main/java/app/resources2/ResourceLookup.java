/*
 * Helpers for finding resources by name. getPackageNameForResources takes the package that owns
 * the app-name string, falling back to the context's own package. getStringByName resolves a
 * string in that package.
 */
package app.resources2;

import android.content.Context;
import android.content.res.Resources;

import app.resources3.ResourceIds;

public final class ResourceLookup {
  public static String getPackageNameForResources(Context context) {
    String packageName;
    try {
      packageName = context.getResources().getResourcePackageName(ResourceIds.appNameString);
    } catch (Resources.NotFoundException e) {
      packageName = context.getPackageName();
    }
    return packageName;
  }

    public static final  String getStringByName(String name, Resources resources, String packageName) {
        String  string = null;
        // An identifier of 0 means no such resource exists. That case and a NotFoundException both
        // return null.
        int identifier = resources.getIdentifier(name, "string", packageName);
        if (identifier != 0) {
            try {
                string = resources.getString(identifier);
            } catch (Resources.NotFoundException e) {
            }
        }
        return string;
    }
}
