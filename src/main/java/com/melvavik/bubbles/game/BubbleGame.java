/*
 * Wraps a BubbleBoard with either a stored level (episode, level number and five score thresholds)
 * or a free game identified only by board size, colors and rules, and passes board events on to a
 * GameListener. Every constructor registers this game as the board's listener, since board
 * listeners are not persisted. When the board reports a finished game, bestScore, newRecord and
 * savedAt are updated and the star count is sent on. save writes level progress or a high-score
 * row through SqlContentProvider. Parcel and JSON round trips carry the whole state, board
 * included.
 */
package com.melvavik.bubbles.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvavik.bubbles.sql.SqlContentProvider;
import com.melvavik.bubbles.view.BubbleView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import contracts.GameContract;
import contracts.ItemContract;
import records.EpisodeRecordStore;

public class BubbleGame implements BubbleBoard.BoardListener, Parcelable {
    /**
     * Database row id of the level; 0 for a free game.
     */
    private final long id;
    /**
     * level is -1 for a free game, which is what hasLevel tests.
     */
    private final int episode, level;
    /**
     * Score thresholds for one to five stars; all 0 in a free game.
     */
    private final int reqScore1;
    private final int reqScore2;
    private final int reqScore3;
    private final int reqScore4;
    private final int reqScore5;
    /**
     * Set when a finished game beats bestScore; cleared by undo and undoAll.
     */
    private boolean newRecord;
    private int bestScore;
    private BubbleBoard board;
    private BubbleView view = null;
    private GameListener listener = null;
    /**
     * Milliseconds since the epoch of the last finish or free-game save; null when the level row
     * had no datetime.
     */
    private Long savedAt;

    /**
     * Checks thresholds from the top down and returns the first one reached; with thresholds 10,
     * 20, 30, 40, 50, a score of 35 gives 3 and 5 gives 0.
     */
    private int starsFor(int score) {
        if (score >= reqScore5) return 5;
        if (score >= reqScore4) return 4;
        if (score >= reqScore3) return 3;
        if (score >= reqScore2) return 2;
        if (score >= reqScore1) return 1;
        return 0;
    }

    // Returns the id of the record to overwrite, -2 to insert a new record,
    // or -1 if the score does not make it into the records.
    private long findRecordId(Context context) {
        // Scores of zero or below never enter the records.
        final int score = board.getScore();
        if (score <= 0) return -1L;

        Cursor cursor = null;

        try {
            cursor = SqlContentProvider.queryRecords(
                    context,
                    board.getNumColors(),
                    board.getWidth(),
                    board.getHeight(),
                    board.getGameType(),
                    board.getAddType(),
                    null
            );

            // A row with exactly this score is reused, so equal scores never produce duplicate
            // rows.
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("best_score")) == score) {
                    return cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }

            // Fewer than 7 rows for this configuration means a new row is inserted.
            if (cursor.getCount() < 7) {
                return -2L;
            }

            // With 7 or more rows, the score replaces the last row the query returns when it is at
            // least that row's best_score.
            cursor.moveToLast();

