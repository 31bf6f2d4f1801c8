/*
 * Writes settings into GamePreferences' own SharedPreferences as strings and reads them back
 * through its typed getters. store cycles its arguments over the seven keys, so a single text
 * fills every key. numericSettings returns eight values because board size is read through two
 * getters.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamePreferencesTest {
    private static final String[] KEYS = {
            "board_size", "num_colors", "game_type", "add_type", "background_theme", "sound_theme", "bubble_theme"};

    private final GamePreferences prefs = new GamePreferences(RuntimeEnvironment.getApplication());

    private void store(String... texts) {
        SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();
        for (int i = 0; i < KEYS.length; i++) {
            editor.putString(KEYS[i], texts[i % texts.length]);
        }
        editor.commit();
    }

    private int[] numericSettings() {
        return new int[] {prefs.getBoardSize(), prefs.getBoardSizeValue(), prefs.getNumColors(), prefs.getGameType(),
                prefs.getAddType(), prefs.getBackgroundTheme(), prefs.getSoundTheme(), prefs.getBubbleTheme()};
    }

    @Test
    public void numericSettingsStoredAsTextAreParsed() {
        // The seven texts map one to one onto KEYS, and the board size 12 appears in both
        // board-size getters.
        store("12", "6", "2", "1", "1", "2", "3");
        assertArrayEquals(new int[] {12, 12, 6, 2, 1, 1, 2, 3}, numericSettings());
    }

    @Test
    public void badNumericTextFallsBackToTheDefaults() {
        // Empty text, non-numeric text and a number above Integer.MAX_VALUE each fall back to the
        // defaults: board 10, 5 colors and zero for the rest.
        for (String text : new String[] {"", "abc", "3000000000"}) {
            store(text);
            assertArrayEquals("\"" + text + "\"", new int[] {10, 10, 5, 0, 0, 0, 0, 0}, numericSettings());
        }
    }

    @Test
    public void lastPlayedLevelIsKeptUnderAKeyPerEpisode() {
        // Each episode has its own key, "last_played_level_" plus the episode number, and an
        // episode that was never saved reads 0.
        prefs.setLastPlayedLevel(2, 4);
        prefs.setLastPlayedLevel(0, 1);
        assertEquals(4, prefs.getSharedPreferences().getInt("last_played_level_2", -1));
        assertEquals(1, prefs.getLastPlayedLevel(0));
        assertEquals(0, prefs.getLastPlayedLevel(1));
        assertEquals(4, prefs.getLastPlayedLevel(2));
    }
}
