/*
 * Keeps a width x height grid of cells, 0 for empty and 1..numColors for a color, stored row by
 * row so cell (col,row) sits at index col + row*width. removeGroup, also reached through select,
 * makes a move: collectGroup clears a connected same-color group, the board scores it, then
 * compacts itself with settleColumns and/or settleRows according to gameType and refills empty
 * edge rows or columns according to addType. Every step of a move goes into one list, and
 * mergeMoves joins the steps of each piece before the list is pushed as one undo entry. undo and
 * undoAll pop entries and replay them backwards through revertMoves. Registered BoardListeners
 * hear about each change, and the board, score and undo stack can be rebuilt from a database
 * Cursor, a Parcel or JSON.
 */
package app.game;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvavik.bubbles.game.MoveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBoard implements Parcelable {
    private int width;
    private int height;
    private int numColors;
    private int[] colors;
    private int gameType;
    private int addType;
    private int score = 0;
    private Stack<ArrayList<MoveInfo>> moves;
    private List<BoardListener> listeners = new ArrayList<BoardListener>();
    
    /**
     * Builds the board from the current cursor row: the "data" string holds one letter per cell in
     * index order, with 'A' giving 1 and 'B' giving 2. It must have at least width*height
     * characters or charAt throws. addType is always 0 for boards read this way, and the undo
     * stack starts empty.
     */
    public GameBoard(Cursor c) {
        width = c.getInt(c.getColumnIndex("width"));
        height = c.getInt(c.getColumnIndex("height"));
        numColors = c.getInt(c.getColumnIndex("num_colors"));
        gameType = c.getInt(c.getColumnIndex("game_type"));
        addType = 0;
        // Only the color count is checked here, not the cell values; validate checks those.
        if (numColors < 1 || numColors > 9) throw new RuntimeException("Illegal colors count");
        String data = c.getString(c.getColumnIndex("data"));
        colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = data.charAt(i) - 'A' + 1;
        }
        moves = new Stack<ArrayList<MoveInfo>>();
    }

    /**
     * Creates a random board with score 0 and no undo entries.
     */
    public GameBoard(int width, int height, int numColors, int gameType, int addType) {
        this.width = width;
        this.height = height;
        this.numColors = numColors;
        if (numColors < 1 || numColors > 9) throw new RuntimeException("Illegal colors count");
        this.gameType = gameType;
        this.addType = addType;
        colors = new int[width * height];
        moves = new Stack<ArrayList<MoveInfo>>();
        // Regenerate until the board has at least one removable group
        do {
            for (int i = 0; i < colors.length; i++) {
                // Math.random() is below 1, so each cell falls in 1..numColors; with 3 colors it
                // is 1, 2 or 3.
                this.colors[i] = 1 + (int)(this.numColors * Math.random());
            }
        } while (isGameOver());
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. Listeners are not carried across, so a restored board starts with
     * none.
     */
    public GameBoard(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        numColors = in.readInt();
        gameType = in.readInt();
        addType = in.readInt();
        score = in.readInt();
        colors = new int[width * height];
        in.readIntArray(colors);
        // The entry count comes first, then one typed list per undo entry from the bottom of the
        // stack upward, so pushing them in read order rebuilds the stack as it was.
        int nMoves = in.readInt();
        moves = new Stack<ArrayList<MoveInfo>>();
        for (int i = 0; i < nMoves; i++) {
            ArrayList<MoveInfo> movement = new ArrayList<MoveInfo>();
            in.readTypedList(movement, MoveInfo.CREATOR);
            moves.push(movement);
        }
    }

    /**
     * Reverse of toJson. Each step comes back from the long that MoveInfo.packToLong produced.
     */
    public GameBoard(JSONObject jObj) throws JSONException {
        width = jObj.getInt("width");
        height = jObj.getInt("height");
        numColors = jObj.getInt("numColors");
        gameType = jObj.getInt("gameType");
        addType = jObj.getInt("addType");
        score = jObj.getInt("score");
        JSONArray colorsArray = jObj.getJSONArray("colors");
        // A colors array of the wrong size is rejected before any cell is read; cell values are
        // checked only by validate.
        if (width * height != colorsArray.length()) {
            throw new RuntimeException("Invalid colors array length.");
        }
        colors = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            colors[i] = colorsArray.getInt(i);
        }
        JSONArray movesArray = jObj.getJSONArray("moves");
        moves = new Stack<ArrayList<MoveInfo>>();
        for (int i = 0; i < movesArray.length(); i++) {
            JSONArray movement = movesArray.getJSONArray(i);
            ArrayList<MoveInfo> moveList = new ArrayList<MoveInfo>();
            for (int j = 0; j < movement.length(); j++) {
                moveList.add(new MoveInfo(movement.getLong(j)));
            }
            moves.push(moveList);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Example with width 5: index 12 gives column 2, and getRow gives row 2.
     */
    public int getColumn(int index) {
        return index % width;
    }

    public int getRow(int index) {
        return index / width;
    }

    public int getColor(int col, int row) {
        return colors[col + row * width];
    }

    protected void setCell(int col, int row, int value) {
        colors[col + row * width] = value;
    }

    public boolean isEmpty(int col, int row) {
        return colors[col + row * width] == 0;
    }

    public int getColorAt(int pos) {
        return colors[pos];
    }

    public int indexOf(int col, int row) {
        return col + row * width;
    }

    /**
     * True when the cell holds a color and at least one of its four orthogonal neighbours has the
     * same color, which means it belongs to a group of two or more. Diagonal neighbours do not
     * count.
     */
    private boolean canRemove(int col, int row) {
        if (isEmpty(col, row)) return false;
        if (col - 1 >= 0 && getColor(col, row) == getColor(col - 1, row)) return true;
        if (col + 1 < width && getColor(col, row) == getColor(col + 1, row)) return true;
        if (row - 1 >= 0 && getColor(col, row) == getColor(col, row - 1)) return true;
        return row + 1 < height && getColor(col, row) == getColor(col, row + 1);
    }

    /**
     * pos is a flat index of the kind indexOf returns.
     */
    public void select(int pos) {
        removeGroup(getColumn(pos), getRow(pos));
    }

    // Joins a piece's move with the moves that continue from its target cell, one net move each
    private void mergeMoves(List<MoveInfo> moves) {
        // Example: the steps (1,0)->(1,2) and, later, (1,2)->(3,2) become the single step
        // (1,0)->(3,2).
        int i = 0;
        while (i < moves.size()) {
            int j = i + 1;
            while (j < moves.size()) {
                MoveInfo move1 = moves.get(i);
                MoveInfo move2 = moves.get(j);
                // Only non-removal moves chain. The list holds the steps in the order they ran, so
                // the first later step out of the target cell is this piece's own; the search goes
                // on after it for the rest of the chain. The merged move keeps its own origin and
                // color.
                if (!move1.endsOffBoard() && !move2.endsOffBoard() && move1.endX == move2.startX && move1.endY == move2.startY) {
                    move1.endX = move2.endX;
                    move1.endY = move2.endY;
                    moves.remove(j);
                    // j is not advanced, because the next step has shifted into slot j and must be
                    // checked against move1's new end.
                    continue;
                }
                j++;
            }
            i++;
        }
    }

    /**
     * The color is read before the source is cleared, so both the recorded step and the target
     * cell get it.
     */
    private MoveInfo movePiece(int fromX, int fromY, int toX, int toY) {
        int color = getColor(fromX, fromY);
        MoveInfo move = new MoveInfo(color, fromX, fromY, toX, toY);
        setCell(fromX, fromY, 0);
        setCell(toX, toY, color);
        return move;
    }

    /**
     * Pushes pieces to the right within each row and drops rows down over rows that are wholly
     * empty. Rows are scanned bottom up and each row right to left. spaces counts the empty cells
     * already passed to a piece's right, and offset counts the wholly empty rows found below. Each
     * piece moves right by spaces and down by offset. Example, one row of width 4 reading A 0 B 0:
     * B moves right 1 and A moves right 2, giving 0 0 A B.
     */
    private void settleRows(List<MoveInfo> moves) {
        int offset = 0;
        for (int y = height - 1; y >= 0; y--) {
            boolean emptyRow = true;
            int spaces = 0;
            for (int x = width - 1; x >= 0; x--) {
                if (isEmpty(x, y)) {
                    spaces++;
                } else {
                    if (spaces > 0 || offset > 0) {
                        // A target is always a cell already scanned, either to the right in this
                        // row or in a row below, so a piece that has moved is never picked up
                        // again.
                        moves.add(movePiece(x, y, x + spaces, y + offset));
                    }
                    emptyRow = false;
                }
            }
            if (emptyRow) {
                offset++;
            }
        }
    }

    /**
     * Mirror of settleRows. Columns are scanned right to left and cells bottom up, so each piece
     * drops by the empty cells below it and shifts right by the wholly empty columns to its right.
     * Example, a column of height 4 reading A 0 B 0 from top to bottom: B falls 1 and A falls 2,
     * giving 0 0 A B. If one empty column lay to its right, both pieces would also move right by
     * 1.
     */
    private void settleColumns(List<MoveInfo> moves) {
        int offset = 0;
        for (int x = width - 1; x >= 0; x--) {
            boolean emptyColumn = true;
            int spaces = 0;
            for (int y = height - 1; y >= 0; y--) {
                if (isEmpty(x, y)) {
                    spaces++;
                } else {
                    if (offset > 0 || spaces > 0) {
                        moves.add(movePiece(x, y, x + offset, y + spaces));
                    }
                    emptyColumn = false;
                }
            }
            if (emptyColumn) {
                offset++;
            }
        }
    }

    /**
     * A removal is recorded with end (-1,-1) and the piece's color, then the cell is cleared.
     */
    private MoveInfo removeCell(int col, int row) {
        MoveInfo move = new MoveInfo(getColor(col, row), col, row, -1, -1);
        setCell(col, row, 0);
        return move;
    }

    /**
     * n*(n-1) for a group of n >= 2, so 2 pieces score 2 and 5 pieces score 20. revertMoves
     * subtracts bonusScore of the number of off-board-ending steps it finds.
     */
    private int bonusScore(int removed) {
        if (removed < 2) {
            return 0;
        }
        return removed * (removed - 1);
    }

    /**
     * Undoes one move list in three stages: it clears every on-board end cell, writes each
     * on-board start cell back with the step's kind, then takes back the score. Steps that start
     * off the board, such as spawned pieces, are only cleared.
     */
    private void revertMoves(List<MoveInfo> moves) {
        int removed = 0;
        for (MoveInfo move : moves) {
            if (!move.endsOffBoard()) {
                setCell(move.endX, move.endY, 0);
            } else {
                removed++;
            }
        }
        // Two passes are needed because one cell can be the end of one step and the start of
        // another; doing both in one pass could wipe a piece that was just put back.
        for (MoveInfo move : moves) {
            if (!move.startsOffBoard()) {
                setCell(move.startX, move.startY, move.kind);
            }
        }
        int value = bonusScore(removed);
        score -= value;
        // Each listener gets onPiecesMoved with the reverted list. When points were taken back it
        // also gets onScoreGained with the negative amount and position 0,0.
        for (BoardListener li : listeners) {
            li.onPiecesMoved(moves);
            if (value > 0) {
                li.onScoreGained(-value, score, 0, 0);
            }
        }
    }

    /**
     * Places a random color in 1..numColors at (col,row) and records it as arriving from dX cells
     * to the left. For the columns addColumns fills, col < dX, so that start lies left of the
     * board.
     */
    private MoveInfo spawnFromLeft(int col, int row, int dX) {
        int c = 1 + (int)(numColors * Math.random());
        MoveInfo move = new MoveInfo(c, col - dX, row, col, row);
        setCell(col, row, c);
        return move;
    }

    /**
     * Same as spawnFromLeft, but the piece arrives from dY rows above; for the rows addRows fills,
     * that start lies above the board.
     */
    private MoveInfo spawnFromTop(int col, int row, int dY) {
        int c = 1 + (int)(numColors * Math.random());
        MoveInfo move = new MoveInfo(c, col, row - dY, col, row);
        setCell(col, row, c);
        return move;
    }

    /**
     * dX ends as the index of the first column holding any piece, so columns 0..dX-1 are wholly
     * empty; on an all-empty board dX reaches width. Each of those columns is then filled
     * completely. Example: with columns 0 and 1 empty, dX is 2, so column 1's pieces come from x =
     * -1 and column 0's from x = -2, and they slide in as a block.
     */
    private void addColumns(List<MoveInfo> moves) {
        int dX;
        boolean out = false;
        for (dX = 0; dX < width; dX++) {
            for (int row = 0; row < height; row++) {
                if (!isEmpty(dX, row)) {
                    out = true;
                    break;
                }
            }
            if (out) {
                break;
            }
        }
        for (int col = dX - 1; col >= 0; col--) {
            int row = 0;
            while (row < height) {
                moves.add(spawnFromLeft(col, row, dX));
                row++;
            }
        }
    }

    /**
     * dY becomes the number of wholly empty rows at the top, or height if every cell is empty.
     * Each of those rows is filled with pieces starting dY rows higher, so the new rows slide down
     * together.
     */
    private void addRows(List<MoveInfo> moves) {
        int dY;
        boolean out = false;
        for (dY = 0; dY < height; dY++) {
            for (int col = 0; col < width; col++) {
                if (!isEmpty(col, dY)) {
                    out = true;
                    break;
                }
            }
            if (out) {
                break;
            }
        }
        for (int row = dY - 1; row >= 0; row--) {
            for (int col = 0; col < width; col++) {
                moves.add(spawnFromTop(col, row, dY));
            }
        }
    }

    /**
     * Flood fill. Each cell is cleared and recorded before its neighbours are tried, so it no
     * longer matches color and is never collected twice. Recursion depth grows with the group's
     * size, and an already empty cell adds nothing.
     */
    private void collectGroup(int col, int row, List<MoveInfo> group) {
        int color = getColor(col, row);
        if (color == 0) {
            return;
        }
        MoveInfo selectedMove = removeCell(col, row);
        group.add(selectedMove);
        if (col - 1 >= 0 && color == getColor(col - 1, row)) {
            collectGroup(col - 1, row, group);
        }
        if (col + 1 < width && color == getColor(col + 1, row)) {
            collectGroup(col + 1, row, group);
        }
        if (row - 1 >= 0 && color == getColor(col, row - 1)) {
            collectGroup(col, row - 1, group);
        }
        if (row + 1 < height && color == getColor(col, row + 1)) {
            collectGroup(col, row + 1, group);
        }
    }

    /**
     * Stack.pop throws EmptyStackException when no entry is left; Level.undo checks hasUndo first.
     */
    public void undo() {
        ArrayList<MoveInfo> move = moves.pop();
        revertMoves(move);
    }

    /**
     * Reverts entries newest first, returning the board and score to their state before the first
     * recorded move. Listeners are told once per entry.
     */
    public void undoAll() {
        while (!moves.isEmpty()) {
            ArrayList<MoveInfo> move = moves.pop();
            revertMoves(move);
        }
    }

    /**
     * The game is over when no cell has a same-color neighbour, which includes an all-empty board.
     */
    public boolean isGameOver() {
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                if (canRemove(i, j)) return false;
            }
        }
        return true;
    }

    /**
     * When the cell cannot start a group of two or more, nothing changes and nothing is recorded.
     * Otherwise every step of this move lands in one list in the order it ran: removals, then
     * settling, then spawning.
     */
    public void removeGroup(int col, int row) {
        if (!canRemove(col, row)) {
            return;
        }
        ArrayList<MoveInfo> movement = new ArrayList<MoveInfo>();
        collectGroup(col, row, movement);
        int bonus = bonusScore(movement.size());
        score += bonus;
        // gameType picks the compaction: 0 only drops columns, 1 drops columns and then pushes
        // rows right, and 2 does rows first. Any other value skips compaction.
        switch (gameType) {
            case 0:
                settleColumns(movement);
                break;
            case 1:
                settleColumns(movement);
                settleRows(movement);
                break;
            case 2:
                settleRows(movement);
                settleColumns(movement);
                break;
        }
        // addType 1 refills only wholly empty top rows, so a new piece can sit above an empty cell
        // of the first occupied row, and settleColumns drops it in. addType 2 refills wholly empty
        // left columns; unless gameType is 0, settleRows then moves new pieces right into gaps of
        // the first occupied column.
        switch (addType) {
            case 0:
                // Do nothing
                break;
            case 1:
                addRows(movement);
                settleColumns(movement);
                break;
            case 2:
                addColumns(movement);
                if (gameType != 0) {
                    settleRows(movement);
                }
                break;
        }
        // Merged once, after every phase, while the steps are still in the order they ran.
        mergeMoves(movement);
        moves.push(movement);
        // Game over is checked once after the move, so every listener gets the same answer. Each
        // listener hears the gain with the new total and the chosen cell as the position.
        boolean gameOver = isGameOver();
        for (BoardListener li : listeners) {
            li.onPiecesAdded(movement);
            if (bonus != 0) {
                li.onScoreGained(bonus, score, col, row);
            }
            if (gameOver) {
                li.onGameOver(score);
            }
        }
    }
    
    /**
     * Throws when a restored board cannot be played: a cell outside 0..numColors, or a recorded
     * move with an on-board end outside width x height.
     */
    void validate() {
        for (int color : colors) {
            if (color < 0 || color > numColors) throw new RuntimeException("Illegal cell color");
        }
        for (List<MoveInfo> movement : moves) {
            for (MoveInfo move : movement) {
                if ((!move.startsOffBoard() && (move.startX >= width || move.startY >= height))
                        || (!move.endsOffBoard() && (move.endX >= width || move.endY >= height))) {
                    throw new RuntimeException("Move off the board");
                }
            }
        }
    }

    public boolean hasUndo() {
        return !moves.isEmpty();
    }

    public void addListener(BoardListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BoardListener listener) {
        listeners.remove(listener);
    }

    public int getNumColors() {
        return numColors;
    }

    public int getScore() {
        return score;
    }

    public int getGameType() {
        return gameType;
    }

    public int getAddType() {
        return addType;
    }

    /**
     * The board calls onPiecesAdded after each removeGroup, onPiecesMoved after each reverted
     * entry, onScoreGained with a signed gain that is negative on undo, and onGameOver when no
     * group is left.
     */
    public interface BoardListener {
        void onPiecesMoved(List<MoveInfo> moves);
        void onScoreGained(int score, int total, int bX, int bY);
        void onPiecesAdded(List<MoveInfo> moves);
        void onGameOver(int score);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(numColors);
        dest.writeInt(gameType);
        dest.writeInt(addType);
        dest.writeInt(score);
        dest.writeIntArray(colors);
        // The count goes before the lists so the Parcel constructor knows how many typed lists to
        // read. get(i) walks from the bottom of the stack upward.
        dest.writeInt(moves.size());
        for (int i = 0; i < moves.size(); i++) {
            dest.writeTypedList(moves.get(i));
        }
    }

    @Override
    public String toString() {
        // Prints one line per row, top row first, with cells separated by spaces, between dashed
        // lines.
        StringBuilder sb = new StringBuilder();
        sb.append("-----\n");
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                sb.append(getColor(x, y)).append(" ");
            }
            sb.append("\n");
        }
        sb.append("-----\n");
        return sb.toString();
    }

    /**
     * Each step is stored as one long from MoveInfo.packToLong, and entries are written from the
     * bottom of the stack upward, the order the JSON constructor pushes them back in. Listeners
     * are not saved.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("width", width);
        result.put("height", height);
        result.put("numColors", numColors);
        result.put("gameType", gameType);
        result.put("addType", addType);
        result.put("score", score);
        JSONArray colorsArray = new JSONArray();
        for (int c : colors) {
            colorsArray.put(c);
        }
        result.put("colors", colorsArray);
        JSONArray movementsArray = new JSONArray();
        for (int i = 0; i < moves.size(); i++) {
            JSONArray movement = new JSONArray();
            ArrayList<MoveInfo> moveList = moves.get(i);
            for (int j = 0; j < moveList.size(); j++) {
                movement.put(moveList.get(j).packToLong());
            }
            movementsArray.put(movement);
        }
        result.put("moves", movementsArray);
        return result;
    }

    /**
     * Rebuilds boards through the Parcel constructor.
     */
    public static final Creator<GameBoard> CREATOR = new Creator<GameBoard>() {
        @Override
        public GameBoard createFromParcel(Parcel in) {
            return new GameBoard(in);
        }

        @Override
        public GameBoard[] newArray(int size) {
            return new GameBoard[size];
        }
    };
}
