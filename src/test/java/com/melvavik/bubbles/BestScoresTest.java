/*
 * Robolectric tests of the best-scores screen that seed score rows through the content provider
 * with AppDriver.insertBest. They open the list either from the main menu or from a running free
 * game's toolbar, then read it back from the list fragment tagged "best_fragment". The list shows
 * one header row per board configuration, followed by that configuration's scores ranked highest
 * first. The clear-all toolbar item deletes only after a confirmation dialog. count asks the
 * provider directly, so deletions are checked apart from what the list happens to show.
 */
package com.melvavik.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import contract.BestContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BestScoresTest {

    @Test
    public void bestScoresShowSectionsFilterAndClearAfterConfirmation() throws Exception {
        MainActivity activity = AppDriver.start();
        // Two configurations with two scores each, inserted out of score order, so the ranking 30
        // before 10 and 20 before 5 must come from the list itself.
        AppDriver.insertBest(activity, 6, 3, 10);
        AppDriver.insertBest(activity, 8, 4, 20);
        AppDriver.insertBest(activity, 6, 3, 30);
        AppDriver.insertBest(activity, 8, 4, 5);

        AppDriver.click(activity, R.id.button_best);
        // Six rows are expected: two headers plus four scores. Header rows have no place view, so
        // rows reads them as the name alone.
        assertEquals(List.of("Colours: 3. Size: 6x6", "1. Score: 30", "2. Score: 10", "Colours: 4. Size: 8x8",
                "1. Score: 20", "2. Score: 5"), rows(activity, 6));
        assertTrue(clearAll(activity).isEnabled());

        // The arguments follow insertBest's columns, so this narrows the list to the 8x8
        // four-colour free game: one header and its two scores.
        activity.showBestFragmentFor(8, 8, 4, 0, 0);
        AppDriver.idle();
        assertEquals(List.of("Colours: 4. Size: 8x8", "1. Score: 20", "2. Score: 5"), rows(activity, 3));
        // Back leaves the filtered list; the clear-all below then empties every configuration, as
        // the provider count falling from 4 to 0 shows.
        activity.onBackPressed();
        AppDriver.idle();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_all));
        AppDriver.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.best_delete_message), AppDriver.message(confirm));
        // Opening the confirmation deletes nothing; all four rows remain until the positive button
        // is pressed.
        assertEquals(4, count(activity));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(0, count(activity));
        assertEquals(List.of(), rows(activity, 0));
        // With no rows left, clear-all is disabled.
        assertFalse(clearAll(activity).isEnabled());
    }

    @Test
    public void freeGameMenuShowsAndClearsOnlyItsOwnConfiguration() throws Exception {
        // These preferences make the free game an 8x8 board with four colours, so its best-score
        // menu opens filtered to that configuration only.
        AppDriver.preferences().getSharedPreferences().edit()
                .putString("board_size", "8").putString("num_colors", "4").apply();
        MainActivity activity = AppDriver.start();
        AppDriver.insertBest(activity, 6, 3, 10);
        AppDriver.insertBest(activity, 8, 4, 20);
        AppDriver.insertBest(activity, 8, 4, 5);
        AppDriver.click(activity, R.id.button_play);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_best));
        AppDriver.idle();
        assertEquals(List.of("Colours: 4. Size: 8x8", "1. Score: 20", "2. Score: 5"), rows(activity, 3));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_all));
        AppDriver.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // Only the 8x8 header stays and the provider still holds one row, the 6x6 score, so
        // clearing from a free game removes just its own configuration.
        assertEquals(List.of("Colours: 4. Size: 8x8"), rows(activity, 1));
        assertFalse(clearAll(activity).isEnabled());
        assertEquals(1, count(activity));
    }

    private static int count(MainActivity activity) {
        // Queries every best row with no filter; try-with-resources closes the cursor.
        try (Cursor cursor = activity.getContentResolver().query(BestContract.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static MenuItem clearAll(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_clear_all);
    }

    /** Waits for the shown list to hold the given number of rows and reads them as "place name". */
    private static List<String> rows(MainActivity activity, int count) throws InterruptedException {
        // The adapter is filled asynchronously, so rows waits until it holds exactly count rows; a
        // list stuck at 3 when 6 are expected fails after about 5 s.
        ListFragment best = (ListFragment) AppDriver.fragment(activity, "best_fragment");
        AppDriver.waitUntil(() -> best.getListAdapter() != null && best.getListAdapter().getCount() == count);
        ListView list = best.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Rows are built fresh with a null convertView instead of being read from the laid-out
            // ListView.
            View row = list.getAdapter().getView(i, null, list);
            TextView place = row.findViewById(R.id.item_place);
            String name = ((TextView) row.findViewById(R.id.item_name)).getText().toString();
            rows.add(place == null ? name : place.getText() + " " + name);
        }
        return rows;
    }
}
