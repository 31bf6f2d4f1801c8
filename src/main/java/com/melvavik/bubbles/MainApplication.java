/*
 * Holds the process-wide GamePreferences and FragmentAnimator, each built lazily on first request
 * with double-checked locking. At startup onCreate writes the XML preference defaults, then runs
 * two one-time repairs guarded by flags kept in preferences. fixLastPlayedLevel drops a saved game
 * that fails to parse or validate. migratePreferences clears or retypes some keys and imports
 * solved counts from the levels provider. Ads are initialized last, and attachBaseContext installs
 * MultiDex before any of this runs.
 */
package com.melvavik.bubbles;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import app.game.Level;

import core.FragmentAnimator;
import core.GamePreferences;

import androidx.multidex.MultiDex;

import provider.LevelsContract;

import ads.AdsManager;

public class MainApplication extends Application {

    /**
     * Volatile so that the unsynchronized null check in the getters sees a fully built object.
     */
    private volatile GamePreferences preferences;
    private volatile FragmentAnimator fragmentAnimator;

    private void removeKey(String key_name, SharedPreferences preferences) {
        // Writes only when the key is present; apply saves in the background.
        if (preferences.contains(key_name)) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.remove(key_name);
            editor.apply();
        }
    }

    private void migratePreferences() {
        GamePreferences app_preferences = getPreferences();

        String mode_name = app_preferences.getPreferencesName();
        int mode = app_preferences.getPreferencesMode();
        // Opens the same SharedPreferences file that GamePreferences uses, by its name and mode.
        SharedPreferences shared_preferences = getSharedPreferences(mode_name, mode);

        // The ThirdReset flag makes the migration run once. It is written only after all steps,
        // and loadSolvedCounts catches its own runtime errors, so a failed import does not stop
        // the flag from being set.
        boolean was_migrated = shared_preferences.getBoolean("ThirdReset", false);
        if (!was_migrated) {
            String last_played_level = getString(R.string.prefs_key_last_played_level);
            removeKey(last_played_level, shared_preferences);
            String move_bubble_animation_enable = getString(R.string.prefs_key_move_animation_enable);
            resetBooleanPreference(move_bubble_animation_enable, shared_preferences, true);
            String need_restart = getString(R.string.prefs_key_need_restart);
            removeKey(need_restart, shared_preferences);

            loadSolvedCounts();

            SharedPreferences.Editor editor = shared_preferences.edit();
            editor.putBoolean("ThirdReset", true);
            editor.apply();
        }
    }

    private void fixLastPlayedLevel() {
        GamePreferences app_preferences = getPreferences();
        final String key = "fixLastPlayedLevelBug";
        // The flag is set whether or not the saved game was valid, so the check runs once.
        boolean was_fixed = app_preferences.getBooleanByKey(key, false);

        if (!was_fixed) {
            try {
                String last_game = app_preferences.getLastGame();
                Level.fromJson(last_game).validate();
            } catch (RuntimeException e) {
                // Drop a saved game that cannot be restored
                app_preferences.setLastGame("");
            }

            app_preferences.putBooleanByKey(key, true);
        }
    }

    private void resetBooleanPreference(String key_name, SharedPreferences preferences, boolean default_value) {
        if (preferences.contains(key_name)) {
            try {
                // getBoolean throws ClassCastException when the key holds another type. For
                // example, a value stored as the string "true" is removed and replaced with the
                // boolean default_value, while a value that is already a boolean is left as it is.
                preferences.getBoolean(key_name, false);
            } catch (RuntimeException e) {
                removeKey(key_name, preferences);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(key_name, default_value);
                editor.apply();
            }
        }
    }

    private void loadSolvedCounts() {
        Cursor cursor = null;
        try {
            // A null cursor makes moveToNext throw, and the catch below handles that like any
            // failed query.
            cursor = getContentResolver().query(LevelsContract.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                // A missing column gives -1, and getInt then throws, which ends the import through
                // the catch.
                int episode_col = cursor.getColumnIndex("_id");
                int episode = cursor.getInt(episode_col);

                int count_col = cursor.getColumnIndex("solved_count");
                int count_value = cursor.getInt(count_col);

                GamePreferences app_preferences = getPreferences();
                // Each row's solved_count is stored under that row's _id, the episode.
                app_preferences.setLastPlayedLevel(episode, count_value);
            }
        } catch (RuntimeException e) {
            // A failed query is ignored
            boolean is_open = cursor != null && !cursor.isClosed();
            if (is_open) {
                // The catch closes the cursor and returns, yet finally still runs; the isClosed
                // check there prevents a second close.
                cursor.close();
            }
            return;
        } finally {
            // Close the cursor when we're done with it
            boolean is_open = cursor != null && !cursor.isClosed();
            if (is_open) {
                cursor.close();
            }
        }
    }

    // Callbacks ///////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    public FragmentAnimator getFragmentAnimator() {
        if (fragmentAnimator == null) {
            synchronized (FragmentAnimator.class) {
                if (fragmentAnimator == null) {
                    // If the constructor throws, the field stays null and null is returned; the
                    // next call tries again.
                    try {
                        fragmentAnimator = new FragmentAnimator();
                    } catch (RuntimeException e) {
                        fragmentAnimator = null;
                    }
                }
            }
        }

        return fragmentAnimator;
    }

    public GamePreferences getPreferences() {
        if (preferences == null) {
            synchronized (GamePreferences.class) {
                if (preferences == null) {
                    // The application context is used so that the shared instance holds no
                    // activity.
                    preferences = new GamePreferences(getApplicationContext());
                }
            }
        }

        return preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        GamePreferences app_preferences = getPreferences();

        String preferences_name = app_preferences.getPreferencesName();
        int preferences_mode = app_preferences.getPreferencesMode();
        // With readAgain false, the library writes the XML defaults only on the first run, into
        // the same named file; this happens before the repairs read from that file.
        PreferenceManager.setDefaultValues(this, preferences_name, preferences_mode, R.xml.preferences, false);

        fixLastPlayedLevel();
        migratePreferences();

        AdsManager.initialize(this, R.string.ads_app_id);
    }
}
