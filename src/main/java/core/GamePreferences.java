/*
 * Typed getters and setters over a named preference store. Most keys come from string resources
 * and a few are literal strings; numeric settings saved as strings are parsed back to ints with a
 * fixed fallback. Per-episode values use a resource key with the episode number appended.
 */
package core;

import android.content.Context;

import com.melvavik.bubbles.R;

import prefs.BasePreferences;

public final class GamePreferences extends BasePreferences {
    public GamePreferences(Context context) {
        super(context);
    }

    @Override
    public String getPreferencesName() {
        return "com.melvavik.bubbles_preferences";
    }

    @Override
    public int getDefaultsResId() {
        // 0 is not a valid resource id, so no defaults resource is named here; each read passes
        // its own default.
        return 0;
    }

    public String getLastGame() {
        return this.getString(R.string.prefs_key_last_game, "");
    }

    public void setLastGame(String value) {
        this.putString(R.string.prefs_key_last_game, value);
    }

    public String getSavedGame() {
        return this.getString(R.string.prefs_key_save_played_game, "");
    }

    public void setSavedGameValue(String value) {
        this.putString(R.string.prefs_key_save_played_game, value);
    }

    /**
     * The value is stored as a string: a missing key reads as "10", text Integer.valueOf cannot
     * parse, such as "abc", throws NumberFormatException and yields 10, and "12" yields 12.
     */
    public int getBoardSizeValue() {
        String value = this.getString(R.string.prefs_key_board_size, "10");

        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return 10;
        }
    }

    public int getBoardSize() {
        String value = this.getString(R.string.prefs_key_board_size, "10");

        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return 10;
        }
    }

    /**
     * Same parse-with-fallback rule as board size, with 5 for both a missing and an unparsable
     * value.
     */
    public int getNumColors() {
        String value = this.getString(R.string.prefs_key_num_colors, "5");

        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return 5;
        }
    }

    public int getAddType() {
        String value = this.getString(R.string.prefs_key_add_type, "0");

        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public int getGameType() {
        String value = this.getString(R.string.prefs_key_game_type, "0");

        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public int getBackgroundTheme() {
        String value = this.getString(R.string.prefs_key_background_theme, "0");

        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Any string is accepted here, so a stored value like "dark" reads back as 0 from
     * getBackgroundTheme.
     */
    public void setBackgroundTheme(String value) {
        this.putString(R.string.prefs_key_background_theme, value);
    }

    public int getSoundTheme() {
        String value = this.getString(R.string.prefs_key_sound_theme, "0");

        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public int getBubbleTheme() {
        String value = this.getString(R.string.prefs_key_bubble_theme, "0");

        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * These flags default to true, so each feature is on until it is turned off.
     */
    public boolean isSoundEnabled() {
        return this.getBoolean(R.string.prefs_key_sound_enable, true);
    }

    public boolean isKeepScreenOn() {
        return this.getBoolean(R.string.prefs_key_keep_screen_on, true);
    }

    public boolean isMoveAnimationEnabled() {
        return this.getBoolean(R.string.prefs_key_move_animation_enable, true);
    }

    public boolean isRemoveAnimationEnabled() {
        return this.getBoolean(R.string.prefs_key_remove_animation_enable, true);
    }

    public boolean isScoreAnimationEnabled() {
        return this.getBoolean(R.string.prefs_key_score_animation_enable, true);
    }

    /**
     * Help status is a plain int, 0 when never set.
     */
    public int getHelpStatus() {
        return this.getInt(R.string.prefs_key_help_status, 0);
    }

    public void setHelpStatus(int status) {
        this.putInt(R.string.prefs_key_help_status, status);
    }

    public int getLastEpisode() {
        return this.getInt(R.string.prefs_key_last_episode, 0);
    }

    public void setLastEpisode(int episode) {
        this.putInt(R.string.prefs_key_last_episode, episode);
    }

    /**
     * Uses the literal key MoveBubbleAnimationEnable, separate from the resource-keyed
     * move-animation flag above, and defaults to false.
     */
    public void setMoveBubbleAnimationEnabled(boolean enabled) {
        this.putBooleanByKey("MoveBubbleAnimationEnable", enabled);
    }

    public boolean isMoveBubbleAnimationEnabled() {
        return this.getBooleanByKey("MoveBubbleAnimationEnable", false);
    }

    public int getLastSeenVersion() {
        // The version code whose changelog was last shown; 0 before the first run.
        return this.getIntByKey("LastSeenVersion", 0);
    }

    /**
     * Stored under the literal key LastSeenVersion, not a resource key.
     */
    public void setLastSeenVersion(int version) {
        this.putIntByKey("LastSeenVersion", version);
    }

    /**
     * The key is the resource string followed by the episode number, so episode 3 reads a key
     * ending in 3; each episode keeps its own level, which is 0 if never set.
     */
    public int getLastPlayedLevel(int episode) {
        return this.getIntByKey(this.getContext().getString(R.string.prefs_key_last_played_level) + episode, 0);
    }

    public void setLastPlayedLevel(int episode, int level) {
        this.putIntByKey(this.getContext().getString(R.string.prefs_key_last_played_level) + episode, level);
    }
}
