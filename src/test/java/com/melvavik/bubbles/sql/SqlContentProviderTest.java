/*
 * Checks SqlContentProvider's static helpers and content URIs through the application's
 * ContentResolver. The first test writes a level best score by row id and checks that the episode
 * cursor is notified and that its star count changes. The second stores free-game best scores
 * under several board configurations and checks that queryBestMatch keeps them apart, highest
 * first. The firstInt and bestScores helpers read cursors and close them.
 */
package com.melvavik.bubbles.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import contract.BestContract;
import contract.BubbleContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.LevelsContract;

@RunWith(RobolectricTestRunner.class)
public class SqlContentProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * The cursor is closed even if the read throws; on an empty cursor moveToFirst fails, and
     * getInt then throws.
     */
    private static int firstInt(Cursor c, String column) {
        try {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex(column));
        } finally {
            c.close();
        }
    }

    private List<Integer> bestScores(int width, int height, int addType) {
        List<Integer> scores = new ArrayList<>();
        // Three colors and game type 0 match every row insertBest writes, and the scores are
        // collected in cursor order, so the list shows the sort.
        try (Cursor c = SqlContentProvider.queryBestMatch(context, 3, width, height, 0, addType, null)) {
            while (c.moveToNext()) {
                scores.add(c.getInt(c.getColumnIndex("best_score")));
            }
        }
        return scores;
    }

    private void insertBest(int width, int height, int addType, int score) {
        ContentValues values = new ContentValues();
        values.put("width", width);
        values.put("height", height);
        values.put("num_colors", 3);
        values.put("game_type", 0);
        values.put("add_type", addType);
        values.put("best_score", score);
        // A positive id parsed from the returned URI confirms a new row in the best table.
        assertTrue(ContentUris.parseId(resolver.insert(BestContract.CONTENT_URI, values)) > 0);
    }

    @Test
    public void levelWritesGoThroughTheBubblePathAndRefreshTheEpisodeView() {
        // Episode 2 has levels only up to 4, and episode 3 does not exist, matching three
        // four-level files.
        assertTrue(SqlContentProvider.existsEpisodeLevel(context, 2, 4));
        assertFalse(SqlContentProvider.existsEpisodeLevel(context, 2, 5));
        assertFalse(SqlContentProvider.existsEpisodeLevel(context, 3, 1));

        // queryEpisodeLevel supplies the row id that updateById later addresses.
        int id = firstInt(SqlContentProvider.queryEpisodeLevel(context, 0, 1, null), "_id");
        Cursor episodes = resolver.query(LevelsContract.CONTENT_URI, null, null, null, null);
        boolean[] changed = {false};
        // The observer watches the episode-view cursor while the write goes to the bubble URI, so
        // changed[0] turning true shows that level writes notify episode listeners.
        episodes.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ContentValues values = new ContentValues();
        values.put("best_score", 6); // thresholds 2, 4, 6, 8, 10
        // Exactly one row must change.
        assertEquals(1, SqlContentProvider.updateById(context, BubbleContract.CONTENT_URI, id, values));
        assertTrue(changed[0]);
        episodes.close();

        // A score of 6 meets three thresholds, so the level has 3 stars and episode 0's total
        // becomes 3.
        assertEquals(3, firstInt(SqlContentProvider.queryEpisodeLevel(context, 0, 1, null), "best_stars"));
        assertEquals(3, firstInt(resolver.query(LevelsContract.CONTENT_URI, null, null, null, null), "stars_count"));
        // the episode path is a read-only view
        assertEquals(-1, ContentUris.parseId(resolver.insert(LevelsContract.CONTENT_URI, values)));
    }

    @Test
    public void bestPathKeepsConfigurationsApartWithTheHighestScoreFirst() {
        // Two rows match 5x6 with add type 0. One has width and height swapped, and one has add
        // type 1, so neither of those two matches.
        insertBest(5, 6, 0, 20);
        insertBest(5, 6, 0, 40);
        insertBest(6, 5, 0, 30);
        insertBest(5, 6, 1, 50);
        assertEquals(Arrays.asList(40, 20), bestScores(5, 6, 0));

        // the selection the best scores screen deletes one configuration with, its values as arguments
        resolver.delete(BestContract.CONTENT_URI, "num_colors = ? and width = ? and height = ? and game_type = ? and add_type = ?",
                new String[] {"3", "5", "6", "0", "0"});
        // The delete removes both matching rows and leaves the swapped and add-type-1 rows
        // untouched.
        assertEquals(Arrays.asList(), bestScores(5, 6, 0));
        assertEquals(Arrays.asList(30), bestScores(6, 5, 0));
        assertEquals(Arrays.asList(50), bestScores(5, 6, 1));
    }
}
