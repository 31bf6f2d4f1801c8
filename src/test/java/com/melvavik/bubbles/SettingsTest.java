/*
 * Drives the app through AppDriver under Robolectric to check the settings screen from the user's
 * side. One test changes the board size, sees the restart hint appear, and confirms that a new
 * game then uses that size. The other opens both theme rows, taps an item in each grid picker, and
 * reads the stored value back through AppDriver.preferences(). Each UI step is followed by
 * AppDriver.idle() before the next check.
 */
package com.melvavik.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.melvavik.bubbles.preference.BackgroundThemeListPreference;
import com.melvavik.bubbles.preference.BubbleThemeListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changedBoardSizeShowsRestartHintAndReachesNewGame() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(activity, R.id.button_play);
        // A fresh game shows the 10x10 default, so the later 6x6 text can only come from the
        // changed setting.
        assertEquals("Size: 10x10", ((TextView) activity.findViewById(R.id.episode)).getText().toString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        AppDriver.idle();
        PreferenceFragmentCompat settings = settings(activity);
        // The restart hint is hidden before any change, and setting board_size to "6" must make it
        // visible.
        assertFalse(settings.findPreference("need_restart").isVisible());
        ((ListPreference) settings.findPreference("board_size")).setValue("6");
        AppDriver.idle();
        assertTrue(settings.findPreference("need_restart").isVisible());

        // Leaving settings does not resize the current board; the new size shows only after
        // action_new starts a game, where 6x6 gives 36 children in the bubble view.
        activity.onBackPressed();
        AppDriver.idle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_new));
        AppDriver.idle();
        assertEquals("Size: 6x6", ((TextView) activity.findViewById(R.id.episode)).getText().toString());
        assertEquals(36, ((ViewGroup) activity.findViewById(R.id.bubble)).getChildCount());
    }

    @Test
    public void themeRowsOpenGridPickersThatStoreThePick() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(activity, R.id.button_settings);
        PreferenceFragmentCompat settings = settings(activity);

        // performClick opens the row's grid picker, and pick finds it by class because the two
        // rows use different dialog fragment types.
        settings.findPreference("bubble_theme").performClick();
        pick(activity, BubbleThemeListPreference.BubbleThemeDialogFragment.class, 2);
        assertEquals(2, AppDriver.preferences().getBubbleTheme());

        settings.findPreference("background_theme").performClick();
        pick(activity, BackgroundThemeListPreference.PreferenceDialogFragment.class, 1);
        assertEquals(1, AppDriver.preferences().getBackgroundTheme());
    }

    /**
     * Both tests reach the screen found under tag "settings_fragment", one through the
     * action_settings menu item and one through button_settings.
     */
    private static PreferenceFragmentCompat settings(MainActivity activity) {
        return (PreferenceFragmentCompat) AppDriver.fragment(activity, "settings_fragment");
    }

    /** Taps an item of the open grid picker of the given type; the picker then closes. */
    private static void pick(MainActivity activity, Class<?> type, int position) {
        // Idles first so the dialog opened by performClick is in the fragment list when it is
        // scanned; if several fragments match, the last one wins, and if none does, picker stays
        // null and getDialog throws.
        AppDriver.idle();
        DialogFragment picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                picker = (DialogFragment) fragment;
            }
        }
        GridView grid = picker.getDialog().findViewById(R.id.list);
        // The item view comes from the picker's own adapter, and the click passes the position as
        // both position and id, so position 2 stores bubble theme 2.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AppDriver.idle();
        // The picker must no longer be added, which shows it closed itself after storing the pick.
        assertFalse(picker.isAdded());
    }
}
