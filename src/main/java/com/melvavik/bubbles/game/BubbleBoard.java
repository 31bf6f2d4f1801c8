/*
 * Models a grid game in which tapping a bubble removes its group of same-colored orthogonal
 * neighbors, then slides and optionally refills the remaining cells. Every cell movement is
 * recorded, so each tap can be undone. In tapCell, collectGroup clears the group; gravityDown and
 * gravityRight compact the grid according to gameType; spawnFromTop or spawnFromLeft refill it
 * according to addType; and mergeMoves joins chained steps into single moves. The resulting list
 * is pushed onto the moves stack and broadcast to the BoardListeners, and undoMoves reverts one
 * such list. Size, rules, score, cells and undo history survive a Parcel or JSON round trip, but
 * listeners do not and must be added again.
 */
package com.melvavik.bubbles.game;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleBoard implements Parcelable {
    /**
     * Observers notified after every tap and undo; they are not written to a Parcel or JSON, so a
     * restored board starts with none.
     */
    private final List<BoardListener> listener;
    private final int width, height;
    private final int numColors;
    /**
     * Running total, raised by comboScore of each removed group and lowered by the same amount
     * when that tap is undone.
     */
    private int score;
    /**
     * Gravity after a removal: 0 only drops cells, 1 drops then pushes right, 2 pushes right then
     * drops; any other value applies none.
     */
    private final int gameType;
    /**
     * Refill after gravity: 0 none, 1 new rows from the top, 2 new columns from the left; any
     * other value adds nothing.
     */
    private final int addType;
    /**
     * Cell colors in row-major order (see toIndex); 0 marks an empty cell and 1..numColors a
     * bubble.
     */
    private final int[] colors;
    /**
     * Undo history: each entry holds every MoveInfo produced by one tap, in the order applied,
     * with the latest tap on top.
     */
    private final Stack<List<MoveInfo>> moves;

    /**
     * The target is overwritten without a check, so callers only pass targets that are empty or
     * were vacated earlier in the same pass.
     */
    private MoveInfo createSwapMove(int x1, int y1, int x2, int y2) {
        int targetColor = colorAt(x1, y1);
        MoveInfo mi = new MoveInfo(targetColor, x1, y1, x2, y2);
        setCell(x1, y1, 0);
        setCell(x2, y2, targetColor);
        return mi;
    }

    /**
     * Drops bubbles into gaps below them and shifts columns right over empty columns, appending
     * one move per displaced bubble. Columns are walked right to left and each column bottom to
     * top, so a target cell is already empty when a bubble reaches it. adjustVert counts the empty
     * cells found below in this column, and adjustHorz counts the fully empty columns passed to
     * the right. Example, 3-high column holding 1, empty, 2 from top to bottom: the 2 stays, the
     * gap makes adjustVert 1, and the 1 moves from y=0 to y=1.
     */
    private void gravityDown(List<MoveInfo> result) {
        int adjustHorz = 0;

        for (int x = width-1; x >= 0; x--) {
            boolean emptyColumn = true;
            int adjustVert = 0;
            
            for (int y = height-1; y >= 0; y--) {
                if (colorAt(x, y) == 0) {
                    adjustVert += 1;
                } else {
                    emptyColumn = false;
                    if (adjustVert > 0 || adjustHorz > 0) {
                        result.add(createSwapMove(x, y, x + adjustHorz, y + adjustVert));
                    }
                }
            }
            
            // emptyColumn reflects the column as it was on arrival, so each empty column pushes
            // every column to its left one cell further right.
            if (emptyColumn) {
                adjustHorz += 1;
            }
        }
    }

    /**
     * Mirror of gravityDown with rows and columns swapped: each row is scanned right to left so
     * bubbles close gaps toward the right edge. Every fully empty row already passed below adds
     * one to the downward shift of the rows above it.
     */
    private void gravityRight(List<MoveInfo> result) {
        int adjustVert = 0;

        for (int y = height-1; y >= 0; y--) {
            boolean emptyRow = true;
            int adjustHorz = 0;
            
            for (int x = width-1; x >= 0; x--) {
                if (colorAt(x, y) == 0) {
                    adjustHorz += 1;
                } else {
                    emptyRow = false;
                    if (adjustHorz > 0 || adjustVert > 0) {
                        result.add(createSwapMove(x, y, x + adjustHorz, y + adjustVert));
                    }
                }
            }
            
            if (emptyRow) {
                adjustVert += 1;
            }
        }
    }

    /**
     * When a move ends where a later move starts, folds the two into one move from the first start
     * to the second end. A bubble that fell and then slid, or spawned and then fell, is then
     * reported once. Moves that end off the board (removals end at -1,-1) are never joined, so
     * undo can still count them. After a join the inner loop stops, so each index absorbs at most
     * one later move per call.
     */
    private void mergeMoves(List<MoveInfo> result) {
        for (int i = 0; i < result.size(); i++) {
            for (int j = i+1; j < result.size(); j++) {
                MoveInfo miFirst = result.get(i);
                MoveInfo miSecond = result.get(j);

                if (! miFirst.endsOffBoard() && ! miSecond.endsOffBoard() && miFirst.endX == miSecond.startX && miFirst.endY == miSecond.startY) {
                    miFirst.endX = miSecond.endX;
                    miFirst.endY = miSecond.endY;
                    result.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * Clears the cell and records a removal whose end is (-1,-1), outside the grid.
     */
    private MoveInfo createRemoveMove(int x, int y) {
        final int v = colorAt(x, y);
        MoveInfo mi = new MoveInfo(v, x, y, -1, -1);
        setCell(x, y, 0);
        return mi;
    }

    /**
     * Depth-first flood fill over the four orthogonal neighbors. Each visited cell is cleared at
     * once by createRemoveMove, so it reads as 0 afterwards and is never entered twice. Recursion
     * depth can reach the group size.
     */
    private void collectGroup(int x, int y, List<MoveInfo> collection) {
        final int value = colorAt(x, y);

        // Only the tapped cell can hit this; neighbors are entered only when they equal a nonzero
        // value.
        if (value == 0)
            return;

        collection.add(createRemoveMove(x, y));

        if ((x-1 >= 0) && (value == colorAt(x-1, y))) {
            collectGroup(x-1, y, collection);
        }

        if ((x+1 < width) && (value == colorAt(x+1, y))) {
            collectGroup(x+1, y, collection);
        }

        if ((y - 1 >= 0) && (value == colorAt(x, y-1))) {
            collectGroup(x, y-1, collection);
        }

        if ((y + 1 < height) && (value == colorAt(x, y+1))) {
            collectGroup(x, y+1, collection);
        }
    }

    /**
     * Reverts one tap's list in two passes: first every on-board destination is emptied, then
     * every on-board origin gets its color back. All clears must come before any restore, because
     * one move's origin can be another move's destination. Spawned bubbles start off the board, so
     * they simply disappear.
     */
    private void undoMoves(final List<MoveInfo> l) {
        int nbrOfRemoved = 0;

        for (MoveInfo mi : l) {
            if (! mi.endsOffBoard()) {
                setCell(mi.endX, mi.endY, 0);
            } else {
                nbrOfRemoved += 1;
            }
        }

        for (MoveInfo mi : l) {
            if (! mi.startsOffBoard()) {
                setCell(mi.startX, mi.startY, mi.kind);
            }
        }

        // Only removals end off the board, so their count equals the group size the tap scored;
        // e.g. 4 removals take back 4*3=12 points.
        final int deltaScore = comboScore(nbrOfRemoved);
        score -= deltaScore;

        for (BoardListener wl: listener) {
            wl.onMovesUndone(l);

            // The negative change is reported with coordinates 0,0, since an undo has no tapped
            // cell.
            if (deltaScore > 0) {
                wl.onScoreDelta(-deltaScore, score, 0, 0);
            }
        }
    }

    /**
     * Places a random color at (x,y) and records it as arriving from col cells to the left;
     * callers pass x < col, so the start is always off the board.
     */
    private MoveInfo createSpawnFromLeft(int x, int y, int col) {
        // Math.random() is below 1, so the result is 1..numColors; with 4 colors, 1+0.99*4 = 4.96
        // truncates to 4.
        int targetValue = (int) (1 + Math.random() * numColors);
        MoveInfo wi = new MoveInfo(targetValue, x-col, y, x, y);
        setCell(x, y, targetValue);
        return wi;
    }

    /**
     * Same as createSpawnFromLeft, but the bubble arrives from row cells above, and callers keep y
     * < row, so the start lies above the grid.
     */
    private MoveInfo createSpawnFromTop(int x, int y, int row) {
        int targetValue= (int) (1 + Math.random() * numColors);
        MoveInfo wi = new MoveInfo(targetValue, x, y-row, x, y);
        setCell(x, y, targetValue);
        return wi;
    }

    /**
     * Finds xofs, the first column holding any bubble (width on an empty board), and completely
     * fills every column left of it. Each start is shifted by xofs so the new block slides in as
     * one; with xofs=2, column 1 starts at -1 and column 0 at -2. Columns from xofs onward are
     * untouched.
     */
    private void spawnFromLeft(List<MoveInfo> result) {
        int xofs = width;

        for (int x = 0; x < width; x++) {
            boolean found = false;

            for (int y = 0; y < height && ! found; y++) {
                found = (colorAt(x, y) != 0);
            }

            if (found) {
                xofs = x;
                break;
            }
        }

        for (int x = xofs-1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                result.add(createSpawnFromLeft(x, y, xofs));
            }
        }
    }

    /**
     * Row counterpart of spawnFromLeft: fills every row above the first non-empty row yofs,
     * offsetting each start by yofs rows. Holes lower down in shorter columns stay empty until the
     * gravityDown that tapCell runs afterwards.
     */
    private void spawnFromTop(List<MoveInfo> result) {
        int yofs = height;

        for (int y = 0; y < height; y++) {
            boolean found = false;
            for (int x = 0; x < width && !found; x++) {
                found = (colorAt(x, y) != 0);
            }

            if (found) {
                yofs = y;
                break;
            }
        }

        for (int y = yofs-1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                result.add(createSpawnFromTop(x, y, yofs));
            }
        }
    }

    /**
     * Points for removing combo bubbles: combo*(combo-1), or 0 below 2; 2 give 2, 3 give 6, 5 give
     * 20.
     */
    private int comboScore(final int combo) {
        return combo < 2 ? 0 : combo*(combo-1);
    }

    /**
     * True when the cell holds a bubble and an orthogonal neighbor has the same color; empty
     * neighbors hold 0 and so never match.
     */
    private boolean canMatchAt(final int x, final int y) {
        if (isEmpty(x, y))
            return false;

        if (x-1 >= 0 && colorAt(x, y) == colorAt(x-1, y))
            return true;

        if (x+1 < getWidth() && colorAt(x, y) == colorAt(x+1, y))
            return true;

        if (y-1 >= 0 && colorAt(x, y) == colorAt(x, y-1))
            return  true;

        if (y+1 < getHeight() && colorAt(x, y) == colorAt(x, y+1))
            return  true;

        return  false;
    }

    public boolean isEmpty(final int x, final int y) {
        return colors[toIndex(x, y)] == 0;
    }

    /**
     * An all-empty board has no matchable cell, so it also counts as having no moves left.
     */
    public boolean noMovesLeft() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (canMatchAt(x, y)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static final Creator<BubbleBoard> CREATOR = new Creator<BubbleBoard>() {
        @Override
        public BubbleBoard createFromParcel(Parcel parcel) {
            return new BubbleBoard(parcel);
        }

        @Override
        public BubbleBoard[] newArray(int size) {
            return new BubbleBoard[size];
        }
    };

    public void removeListener(BoardListener listener) {
        this.listener.remove(listener);
    }

    /**
     * tapCell calls these in order: onMovesPushed, then onScoreDelta if points changed, then
     * onScoreChanged only when the tap leaves no moves.
     */
    public interface BoardListener {
        void onMovesPushed(List<MoveInfo> l);
        void onMovesUndone(List<MoveInfo> l);
        void onScoreChanged(int score);
        void onScoreDelta(int deltaPoints, int score, int x, int y);
    }

    /**
     * Each undo entry becomes an array of MoveInfo.packToLong values, written from the bottom of
     * the stack up so that pushing them back on load restores the same order.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put("width", width);
        jo.put("height", height);
        jo.put("numColors", numColors);
        jo.put("gameType", gameType);
        jo.put("addType", addType);
        jo.put("score", score);

        JSONArray colorsArr = new JSONArray();

        for (int v : colors) {
            colorsArr.put(v);
        }

        jo.put("colors", colorsArr);

        JSONArray movesArr = new JSONArray();

        for (int i = 0; i < moves.size(); i++) {
            JSONArray undoArr = new JSONArray();

            for (int j = 0; j < moves.get(i).size(); j++) {
                undoArr.put(moves.get(i).get(j).packToLong());
            }

            movesArr.put(undoArr);
        }

        jo.put("moves", movesArr);

        return jo;
    }

    protected void setCell(final int x, final int y, final int value) {
        colors[toIndex(x ,y)] = value;
    }

    /**
     * Stack.pop throws EmptyStackException when there is no history, so callers check canUndo
     * first.
     */
    public void undo() {
        undoMoves(moves.pop());
    }

    /**
     * Reverts taps newest first; listeners are notified once per undone tap.
     */
    public void undoAll() {
        while (! moves.isEmpty()) {
            undoMoves(moves.pop());
        }
    }

    public void addListener(BoardListener listener) {
        this.listener.add(listener);
    }

    /**
     * Width 5 turns index 12 into column 2, row 2.
     */
    public void tapIndex(final int position) {
        tapCell(columnOf(position), rowOf(position));
    }

    /**
     * Taps that cannot match are ignored, so every recorded tap removes at least two bubbles and
     * scores.
     */
    public void tapCell(final int x, final int y) {
        if (!canMatchAt(x, y)) {
            return;
        }

        List<MoveInfo> l = new ArrayList<>();
        // Cells are cleared as they are collected, so at this point l holds removals only.
        collectGroup(x, y, l);

        // Scored before gravity and refill append moves, because afterwards l.size() no longer
        // equals the group size.
        final int deltaScore = comboScore(l.size());
        score += deltaScore;

        switch (gameType) {
            case 0:
                gravityDown(l);
                break;
            case 1:
                gravityDown(l);
                gravityRight(l);
                // A bubble that fell and then slid right appears as two chained moves until
                // mergeMoves joins them.
                mergeMoves(l);
                break;
            case 2:
                gravityRight(l);
                gravityDown(l);
                mergeMoves(l);
                break;
        }

        switch (addType) {
            case 0:
                break;
            case 1:
                spawnFromTop(l);
                gravityDown(l);
                mergeMoves(l);
                break;
            case 2:
                spawnFromLeft(l);

                // Spawned columns are pushed right only when gameType is not 0.
                if (gameType != 0) {
                    gravityRight(l);
                    mergeMoves(l);
                }
                break;
        }

        // Pushed before the listener calls, so onMovesPushed handlers already see canUndo() return
        // true.
        moves.push(l);

        // Checked after the refill, so new bubbles that form a match keep the game going.
        boolean gameFinished = noMovesLeft();

        for (BoardListener sb : listener) {
            sb.onMovesPushed(l);
            if (deltaScore != 0) {
                sb.onScoreDelta(deltaScore, score, x, y);
            }

            if (gameFinished) {
                sb.onScoreChanged(score);
            }
        }
    }

    public int getAddType() {
        return addType;
    }

    public int colorAtIndex(final int position) {
        return colors[position];
    }

    public int colorAt(final int x, final int y) {
        return colors[toIndex(x ,y)];
    }

    public int getGameType() {
        return gameType;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Row-major: width 5 maps (2, 3) to 2 + 3*5 = 17.
     */
    public int toIndex(final int x, final int y) {
        return x + y * width;
    }

    public int getNumColors() { return numColors; }

    public int getScore() {
        return score;
    }

    public int getWidth() {
        return width;
    }

    public int columnOf(final int position) {
        return position % width;
    }

    public int rowOf(final int position) {
        return position / width;
    }

    public boolean canUndo() {
        return ! moves.isEmpty();
    }

    /**
     * Random board; colors must be 1..9 or a RuntimeException is thrown. Cells are re-rolled until
     * at least one match exists, so a new board never starts finished.
     */
    public BubbleBoard(final int width, final int height, final int colors, final int gameType, final int addType) {
        this.score = 0;
        this.listener = new ArrayList<>();
        this.width = width;
        this.height = height;
        this.numColors = colors;

        if (this.numColors < 1 || this.numColors > 9) {
            throw new RuntimeException("Illegal colors count");
        }

        this.gameType = gameType;
        this.addType = addType;
        this.colors = new int[width*height];
        this.moves = new Stack<>();

        do {
            for (int i = 0; i < width * height; i++) {
                this.colors[i] = (int) (1 + Math.random() * colors);
            }
        } while (noMovesLeft());
    }

    /**
     * Loads a stored layout: score starts at 0, addType is 0 so nothing refills, and history is
     * empty. data must hold at least width*height characters.
     */
    public BubbleBoard(Cursor cursor) {
        this.score = 0;
        this.listener = new ArrayList<>();
        this.width = cursor.getInt(cursor.getColumnIndex("width"));
        this.height = cursor.getInt(cursor.getColumnIndex("height"));
        this.numColors = cursor.getInt(cursor.getColumnIndex("num_colors"));
        this.gameType = cursor.getInt(cursor.getColumnIndex("game_type"));
        this.addType = 0;

        if (numColors < 1 || numColors > 9) {
            throw new RuntimeException("Illegal colors count");
        }

        String strData = cursor.getString(cursor.getColumnIndex("data"));
        this.colors = new int[width*height];

        // Cell colors are stored as letters, 'A' being color 1
        for (int i = 0; i < width*height; i++) {
            this.colors[i] = (int) strData.charAt(i) - 0x40;
        }

        this.moves = new Stack<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; undo entries are pushed oldest
     * first, restoring the stack unchanged.
     */
    public BubbleBoard(Parcel parcel) {
        this.score = 0;
        this.listener = new ArrayList<>();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.numColors = parcel.readInt();
        this.gameType = parcel.readInt();
        this.addType = parcel.readInt();
        this.score = parcel.readInt();
        this.colors = new int[width*height];
        parcel.readIntArray(this.colors);

        int nbrOfUndoParts = parcel.readInt();

        this.moves = new Stack<>();

        for (int i = 0; i < nbrOfUndoParts; i++) {
            List<MoveInfo> undoPart = new ArrayList<>();
            parcel.readTypedList(undoPart, MoveInfo.CREATOR);
            moves.push(undoPart);
        }
    }

    /**
     * Counterpart of toJson; the colors array must hold exactly width*height values or a
     * RuntimeException is thrown.
     */
    public BubbleBoard(final  JSONObject jsonObject) throws JSONException {
        this.score = 0;
        this.listener = new ArrayList<>();
        this.width = jsonObject.getInt("width");
        this.height = jsonObject.getInt("height");
        this.numColors = jsonObject.getInt("numColors");
        this.gameType = jsonObject.getInt("gameType");
        this.addType = jsonObject.getInt("addType");
        this.score = jsonObject.getInt("score");

        JSONArray colorArr = jsonObject.getJSONArray("colors");

        if (width*height != colorArr.length()) {
            throw new RuntimeException("Invalid colors array length.");
        }

        this.colors = new int[width*height];

        for (int i = 0; i < width*height; i++) {
            this.colors[i] = colorArr.getInt(i);
        }

        JSONArray movesArr = jsonObject.getJSONArray("moves");

        this.moves = new Stack<>();

        for (int i = 0; i < movesArr.length(); i++) {
            JSONArray undoArr = movesArr.getJSONArray(i);

            List<MoveInfo> undoPart = new ArrayList<>();

            for (int j = 0; j < undoArr.length(); j++) {
                undoPart.add(new MoveInfo(undoArr.getLong(j)));
            }

            moves.push(undoPart);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Debug dump: one text line per row of space-separated color numbers, between dashed lines.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("-----\n");
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                builder.append(colorAt(x, y));
                builder.append(" ");
            }
            builder.append("\n");
        }
        builder.append("-----\n");

        return builder.toString();
    }

    /**
     * The entry count is written before the lists so the reader knows how many typed lists follow.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(numColors);
        parcel.writeInt(gameType);
        parcel.writeInt(addType);
        parcel.writeInt(score);
        parcel.writeIntArray(colors);
        parcel.writeInt(moves.size());

        for (int j = 0; j < moves.size(); j++) {
            parcel.writeTypedList(moves.get(j));
        }
    }
}
