/*
 * Subclasses name the file and a defaults resource. Every read and write fetches the
 * SharedPreferences again by name and mode. The resource-id methods turn the id into its string
 * key with context.getString and then call the ByKey methods, so both forms reach the same
 * entries.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one shared preferences file. Keys are given either as string resource ids or as
 * literal keys (the ByKey methods).
 */
public abstract class BasePreferences {
    private final Context context;

    public BasePreferences(Context context) {
        this.context = context;
    }

    public abstract String getPreferencesName();

    public abstract int getDefaultsResId();

    /**
     * Overriding this changes the mode passed on every lookup.
     */
    public int getPreferencesMode() {
        return Context.MODE_PRIVATE;
    }

    public SharedPreferences getSharedPreferences() {
        // The platform keeps one instance per file name, so repeating the lookup on each call
        // reads the same data.
        return context.getSharedPreferences(getPreferencesName(), getPreferencesMode());
    }

    public Context getContext() {
        return context;
    }

    public String getString(int keyResId, String defaultValue) {
        return getSharedPreferences().getString(context.getString(keyResId), defaultValue);
    }

    public void putString(int keyResId, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        getSharedPreferences().edit().putString(context.getString(keyResId), value).apply();
    }

    public int getInt(int keyResId, int defaultValue) {
        return getIntByKey(context.getString(keyResId), defaultValue);
    }

    public void putInt(int keyResId, int value) {
        putIntByKey(context.getString(keyResId), value);
    }

    public boolean getBoolean(int keyResId, boolean defaultValue) {
        return getBooleanByKey(context.getString(keyResId), defaultValue);
    }

    public boolean getBooleanByKey(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    public void putBooleanByKey(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public int getIntByKey(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }

    public void putIntByKey(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }
}
