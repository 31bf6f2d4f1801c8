/*
 * Robolectric tests of game play: the free game's scoring, undo and saved best score, the undo
 * button's place on a 10x10 board, and winning, losing and replaying levels of episode 0. Moves
 * are clicks on bubble views inside the R.id.bubble board. The score is shown in the action bar
 * title as "Score: N", so a changed title is how the tests know a move removed a group. After each
 * move the main looper is advanced three seconds so animations finish before the next click. Game
 * over is recognised by the dialog fragment tagged "picker_game_over".
 */
package com.melvavik.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import contract.BestContract;
import contract.BubbleContract;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void freeGameScoresUndoesAndSavesBestScoreAtGameOver() {
        // A 6x6 board with only two colours, so tapGroup can keep finding a group until the game
        // ends.
        AppDriver.preferences().getSharedPreferences().edit()
                .putString("board_size", "6").putString("num_colors", "2").apply();
        MainActivity activity = AppDriver.start();

        AppDriver.click(activity, R.id.button_play);
        assertNotNull(AppDriver.fragment(activity, "play_fragment"));
        ViewGroup board = activity.findViewById(R.id.bubble);
        // 6 x 6 = 36 bubble views.
        assertEquals(36, board.getChildCount());
        assertEquals("Score: 0", AppDriver.title(activity));
        assertFalse(undoEnabled(activity));

        tapGroup(activity, board);
        assertNotEquals("Score: 0", AppDriver.title(activity));
        assertTrue(undoEnabled(activity));
        // Undo after the single move restores score 0 and all 36 bubbles, and leaves nothing more
        // to undo.
        AppDriver.click(activity, R.id.undo);
        assertEquals("Score: 0", AppDriver.title(activity));
        assertEquals(36, board.getChildCount());
        assertFalse(undoEnabled(activity));

        // Bounded by the board's 36 bubbles; the loop stops as soon as the game-over dialog
        // appears.
        for (int taps = 0; taps < 36 && AppDriver.fragment(activity, "picker_game_over") == null; taps++) {
            tapGroup(activity, board);
        }
        assertNotNull(AppDriver.fragment(activity, "picker_game_over"));
        try (Cursor best = activity.getContentResolver().query(BestContract.CONTENT_URI, null, null, null, null)) {
            // Game over saves exactly one best row, whose score equals the final title and whose
            // width and colour count match the preferences.
            assertEquals(1, best.getCount());
            best.moveToFirst();
            assertEquals(AppDriver.title(activity), "Score: " + best.getInt(best.getColumnIndex("best_score")));
            assertEquals(6, best.getInt(best.getColumnIndex("width")));
            assertEquals(2, best.getInt(best.getColumnIndex("num_colors")));
        }
    }

    @Test
    public void undoButtonCoversNoBubbleOfATenByTenBoard() {
        AppDriver.preferences().getSharedPreferences().edit().putString("board_size", "10").apply();
        MainActivity activity = AppDriver.start();
        AppDriver.click(activity, R.id.button_play);

        ViewGroup board = activity.findViewById(R.id.bubble);
        assertEquals(100, board.getChildCount());
        Rect undo = rectInWindow(activity.findViewById(R.id.undo));
        // Each of the 100 bubbles must lie wholly outside the undo button's rectangle, both
        // measured in window coordinates.
        for (int i = 0; i < 100; i++) {
            assertFalse("bubble " + i, Rect.intersects(undo, rectInWindow(board.getChildAt(i))));
        }
    }

    @Test
    public void gameOverDialogStillOpensTheNextLevelAfterTheScreenTurns() {
        MainActivity activity = AppDriver.start();
        // Level 1 of episode 0 is won by a single tap on the bubble with id 0, as the next test
        // shows, so the game-over dialog is open before the screen turns.
        activity.showPlay(0, 1);
        AppDriver.idle();
        activity.findViewById(0).performClick();
        AppDriver.idle();

        // turnScreen recreates the activity, so the dialog fragment must be looked up again in the
        // new one; its positive button must still lead to level 2.
        activity = AppDriver.turnScreen();
        DialogFragment gameOver = (DialogFragment) AppDriver.fragment(activity, "picker_game_over");
        ((AlertDialog) gameOver.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("Level: 2", ((TextView) activity.findViewById(R.id.level)).getText().toString());
    }

    @Test
    public void winningLevelOneSavesStarsUnlocksAndOffersNextLevel() {
        MainActivity activity = AppDriver.start();

        activity.showPlay(0, 1);
        AppDriver.idle();
        ViewGroup board = activity.findViewById(R.id.bubble);
        // Level 1 has six bubbles.
        assertEquals(6, board.getChildCount());
        board.findViewById(0).performClick();
        AppDriver.idle();

        DialogFragment gameOver = (DialogFragment) AppDriver.fragment(activity, "picker_game_over");
        TextView title = gameOver.getDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.gameover_title_win), title.getText().toString());
        // The win raises the stored level for episode 0 to 1; the losing test below leaves it at
        // 0.
        assertEquals(1, AppDriver.preferences().getLastPlayedLevel(0));
        try (Cursor level = activity.getContentResolver().query(BubbleContract.CONTENT_URI, null,
                "episode = ? and level = ?", new String[] {"0", "1"}, null)) {
            level.moveToFirst();
            // The level row now holds the winning score 2 and one star.
            assertEquals(2, level.getInt(level.getColumnIndex("best_score")));
            assertEquals(1, level.getInt(level.getColumnIndex("best_stars")));
        }

        ((AlertDialog) gameOver.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The positive button loads level 2 into the same board view, which now holds 25 bubbles.
        assertEquals(25, board.getChildCount());
        assertEquals("Level: 2", ((TextView) activity.findViewById(R.id.level)).getText().toString());
    }

    @Test
    public void losingLevelFourUnlocksNothingAndReplayRestartsIt() {
        MainActivity activity = AppDriver.start();

        activity.showPlay(0, 4);
        AppDriver.idle();
        ViewGroup board = activity.findViewById(R.id.bubble);
        // The smallest group each time: 82 points, 84 are needed.
        for (int cell : new int[]{1, 4, 7, 9, 16, 20, 23, 36, 37, 39, 49, 3, 58, 43, 51, 43, 59, 61, 62, 61, 35, 30}) {
            String before = AppDriver.title(activity);
            // Cells are found by view id, and each click must change the title, so a click that
            // removes nothing fails at once.
            board.findViewById(cell).performClick();
            assertNotEquals(before, AppDriver.title(activity));
            // Three seconds of looper time let the removal animation finish before the next click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        DialogFragment gameOver = (DialogFragment) AppDriver.fragment(activity, "picker_game_over");
        TextView title = gameOver.getDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.gameover_title_lose), title.getText().toString());
        assertEquals(0, AppDriver.preferences().getLastPlayedLevel(0));
        try (Cursor level = activity.getContentResolver().query(BubbleContract.CONTENT_URI, null,
                "episode = ? and level = ?", new String[] {"0", "4"}, null)) {
            level.moveToFirst();
            // The losing score 82 is still saved as the level's best, but with no stars.
            assertEquals(82, level.getInt(level.getColumnIndex("best_score")));
            assertEquals(0, level.getInt(level.getColumnIndex("best_stars")));
        }

        ((AlertDialog) gameOver.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("Score: 0", AppDriver.title(activity));
        // On a loss the positive button replays level 4 from score 0 with all 64 bubbles.
        assertEquals(64, board.getChildCount());
    }

    private static Rect rectInWindow(View view) {
        // Window coordinates put the undo button and the bubbles in one frame although they sit in
        // different parents; a 30x40 view at (10, 20) becomes Rect(10, 20, 40, 60).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The undo menu item and the undo button are enabled together. */
    private static boolean undoEnabled(MainActivity activity) {
        MenuItem undo = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_undo);
        // Asserting equality here means every undo check covers both the menu item and the button.
        assertEquals(undo.isEnabled(), activity.findViewById(R.id.undo).isEnabled());
        return undo.isEnabled();
    }

    /** Taps the bubbles in turn until one removes a group, then lets the animations end. */
    private static void tapGroup(MainActivity activity, ViewGroup board) {
        String before = AppDriver.title(activity);
        // Clicks children in index order and stops at the first click that changes the score; if
        // none does, the assertion below fails.
        for (int i = 0; i < board.getChildCount() && before.equals(AppDriver.title(activity)); i++) {
            board.getChildAt(i).performClick();
        }
        assertNotEquals(before, AppDriver.title(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