            if (score >= cursor.getInt(cursor.getColumnIndex("best_score"))) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return -1L;
    }

    /**
     * The cursor is closed even if construction fails, and any RuntimeException while reading the
     * row yields null.
     */
    public static BubbleGame load(final Context context, int episode, int level) {
        try {
            Cursor cursor = null;

            try {
                cursor = SqlContentProvider.queryLevel(context, episode, level, null);
                cursor.moveToFirst();
                return new BubbleGame(cursor);
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Returns null when construction throws, for example for a color count outside 1..9.
     */
    public static BubbleGame create(
            final Context context,
            int width,
            int height,
            int colors,
            int gameType,
            int addType
    ) {
        try {
            return new BubbleGame(context, width, height, colors, gameType, addType);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Returns null when the text is not valid JSON or a key the constructor reads is missing.
     */
    public static BubbleGame fromJson(final String strJson) {
        try {
            return new BubbleGame(new JSONObject(strJson));
        } catch (JSONException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Free game: level -1 and zero thresholds; bestScore comes from the first record row for this
     * configuration, or stays 0 when none exists.
     */
    private BubbleGame(Context context, int width, int height, int colors, int gameType, int addType) {
        this.id = 0;
        this.episode = 0;
        this.level = -1;
        this.reqScore1 = 0;
        this.reqScore2 = 0;
        this.reqScore3 = 0;
        this.reqScore4 = 0;
        this.reqScore5 = 0;
        this.bestScore = 0;

        Cursor cursor = null;

        try {
            cursor = SqlContentProvider.queryRecords(context, colors, width, height, gameType, addType, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                this.bestScore = cursor.getInt(cursor.getColumnIndex("best_score"));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        board = new BubbleBoard(width, height, colors, gameType, addType);
        board.addListener(this);
    }

    /**
     * The same row also supplies the board's layout columns, so the cursor must already be
     * positioned on it.
     */
    private BubbleGame(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.episode = cursor.getInt(cursor.getColumnIndex("episode"));
        this.level = cursor.getInt(cursor.getColumnIndex("level"));
        this.reqScore1 = cursor.getInt(cursor.getColumnIndex("req_score1"));
        this.reqScore2 = cursor.getInt(cursor.getColumnIndex("req_score2"));
        this.reqScore3 = cursor.getInt(cursor.getColumnIndex("req_score3"));
        this.reqScore4 = cursor.getInt(cursor.getColumnIndex("req_score4"));
        this.reqScore5 = cursor.getInt(cursor.getColumnIndex("req_score5"));
        this.bestScore = cursor.getInt(cursor.getColumnIndex("best_score"));
        // A NULL datetime column stays null instead of becoming 0.
        this.savedAt = cursor.isNull(cursor.getColumnIndex("datetime")) ? null : cursor.getLong(cursor.getColumnIndex("datetime"));

        board = new BubbleBoard(cursor);
        board.addListener(this);
    }

    public boolean hasLevel() {
        return level >= 0;
    }

    public boolean isNewRecord() {
        return newRecord;
    }

    public boolean canUndo() {
        return board.canUndo();
    }

    public boolean noMovesLeft() {
        return board.noMovesLeft();
    }

    public void undoAll() {
        board.undoAll();
        newRecord = false;
    }

    /**
     * Level games overwrite bestScore and savedAt on their row and may advance episode progress;
     * free games go through findRecordId. Returns false only when a RuntimeException is caught; a
     * score that does not qualify still returns true without writing.
     */
    public boolean save(final Context context, final EpisodeRecordStore store) {
        long id; ContentValues cv = new ContentValues();

        if (hasLevel()) {
            try {
                cv.put("best_score", bestScore);
                cv.put("datetime", savedAt);
                SqlContentProvider.updateById(context, ItemContract.CONTENT_URI, getId(), cv);

                // Progress is stored only when the score reaches the one-star threshold and this
                // level exceeds the value the store already holds, so replaying an earlier level
                // never lowers it.
                if (board.getScore() >= reqScore1 && level > store.getStars(episode)) {
                    store.saveStars(episode, level);
                }
            } catch (RuntimeException ex) {
                return false;
            }
        } else {
            id = findRecordId(context);

            if (id == -1L) {
                return true;
            }

            try {
                // The record is stamped with the current time, which also replaces savedAt on this
                // object.
                savedAt = System.currentTimeMillis();

                cv.put("width", board.getWidth());
                cv.put("height", board.getHeight());
                cv.put("num_colors", board.getNumColors());
                cv.put("game_type", board.getGameType());
                cv.put("add_type", board.getAddType());
                cv.put("best_score", board.getScore());
                cv.put("datetime", savedAt);

                // -2 from findRecordId means insert; any other id overwrites that row with the
                // full configuration and score.
                if (id == -2L) {
                    context.getContentResolver().insert(GameContract.CONTENT_URI, cv);
                } else {
                    SqlContentProvider.updateById(context, GameContract.CONTENT_URI, id, cv);
                }
            } catch (RuntimeException ex) {
                return false;
            }
        }

        return true;
    }

    /**
     * newRecord is stored under the key hasRecord; a null savedAt removes datetime from the
     * object, which the constructor's isNull check turns back into null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put("id", id);
        jo.put("episode", episode);
        jo.put("level", level);
        jo.put("reqScore1", reqScore1);
        jo.put("reqScore2", reqScore2);
        jo.put("reqScore3", reqScore3);
        jo.put("reqScore4", reqScore4);
        jo.put("reqScore5", reqScore5);
        jo.put("hasRecord", newRecord);
        jo.put("bestScore", bestScore);
        jo.put("datetime", savedAt);
        jo.put("board", board.toJson());

        return jo;
    }

    /**
     * The board is detached from the previous view before it is attached to the new one; passing
     * null only detaches.
     */
    public void setView(BubbleView view) {
        if (this.view != null) {
            this.view.setBubbleBoard(null);
        }

        this.view = view;

        if (this.view != null) {
            this.view.setBubbleBoard(board);
        }
    }

    public void setListener(final GameListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing without history, so calling it is harmless when canUndo is false.
     */
    public void undo() {
        if (board.canUndo()) {
            board.undo();
            newRecord = false;
        }
    }

    /**
     * Forwards the board's score change without the tapped coordinates.
     */
    @Override
    public void onScoreDelta(int deltaPoints, int score, int x, int y) {
        if (listener != null) {
            listener.onScoreDelta(deltaPoints, score);
        }
    }

    /**
     * After a tap canUndo is true; it is reported so the undo control can follow.
     */
    @Override
    public void onMovesPushed(List<MoveInfo> l) {
        if (listener != null) {
            listener.onUndoStateChanged(board.canUndo());
        }
    }

    /**
     * The board calls this only when a tap leaves no moves, i.e. at the end of a game. bestScore
     * and newRecord change only on a strict improvement, while savedAt is stamped on every finish.
     */
    @Override
    public void onScoreChanged(int score) {
        if (score > bestScore) {
            newRecord = true;
            bestScore = score;
        }

        savedAt = System.currentTimeMillis();

        if (listener != null) {
            listener.onStarsChanged(score, starsFor(score));
        }
    }

    /**
     * An undo may empty the history, so the current availability is reported.
     */
    @Override
    public void onMovesUndone(List<MoveInfo> l) {
        if (listener != null) {
            listener.onUndoStateChanged(board.canUndo());
        }
    }

    public int getAddType() {
        return board.getAddType();
    }

    public int getBestScore() {
        return bestScore;
    }

    public int getEpisode() {
        return episode;
    }

    public int getGameType() {
        return board.getGameType();
    }

    public int getHeight() {
        return board.getHeight();
    }

    public long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getNumColors() {
        return board.getNumColors();
    }

    public int getReqScore1() {
        return reqScore1;
    }

    public int getScore() {
        return board.getScore();
    }

    public int getStars() {
        return starsFor(board.getScore());
    }

    public int getWidth() {
        return board.getWidth();
    }

    public static final Creator<BubbleGame> CREATOR = new Creator<BubbleGame>() {
        @Override
        public BubbleGame createFromParcel(Parcel parcel) {
            return new BubbleGame(parcel);
        }

        @Override
        public BubbleGame[] newArray(int size) {
            return new BubbleGame[size];
        }
    };

    /**
     * Field order must match writeToParcel; savedAt goes through writeValue/readValue so null
     * survives. From API level 33 the typed readParcelable overload is used, and older versions
     * use the untyped one.
     */
    private BubbleGame(Parcel parcel) {
        this.id = parcel.readLong();
        this.episode = parcel.readInt();
        this.level = parcel.readInt();
        this.reqScore1 = parcel.readInt();
        this.reqScore2 = parcel.readInt();
        this.reqScore3 = parcel.readInt();
        this.reqScore4 = parcel.readInt();
        this.reqScore5 = parcel.readInt();
        this.newRecord = parcel.readInt() != 0;
        this.bestScore = parcel.readInt();
        this.savedAt = (Long) parcel.readValue(Long.class.getClassLoader());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.board = parcel.readParcelable(BubbleBoard.class.getClassLoader(), BubbleBoard.class);
        } else {
            this.board = parcel.readParcelable(BubbleBoard.class.getClassLoader());
        }

        // The restored board has no listeners, so this game registers again to keep receiving its
        // events.
        this.board.addListener(this);
    }

    /**
     * Mirror of toJson; a missing or null datetime becomes null, and the rebuilt board gets this
     * game as its listener.
     */
    public BubbleGame(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.episode = jsonObject.getInt("episode");
        this.level = jsonObject.getInt("level");
        this.reqScore1 = jsonObject.getInt("reqScore1");
        this.reqScore2 = jsonObject.getInt("reqScore2");
        this.reqScore3 = jsonObject.getInt("reqScore3");
        this.reqScore4 = jsonObject.getInt("reqScore4");
        this.reqScore5 = jsonObject.getInt("reqScore5");
        this.newRecord = jsonObject.getBoolean("hasRecord");
        this.bestScore = jsonObject.getInt("bestScore");
        this.savedAt = jsonObject.isNull("datetime") ? null : jsonObject.getLong("datetime");
        this.board = new BubbleBoard(jsonObject.getJSONObject("board"));
        this.board.addListener(this);
    }

    @Override
    public int describeContents() {
        return  0;
    }

    /**
     * The board is written last as a nested Parcelable, which is where the Parcel constructor
     * reads it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeInt(episode);
        parcel.writeInt(level);
        parcel.writeInt(reqScore1);
        parcel.writeInt(reqScore2);
        parcel.writeInt(reqScore3);
        parcel.writeInt(reqScore4);
        parcel.writeInt(reqScore5);
        parcel.writeInt(newRecord ? 1 : 0);
        parcel.writeInt(bestScore);
        parcel.writeValue(savedAt);
        parcel.writeParcelable(board, i);
    }

    /**
     * Screen callbacks: undo availability after every tap and undo, each score change, and the
     * final score with its star count when a game ends.
     */
    public interface GameListener {
        void onUndoStateChanged(boolean canUndo);
        void onStarsChanged(int score, int stars);
        void onScoreDelta(int delta, int score);
    }
}
