/*
 * Robolectric tests of the episode list, the level grid of one episode and help on the levels
 * screen. Both lists are filled asynchronously, so openEpisodes and the grid test wait with
 * AppDriver.waitUntil before building row views directly from the adapters. Clicks go through
 * performItemClick on those views, and the opened screen is checked by its fragment tag.
 */
package com.melvavik.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import contract.BubbleContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EpisodesTest {

    @Test
    public void episodesListShowsThreeEpisodesWithSolvedAndLevelCounts() throws Exception {
        MainActivity activity = AppDriver.start();
        // Writes a best score of 2 for level 1 of episode "1" straight through the provider; the
        // expected "1 / 4" on the second row shows this counts as solved there.
        ContentValues solved = new ContentValues();
        solved.put("best_score", 2);
        activity.getContentResolver().update(BubbleContract.CONTENT_URI, solved, "episode = ? and level = ?",
                new String[] {"1", "1"});

        ListView list = openEpisodes(activity);

        String[] names = activity.getResources().getStringArray(R.array.episode_names);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.item_name));
            // Each of the three rows reads solved / four levels, and only the second has one
            // solved.
            assertEquals((i == 1 ? 1 : 0) + " / 4", text(row, R.id.item_levels));
        }
    }

    @Test
    public void levelGridIgnoresLockedLevelAndOpensLevelOne() throws Exception {
        MainActivity activity = AppDriver.start();
        ListView list = openEpisodes(activity);

        // Clicking the first episode opens its level grid in the fragment tagged "level_fragment".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        AppDriver.idle();
        assertTrue(AppDriver.fragment(activity, "level_fragment").isResumed());
        GridView grid = activity.findViewById(R.id.data_container);
        // The grid is loaded asynchronously; it is ready once it shows the four levels of the
        // episode.
        AppDriver.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);

        // On a fresh install the second level shows its lock, and clicking it must open no play
        // screen.
        View locked = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.item_lock).getVisibility());
        grid.performItemClick(locked, 1, grid.getAdapter().getItemId(1));
        AppDriver.idle();
        assertNull(AppDriver.fragment(activity, "play_fragment"));

        // The first level has no lock, and clicking it opens the play fragment showing "Level: 1".
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.GONE, first.findViewById(R.id.item_lock).getVisibility());
        grid.performItemClick(first, 0, grid.getAdapter().getItemId(0));
        AppDriver.idle();
        assertTrue(AppDriver.fragment(activity, "play_fragment").isResumed());
        assertEquals("Level: 1", text(activity.getWindow().getDecorView(), R.id.level));
    }

    @Test
    public void helpOnTheLevelsScreenShowsTheHelpDialog() {
        MainActivity activity = AppDriver.start();
        // showLevel(0) opens the levels screen directly; only its help menu item is exercised, so
        // the grid is not awaited.
        activity.showLevel(0);
        AppDriver.idle();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help));
        AppDriver.idle();
        assertEquals(activity.getString(R.string.help_message), AppDriver.message(ShadowDialog.getLatestDialog()));
    }

    private static ListView openEpisodes(MainActivity activity) throws InterruptedException {
        AppDriver.click(activity, R.id.button_episodes);
        ListFragment episodes = (ListFragment) AppDriver.fragment(activity, "episode_fragment");
        // Waits only for a non-empty adapter; callers then read the rows.
        AppDriver.waitUntil(() -> episodes.getListAdapter() != null && episodes.getListAdapter().getCount() > 0);
        return episodes.getListView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
