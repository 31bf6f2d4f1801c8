/*
 * Drives GameBoard through select, undo and undoAll on small boards built from JSON. Each cell is
 * read back as a colour in row-major order, index y * width + x, with 0 for an empty cell. The
 * hand-made 3x3 cases pin down scoring, gravity per game type, refill per add type, merging of
 * moves and game over. A seeded random run checks that the moves reported to onPiecesAdded replay
 * to the board the GameBoard holds, and that undo after a JSON round trip restores the grid.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvavik.bubbles.game.MoveInfo;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {
    // 3x3, colour 1 forms the group (1,0) (1,1) (2,1) (1,2) of four bubbles
    private static final int[] GRID = {
            2, 1, 3,
            3, 1, 1,
            2, 1, 3};

    /**
     * Height is colors.length / width, so the number of colours given must be a multiple of width.
     * Every board has three colours, score 0 and no recorded moves.
     */
    private static GameBoard board(int width, int gameType, int addType, int... colors) throws JSONException {
        JSONObject json = new JSONObject().put("width", width).put("height", colors.length / width)
                .put("numColors", 3).put("gameType", gameType).put("addType", addType).put("score", 0)
                .put("colors", new JSONArray(colors)).put("moves", new JSONArray());
        return new GameBoard(json);
    }

    /**
     * Reads the grid through getColorAt in index order, so whole boards can be compared with
     * assertArrayEquals.
     */
    private static int[] cells(GameBoard board) {
        int[] cells = new int[board.getWidth() * board.getHeight()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = board.getColorAt(i);
        }
        return cells;
    }

    // -1 in expected marks a cell the refill must fill with some colour 1..3
    private static void assertRefilled(int[] expected, GameBoard board) {
        for (int i = 0; i < expected.length; i++) {
            int color = board.getColorAt(i);
            if (expected[i] == -1) {
                assertTrue("cell " + i + " is " + color, color >= 1 && color <= 3);
            } else {
                assertEquals("cell " + i, expected[i], color);
            }
        }
    }

    @Test
    public void removingAGroupScoresNTimesNMinusOneAndIgnoresSinglesAndEmptyCells() throws JSONException {
        GameBoard board = board(3, 0, 0, GRID);
        // Cell 0 holds a lone 2, so the tap changes nothing and leaves no undo step.
        board.select(0);
        assertArrayEquals(GRID, cells(board));
        assertFalse(board.hasUndo());

        board.select(5);
        // Cell 5 is (2, 1), part of the four-bubble group, so the score is 4 * 3 = 12.
        assertEquals(12, board.getScore());
        // (0, 0) and (0, 1) are now empty neighbours; tapping them must not record a step
        board.select(0);
        assertEquals(12, board.getScore());
        board.undo();
        assertFalse(board.hasUndo());
    }

    @Test
    public void gravitySettlesEachGameType() throws JSONException {
        int[][] expected = {
                {0, 2, 0, 0, 3, 3, 0, 2, 3},  // 0: columns fall, the empty column is closed from the left
                {0, 0, 2, 0, 3, 3, 0, 2, 3},  // 1: columns fall, then rows slide right
                {0, 0, 3, 0, 2, 3, 0, 2, 3}}; // 2: rows slide right, then columns fall
        for (int gameType = 0; gameType < 3; gameType++) {
            GameBoard board = board(3, gameType, 0, GRID);
            // Column 0 holds 2, 3, 2 and column 2 holds 3, 1, 3. In type 0, column 2 falls to 0,
            // 3, 3, and the emptied middle column is filled by column 0 shifting right.
            board.select(1);
            assertArrayEquals("game type " + gameType, expected[gameType], cells(board));
        }
    }

    @Test
    public void refillFillsEmptyTopRowsOrLeftColumnsAndUndoTakesTheNewBubblesBack() throws JSONException {
        int[] topRow = {1, 1, 1, 1, 2, 3, 2, 3, 2};
        GameBoard board = board(3, 0, 1, topRow);
        // Cells 0, 1, 2 and 3 hold the group of 1s, worth 4 * 3 = 12. Undo must take that score
        // back to 0 along with the refilled row.
        board.select(0);
        // the new top row settles: its first bubble drops into the hole left at (0, 1)
        assertRefilled(new int[] {0, -1, -1, -1, 2, 3, 2, 3, 2}, board);
        board.undo();
        assertArrayEquals(topRow, cells(board));
        assertEquals(0, board.getScore());

        board = board(3, 0, 2, GRID);
        board.select(1);
        // Game type 0 leaves the first expected grid of the gravity test. Add type 2 then fills
        // the emptied left column, cells 0, 3 and 6, while cell 2 stays empty.
        assertRefilled(new int[] {-1, 2, 0, -1, 3, 3, -1, 2, 3}, board);
        board.undoAll();
        assertArrayEquals(GRID, cells(board));
    }

    @Test
    public void chainedMovesOfOneBubbleAreMergedIntoOneMove() throws JSONException {
        GameBoard board = board(3, 1, 0, GRID);
        board.select(1);
        // the bubble at (0, 0) falls to (1, 0) with the columns and slides on to (2, 0) with the rows
        JSONArray step = board.toJson().getJSONArray("moves").getJSONArray(0);
        assertEquals(8, step.length());
        boolean merged = false;
        for (int i = 0; i < step.length(); i++) {
            MoveInfo move = new MoveInfo(step.getLong(i));
            if (move.startX == 0 && move.startY == 0) {
                merged = move.endX == 2 && move.endY == 0;
            }
        }
        assertTrue(merged);
    }

    @Test
    public void everyTapRecordsOneNetMovePerBubbleAndUndoOfTheSavedGameRestoresTheBoard() throws JSONException {
        // A fixed seed, so a failure repeats from run to run.
        Random random = new Random(8);
        for (int gameType = 0; gameType < 3; gameType++) {
            for (int addType = 1; addType <= 2; addType++) {
                GameBoard board = new GameBoard(15, 15, 3, gameType, addType);
                for (int tap = 0; tap < 400 && !board.isGameOver(); tap++) {
                    int[] before = cells(board);
                    // A one-element array, so the anonymous listener can hand the moves out.
                    List<MoveInfo>[] added = new List[1];
                    board.addListener(new GameBoard.BoardListener() {
                        public void onPiecesMoved(List<MoveInfo> moves) { }
                        public void onScoreGained(int score, int total, int bX, int bY) { }
                        public void onPiecesAdded(List<MoveInfo> moves) { added[0] = moves; }
                        public void onGameOver(int score) { }
                    });
                    // Taps on single bubbles or empty cells change nothing, so random cells are
                    // tried until a tap makes the board report added pieces.
                    while (added[0] == null) {
                        board.select(random.nextInt(before.length));
                    }
                    // what the view does with the moves: lift every bubble off its origin, then
                    // put it down at its end
                    int[] moved = before.clone();
                    // Every origin is cleared before any end is written, so a bubble landing where
                    // another started is not wiped by a later clear. Each move's kind must match
                    // the colour that was at its origin.
                    for (MoveInfo move : added[0]) {
                        if (!move.startsOffBoard()) {
                            assertEquals(before[board.indexOf(move.startX, move.startY)], move.kind);
                            moved[board.indexOf(move.startX, move.startY)] = 0;
                        }
                    }
                    for (MoveInfo move : added[0]) {
                        if (!move.endsOffBoard()) {
                            moved[board.indexOf(move.endX, move.endY)] = move.kind;
                        }
                    }
                    assertArrayEquals("game type " + gameType + ", add type " + addType, cells(board), moved);
                    // On every other tap the board is rebuilt from its own JSON before undo, so
                    // the restored grid also checks the saved move history. The undone board then
                    // carries on in the loop.
                    if (tap % 2 == 0) {
                        board = new GameBoard(board.toJson());
                        board.undo();
                        assertArrayEquals("undo, game type " + gameType + ", add type " + addType, before, cells(board));
                    }
                }
            }
        }
    }

    @Test
    public void undoStepsBackOneTapAtATimeAndUndoAllRestoresTheStart() throws JSONException {
        GameBoard board = board(3, 1, 0, GRID);
        board.select(1);
        int[] afterFirstTap = cells(board);
        board.select(4);
        // After the first tap in type 1 the grid is 0, 0, 2 / 0, 3, 3 / 0, 2, 3. Cell 4 joins (1,
        // 1), (2, 1) and (2, 2), three bubbles worth 3 * 2 = 6, so the total is 12 + 6 = 18.
        assertEquals(18, board.getScore());

        board.undo();
        assertArrayEquals(afterFirstTap, cells(board));
        assertEquals(12, board.getScore());

        board.select(4);
        board.undoAll();
        assertArrayEquals(GRID, cells(board));
        assertEquals(0, board.getScore());
        assertFalse(board.hasUndo());
    }

    @Test
    public void gameIsOverWhenNoBubbleHasANeighbourOfItsColor() throws JSONException {
        // Six colours at width 3 make each board two rows high. The cases put the only pair in the
        // board's last column or last row.
        assertTrue(board(3, 0, 0, 1, 2, 1, 2, 1, 2).isGameOver());
        assertFalse(board(3, 0, 0, 1, 2, 3, 2, 1, 3).isGameOver()); // pair in the last column
        assertFalse(board(3, 0, 0, 1, 2, 1, 2, 1, 1).isGameOver()); // pair in the last row
        assertTrue(board(3, 0, 0, 1, 2, 0, 2, 1, 0).isGameOver());  // empty cells never pair
        assertTrue(board(3, 0, 0, 0, 0, 0, 0, 0, 0).isGameOver());
    }
}
