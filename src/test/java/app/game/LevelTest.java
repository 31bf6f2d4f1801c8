/*
 * Runs Level against the application's real level resources, content provider and preferences. It
 * covers star thresholds, the best-score list of each configuration, unlocking of the next level,
 * the JSON round trip with undo, and validate. The helpers reach the private board by reflection
 * to tap it, set a score by editing the JSON and parsing it back, and save free games of three
 * colours with game and add type 0. They read the best-score column in the order the provider
 * returns.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.melvavik.bubbles.MainApplication;
import com.melvavik.bubbles.game.MoveInfo;
import com.melvavik.bubbles.sql.SqlContentProvider;

import core.GamePreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken from the application, so Level.save and the assertions read the same preferences.
     */
    private final GamePreferences prefs = ((MainApplication) context).getPreferences();

    // The board a player taps through the view
    private static GameBoard boardOf(Level level) throws ReflectiveOperationException {
        // Tied to the field name board; renaming that field breaks these tests.
        Field field = Level.class.getDeclaredField("board");
        field.setAccessible(true);
        return (GameBoard) field.get(level);
    }

    private Level withScore(Level level, int score) throws JSONException {
        JSONObject json = level.toJson();
        json.getJSONObject("board").put("score", score);
        // Only the board's score changes; colours and moves are carried over unchanged.
        return Level.fromJson(json.toString());
    }

    private void saveFreeGame(int width, int height, int score) throws JSONException {
        // save is asserted true even for a score that does not enter the list, as with 5 below, so
        // true does not mean a row was written.
        assertTrue(withScore(Level.createLevel(context, width, height, 3, 0, 0), score).save(context, prefs));
    }

    private List<Integer> bestScores(int width, int height) {
        List<Integer> scores = new ArrayList<>();
        // Filters on three colours, the given size and game and add type 0. The assertions expect
        // the rows highest score first.
        try (Cursor c = SqlContentProvider.queryBestMatch(context, 3, width, height, 0, 0, null)) {
            while (c.moveToNext()) {
                scores.add(c.getInt(c.getColumnIndex("best_score")));
            }
        }
        return scores;
    }

    private static void assertInvalid(JSONObject json) {
        Level level = Level.fromJson(json.toString());
        assertNotNull(level);
        // fromJson must still parse the data; only validate may reject it.
        assertThrows(RuntimeException.class, level::validate);
    }

    @Test
    public void starsFollowTheFiveThresholds() throws JSONException {
        Level level = Level.loadLevel(context, 0, 2); // thresholds 106, 152, 197, 243, 304
        int[] scores = {105, 106, 151, 152, 197, 243, 303, 304};
        int[] stars = {0, 1, 1, 2, 3, 4, 4, 5};
        for (int i = 0; i < scores.length; i++) {
            // Each threshold counts once it is reached exactly: 105 gives no star and 106 gives
            // one, and 303 stays at 4 stars because it is below the fifth threshold of 304.
            assertEquals("score " + scores[i], stars[i], withScore(level, scores[i]).getStars());
        }
    }

    @Test
    public void freeGameScoresKeepTheTopSevenPerConfiguration() throws JSONException {
        saveFreeGame(6, 6, 1);
        for (int score = 10; score <= 70; score += 10) {
            // The seven scores 10 to 70 fill the 5x5 list; the 6x6 game belongs to another
            // configuration and is kept apart.
            saveFreeGame(5, 5, score);
        }
        saveFreeGame(5, 5, 40); // same score: its row is rewritten
        saveFreeGame(5, 5, 5);  // under the 7th: not saved
        // The repeated 40 still leaves seven entries.
        assertEquals(Arrays.asList(70, 60, 50, 40, 30, 20, 10), bestScores(5, 5));

        saveFreeGame(5, 5, 15); // replaces the 7th
        assertEquals(Arrays.asList(70, 60, 50, 40, 30, 20, 15), bestScores(5, 5));
        assertEquals(Arrays.asList(1), bestScores(6, 6));
        // getBestScore returns the top entry, 70, of the level's own configuration.
        assertEquals(70, Level.createLevel(context, 5, 5, 3, 0, 0).getBestScore());
    }

    @Test
    public void solvingALevelSavesItsBestScoreAndUnlocksTheNextLevel() throws Exception {
        assertTrue(Level.loadLevel(context, 0, 2).save(context, prefs)); // score 0 is under req_score1
        // Score 0 moves nothing forward, so the last played level of episode 0 stays 0.
        assertEquals(0, prefs.getLastPlayedLevel(0));

        Level level = Level.loadLevel(context, 0, 1);
        boardOf(level).select(0); // the pair scores 2 = req_score1 and ends the game
        assertTrue(level.save(context, prefs));
        assertEquals(1, prefs.getLastPlayedLevel(0));
        assertEquals(0, prefs.getLastPlayedLevel(1));
        try (Cursor c = SqlContentProvider.queryEpisodeLevel(context, 0, 1, null)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndex("best_score")));
            assertEquals(1, c.getInt(c.getColumnIndex("best_stars")));
            assertFalse(c.isNull(c.getColumnIndex("datetime")));
        }

        // replaying an earlier level keeps the progress already made
        prefs.setLastPlayedLevel(0, 3);
        level = Level.loadLevel(context, 0, 1);
        boardOf(level).select(0);
        level.save(context, prefs);
        // The stored 3 is kept: replaying level 1 does not lower the last played level.
        assertEquals(3, prefs.getLastPlayedLevel(0));
    }

    @Test
    public void aGameSurvivesTheJsonRoundTripWithItsUndoHistory() throws Exception {
        Level level = Level.loadLevel(context, 2, 3); // 6x6, game type 2
        String start = level.toJson().getJSONObject("board").getString("colors");
        GameBoard board = boardOf(level);
        // Taps every cell in order. Taps on single bubbles or emptied cells add nothing, so the
        // history holds only real removals.
        for (int i = 0; i < 36; i++) {
            board.select(i);
        }
        String json = level.toJson().toString();
        Level copy = Level.fromJson(json);
        // Equal strings show that parsing and writing back lose nothing, moves included.
        assertEquals(json, copy.toJson().toString());

        assertTrue(copy.canUndo());
        copy.resetBoard();
        assertEquals(0, copy.getScore());
        assertEquals(start, copy.toJson().getJSONObject("board").getString("colors"));
    }

    @Test
    public void validateRejectsCellsOutsideTheColorsAndMovesOffTheBoard() throws JSONException {
        String good = Level.loadLevel(context, 0, 2).toJson().toString(); // 5x5, 3 colours
        JSONObject json = new JSONObject(good);
        // a bubble that came in from above the board is a legal move
        json.getJSONObject("board").getJSONArray("moves")
                .put(new JSONArray().put(new MoveInfo(1, 0, -1, 0, 0).packToLong()));
        Level level = Level.fromJson(json.toString());
        assertNotNull(level);
        level.validate();

        // 4 lies above the three colours and -1 below the empty value 0; each is written into cell
        // 3.
        for (int color : new int[] {4, -1}) {
            json = new JSONObject(good);
            json.getJSONObject("board").getJSONArray("colors").put(3, color);
            assertInvalid(json);
        }
        // Each of these moves has a coordinate of 5, one past the last index 4 of the 5x5 board,
        // unlike the -1 above the board that was accepted earlier.
        for (MoveInfo move : new MoveInfo[] {new MoveInfo(1, 0, 0, 5, 0), new MoveInfo(1, 0, 5, 0, 0)}) {
            json = new JSONObject(good);
            json.getJSONObject("board").getJSONArray("moves").put(new JSONArray().put(move.packToLong()));
            assertInvalid(json);
        }
    }
}
