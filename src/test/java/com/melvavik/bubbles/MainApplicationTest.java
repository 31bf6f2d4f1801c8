/*
 * Robolectric tests of the start-up work in the application's onCreate: migrating preferences left
 * by an older version, and checking a saved game. Each test writes SharedPreferences with commit
 * so the values are stored before onCreate runs again on the same application object, then reads
 * the result through GamePreferences and the raw SharedPreferences.
 */
package com.melvavik.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;

import app.game.Level;

import contract.BubbleContract;

import core.GamePreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application is created before each test; the tests seed the preferences an older version
 * left behind (without the one-time flags) and start the application again.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /**
     * Each test instance takes the application Robolectric created for it, along with its
     * preferences.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final GamePreferences prefs = app.getPreferences();
    private final SharedPreferences shared = prefs.getSharedPreferences();

    @Test
    public void firstStartAfterAnUpdateMigratesOldPreferencesOnce() {
        ContentValues values = new ContentValues();
        // A solved level 1 in episode 1 is what the migration finds: episode 1 then reads level 1,
        // while episode 0, with nothing solved, reads 0.
        values.put("best_score", 2); // req_score1 of level 1
        app.getContentResolver().update(BubbleContract.CONTENT_URI, values, "episode = ? and level = ?",
                new String[] {"1", "1"});
        // Old-format values: a level key with no episode suffix, the animation flag as the string
        // "on", and a need_restart flag.
        shared.edit().clear().putInt("last_played_level_", 7).putString("move_animation_enable", "on")
                .putBoolean("need_restart", true).commit();

        app.onCreate();
        // The migration removes the suffix-less key, turns "on" into boolean true, drops
        // need_restart and sets ThirdReset.
        assertFalse(shared.contains("last_played_level_"));
        assertTrue(shared.getBoolean("move_animation_enable", false));
        assertFalse(shared.contains("need_restart"));
        assertEquals(0, prefs.getLastPlayedLevel(0));
        assertEquals(1, prefs.getLastPlayedLevel(1));
        assertTrue(shared.getBoolean("ThirdReset", false));

        // With ThirdReset already set, a second start neither removes the old key nor overwrites
        // episode 1's stored 3, so the migration runs only once.
        shared.edit().putInt("last_played_level_", 7).putInt("last_played_level_1", 3).commit();
        app.onCreate();
        assertTrue(shared.contains("last_played_level_"));
        assertEquals(3, prefs.getLastPlayedLevel(1));
    }

    @Test
    public void startDropsASavedGameThatDoesNotValidate() throws Exception {
        // Level 2 of episode 0 serialised to JSON is a saved game that passes the check and
        // survives start unchanged.
        String good = Level.loadLevel(app, 0, 2).toJson().toString();
        shared.edit().clear().putString("last_game", good).commit();
        app.onCreate();
        assertEquals(good, prefs.getLastGame());

        JSONObject bad = new JSONObject(good);
        // A colour value of 9 in the board makes the saved game fail the check, so start empties
        // it.
        bad.getJSONObject("board").getJSONArray("colors").put(0, 9);
        shared.edit().clear().putString("last_game", bad.toString()).commit();
        app.onCreate();
        assertEquals("", prefs.getLastGame());
    }
}
