/*
 * Opens BubbleDatabaseHelper databases at chosen versions and inspects the tables with raw SQL.
 * The tests cover creation from the level asset files, the level update applied for the current
 * version, and upgrades and downgrades. play() writes one level best score and one free-game
 * record, so the SCORES query shows whether they survive a version change. Reusing a file name
 * with a new version makes SQLiteOpenHelper upgrade or downgrade instead of create.
 */
package com.melvavik.bubbles.sql;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BubbleDatabaseHelperTest {
    // sum of the level best scores, level count, count of free game records
    private static final String SCORES =
            "select (select sum(best_score) from bubble), (select count(*) from bubble), (select count(*) from best)";

    /**
     * Each call builds a new helper, but the file keeps its name across calls within a test, so
     * closing and reopening it at another version runs the upgrade or downgrade path.
     */
    private static SQLiteDatabase open(String name, int version) {
        return new BubbleDatabaseHelper(RuntimeEnvironment.getApplication(), name, version).getWritableDatabase();
    }

    // Rows as "a,b;c,d"
    private static String rows(SQLiteDatabase db, String sql, String... args) {
        StringBuilder text = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Rows (1,2) and (3,4) give "1,2;3,4": the first column of the first row has
                    // no prefix, the first column of a later row gets ";", and any other column
                    // gets ",".
                    text.append(i == 0 ? (c.isFirst() ? "" : ";") : ",").append(c.getString(i));
                }
            }
        }
        return text.toString();
    }

    private static void play(SQLiteDatabase db) {
        // Sets level 1 of episode 0 to best score 10 and adds one free-game record scoring 40, so
        // SCORES reads "10,12,1" while both remain.
        db.execSQL("update bubble set best_score = ? where episode = ? and level = ?", new Object[] {10, 0, 1});
        db.execSQL("insert into best (width, height, num_colors, game_type, add_type, best_score) values (?, ?, ?, ?, ?, ?)",
                new Object[] {5, 5, 3, 0, 0, 40});
    }

    @Test
    public void createLoadsTheThreeLevelFilesAsEpisodesNumberedFromOne() {
        SQLiteDatabase db = open("create.db", 6);
        // Each of the three episodes holds levels 1 to 4, and its highest game type equals its
        // episode number.
        assertEquals("0,1,4,0;1,1,4,1;2,1,4,2", rows(db,
                "select episode, min(level), max(level), max(game_type) from bubble group by episode order by episode"));
        // Episode 0 level 1 keeps width 3, height 2, 3 colors, game type 0, required scores 2 and
        // 10 at the ends, data "AABBCA" and best score 0.
        assertEquals("3,2,3,0,2,10,AABBCA,0", rows(db, "select width, height, num_colors, game_type, req_score1,"
                + " req_score5, data, best_score from bubble where episode = ? and level = ?", "0", "1"));

        String episodes = "select _id, levels_count, stars_count, solved_count from episode_view";
        assertEquals("0,4,0,0;1,4,0,0;2,4,0,0", rows(db, episodes));
        // thresholds 2, 4, 6, ...
        db.execSQL("update bubble set best_score = ? where episode = ? and level = ?", new Object[] {4, 1, 1});
        // A best score of 4 meets two thresholds, so episode 1 counts 2 stars and 1 solved level
        // while the others stay at zero.
        assertEquals("0,4,0,0;1,4,2,1;2,4,0,0", rows(db, episodes));
    }

    @Test
    public void createAppliesTheLevelUpdateOfTheCurrentVersion() throws Exception {
        // Episode 3 of the first file set, as the full game ships it (levels from 2501), and the
        // one-line update for level 3402; the other asset files are missing.
        AssetManager assets = mock(AssetManager.class);
        // The thousand identical lines let any level in the range be compared with the single
        // updated line, and other names throw FileNotFoundException the way a missing asset does.
        when(assets.open(anyString())).thenAnswer(call -> {
            String name = call.getArgument(0);
            String text = name.equals("01_Normal_3.txt") ? "3,2,3,0,2,4,6,8,10,AABBCA\n".repeat(1000)
                    : name.equals("01_Normal_3402.txt") ? "3,2,3,0,2,4,6,8,10,CCBBCA\n" : null;
            if (text == null) {
                throw new FileNotFoundException(name);
            }
            return new ByteArrayInputStream(text.getBytes());
        });
        // Only getAssets is replaced, so the helper reads the mocked files while everything else
        // comes from the application context.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        SQLiteDatabase db = new BubbleDatabaseHelper(context, "update.db", 6).getWritableDatabase();
        // Level 3402 alone carries CCBBCA, and exactly one row exists for it, so the update
        // replaced the loaded row while its neighbours kept the file's data.
        assertEquals("3401,AABBCA;3402,CCBBCA;3403,AABBCA", rows(db, "select level, data from bubble"
                + " where episode = ? and level between ? and ? order by level", "0", "3401", "3403"));
    }

    @Test
    public void upgradeThatOnlyAddsEpisodesKeepsBestScores() {
        SQLiteDatabase db = open("upgrade.db", 1);
        play(db);
        db.close();
        // 1 -> 6 adds the episode files of later versions, which this build does not ship
        db = open("upgrade.db", 6);
        // Both the level best score and the free-game record survive, and the 12 levels are the
        // three files of four levels each.
        assertEquals("10,12,1", rows(db, SCORES));
    }

    @Test
    public void unlistedUpgradeAndDowngradeRebuildTheLevelsAndLoseBestScores() {
        SQLiteDatabase db = open("rebuild.db", 6);
        play(db);
        db.close();
        // Version 7 has no listed upgrade step, so the levels are rebuilt: still 12 levels, but
        // the score sum and the record count drop to 0. Reopening at 6 is a downgrade and ends the
        // same way.
        db = open("rebuild.db", 7);
        assertEquals("0,12,0", rows(db, SCORES));

        play(db);
        db.close();
        db = open("rebuild.db", 6);
        assertEquals("0,12,0", rows(db, SCORES));
    }
}
