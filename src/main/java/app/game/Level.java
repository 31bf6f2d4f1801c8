/*
 * Ties one GameBoard to the level data around it: five star thresholds, the best score, the
 * last-played time and, for campaign levels, an episode and level number. A Level is built from a
 * campaign row (loadLevel), a new random free-play board (createLevel), JSON (fromJson) or a
 * Parcel, and each path registers the Level as the board's listener. The Level turns board events
 * into LevelListener calls and raises the best score on game over. save writes the result back
 * either to the level's own row or to the free-play best-score table, and a level number of -1
 * marks free play.
 */
package app.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvavik.bubbles.game.MoveInfo;

import contract.BestContract;
import contract.BubbleContract;
import core.GamePreferences;

import com.melvavik.bubbles.sql.SqlContentProvider;
import com.melvavik.bubbles.view.BubbleView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Level implements GameBoard.BoardListener, Parcelable {

    /**
     * Receives the board's events restated for the screen: score changes, the finished game with
     * its star count, and whether undo is possible.
     */
    public interface LevelListener {
        void onScoreChanged(int add, int total);
        void onGameFinished(int score, int stars);
        void onUndoAvailabilityChanged(boolean availability);
    }

    private final GameBoard board;
    private BubbleView bubbleView = null;
    private LevelListener listener = null;

    private final long levelId;
    private final int episode;
    private final int level;

    private final int reqScore1;
    private final int reqScore2;
    private final int reqScore3;
    private final int reqScore4;
    private final int reqScore5;

    /**
     * bestScore is raised by onGameOver. hasRecord is set when a finished game beats it and
     * cleared by undo or resetBoard. lastPlayed stays null until a game ends or a free-play result
     * is saved.
     */
    private int bestScore;
    private boolean hasRecord;
    private Long lastPlayed;

    /**
     * Thresholds are tested from the highest down, so the first one met wins. With thresholds 100,
     * 200, 300, 400 and 500, a score of 350 gives 3 stars and 99 gives 0.
     */
    private int starsFor(int score) {
        if (score >= reqScore5) return 5;
        if (score >= reqScore4) return 4;
        if (score >= reqScore3) return 3;
        if (score >= reqScore2) return 2;
        if (score >= reqScore1) return 1;
        return 0;
    }

    /**
     * Free-play level. Level -1 makes isPlayable false, and with every threshold at 0, starsFor
     * gives 5 for any score of 0 or more. bestScore comes from the first row of the best-score
     * query for the same settings, or stays 0 when that query returns no rows.
     */
    private Level(Context context, int width, int height, int colors, int gameType, int addType) {
        this.levelId = 0;
        this.episode = 0;
        this.level = -1;
        this.reqScore1 = 0;
        this.reqScore2 = 0;
        this.reqScore3 = 0;
        this.reqScore4 = 0;
        this.reqScore5 = 0;
        this.bestScore = 0;
        Cursor c = SqlContentProvider.queryBestMatch(context, colors, width, height, gameType, addType, null);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                bestScore = c.getInt(c.getColumnIndex("best_score"));
            }
        } finally {
            c.close();
        }
        // The board is built after the cursor is closed, so an illegal color count throws cleanly
        // and createLevel turns it into null.
        this.board = new GameBoard(width, height, colors, gameType, addType);
        this.board.addListener(this);
    }

    /**
     * Reads the level data and the board from the same cursor row; hasRecord starts false.
     */
    private Level(Cursor levelData) {
        this.levelId = levelData.getLong(levelData.getColumnIndex("_id"));
        this.episode = levelData.getInt(levelData.getColumnIndex("episode"));
        this.level = levelData.getInt(levelData.getColumnIndex("level"));
        this.reqScore1 = levelData.getInt(levelData.getColumnIndex("req_score1"));
        this.reqScore2 = levelData.getInt(levelData.getColumnIndex("req_score2"));
        this.reqScore3 = levelData.getInt(levelData.getColumnIndex("req_score3"));
        this.reqScore4 = levelData.getInt(levelData.getColumnIndex("req_score4"));
        this.reqScore5 = levelData.getInt(levelData.getColumnIndex("req_score5"));
        this.bestScore = levelData.getInt(levelData.getColumnIndex("best_score"));
        this.lastPlayed = levelData.isNull(levelData.getColumnIndex("datetime")) ?
                null : levelData.getLong(levelData.getColumnIndex("datetime"));
        this.board = new GameBoard(levelData);
        this.board.addListener(this);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; lastPlayed goes through
     * readValue so a null survives.
     */
    private Level(Parcel in) {
        levelId = in.readLong();
        episode = in.readInt();
        level = in.readInt();
        reqScore1 = in.readInt();
        reqScore2 = in.readInt();
        reqScore3 = in.readInt();
        reqScore4 = in.readInt();
        reqScore5 = in.readInt();
        hasRecord = in.readInt() != 0;
        bestScore = in.readInt();
        lastPlayed = (Long)in.readValue(Long.class.getClassLoader());
        board = in.readParcelable(GameBoard.class.getClassLoader());
        board.addListener(this);
    }

    /**
     * Reverse of toJson. The board's cells are not checked here; validate does that.
     */
    public Level(JSONObject jObj) throws JSONException {
        levelId = jObj.getLong("id");
        episode = jObj.getInt("episode");
        level = jObj.getInt("level");
        reqScore1 = jObj.getInt("reqScore1");
        reqScore2 = jObj.getInt("reqScore2");
        reqScore3 = jObj.getInt("reqScore3");
        reqScore4 = jObj.getInt("reqScore4");
        reqScore5 = jObj.getInt("reqScore5");
        hasRecord = jObj.getBoolean("hasRecord");
        bestScore = jObj.getInt("bestScore");
        lastPlayed = jObj.isNull("datetime") ? null : jObj.getLong("datetime");
        board = new GameBoard(jObj.getJSONObject("board"));
        board.addListener(this);
    }

    /**
     * Throws a RuntimeException when a restored game cannot be played.
     */
    public void validate() {
        board.validate();
    }

    public long getId() {
        return levelId;
    }

    public int getScore() {
        return board.getScore();
    }

    public int getWidth() {
        return board.getWidth();
    }

    public int getHeight() {
        return board.getHeight();
    }

    public int getBestScore() {
        return bestScore;
    }

    public int getReqScore1() {
        return reqScore1;
    }

    public int getLevel() {
        return level;
    }

    public int getEpisode() {
        return episode;
    }

    /**
     * Campaign levels have a level number of 0 or more, while free play uses -1.
     */
    public boolean isPlayable() {
        return level >= 0;
    }

    public boolean hasRecord() {
        return hasRecord;
    }

    public boolean canUndo() {
        return board.hasUndo();
    }

    public boolean isGameOver() {
        return board.isGameOver();
    }

    public int getGameType() {
        return board.getGameType();
    }

    public int getAddType() {
        return board.getAddType();
    }

    public int getNumColors() {
        return board.getNumColors();
    }

    public int getStars() {
        return starsFor(board.getScore());
    }

    /**
     * Each reverted entry fires onPiecesMoved and score events, so the listener sees the score
     * fall back to 0.
     */
    public void resetBoard() {
        board.undoAll();
        hasRecord = false;
    }

    /**
     * Returns null when the row is missing or its data cannot build a board. The finally block
     * closes the cursor before either return.
     */
    public static Level loadLevel(Context context, int episode, int level) {
        try {
            Cursor c = SqlContentProvider.queryEpisodeLevel(context, episode, level, null);
            try {
                c.moveToFirst();
                return new Level(c);
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Returns the high score record to overwrite, -2 to insert a new one, or -1 if nothing is to be saved
    private long findSameScoreRecordId(Context context) {
        // Nothing is saved for a score of 0 or less.
        int score = board.getScore();
        if (score <= 0) return -1;
        Cursor c = SqlContentProvider.queryBestMatch(context, board.getNumColors(), board.getWidth(),
                board.getHeight(), board.getGameType(), board.getAddType(), null);
        try {
            // A record with exactly this score is reused, so equal scores do not pile up as
            // separate rows.
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndex("best_score")) == score) {
                    return c.getInt(c.getColumnIndex("_id"));
                }
            }
            // Fewer than 7 records exist for these settings, so a new one is inserted.
            if (c.getCount() < 7) {
                return -2;
            }
            // With 7 or more records, the score is compared with the cursor's last row: below it
            // nothing is saved, otherwise that row is overwritten. Example: if the last row holds
            // 40, a score of 35 gives -1 and a score of 50 gives that row's id.
            c.moveToLast();
            if (score < c.getInt(c.getColumnIndex("best_score"))) {
                return -1;
            }
            return c.getInt(c.getColumnIndex("_id"));
        } finally {
            c.close();
        }
    }

    public static Level createLevel(Context context, int width, int height, int colors, int gameType, int addType) {
        try {
            return new Level(context, width, height, colors, gameType, addType);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Any JSON or construction error yields null instead of an exception; the result is not
     * validated here.
     */
    public static Level fromJson(String json) {
        try {
            JSONObject jObj = new JSONObject(json);
            return new Level(jObj);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns false only when a database write throws. A free-play score too low to record still
     * returns true.
     */
    public boolean save(Context context, final GamePreferences prefs) {
        ContentValues values = new ContentValues();
        if (isPlayable()) {
            try {
                // A campaign level updates its own row; lastPlayed may still be null here if no
                // game has ended.
                values.put("best_score", bestScore);
                values.put("datetime", lastPlayed);
                SqlContentProvider.updateById(context, BubbleContract.CONTENT_URI, getId(), values);
                // Progress advances only when this game reaches the first threshold and the level
                // lies past the stored last-played level for the episode, so replaying an earlier
                // level never moves it back.
                if ((board.getScore() >= reqScore1) && (level > prefs.getLastPlayedLevel(episode))) {
                    prefs.setLastPlayedLevel(episode, level);
                }
            } catch (RuntimeException e) {
                return false;
            }
        } else {
            long recordId = findSameScoreRecordId(context);
            if (recordId == -1) return true;
            try {
                // The current time is kept on the Level as well as written to the row.
                lastPlayed = System.currentTimeMillis();
                values.put("width", board.getWidth());
                values.put("height", board.getHeight());
                values.put("num_colors", board.getNumColors());
                values.put("game_type", board.getGameType());
                values.put("add_type", board.getAddType());
                values.put("best_score", board.getScore());
                values.put("datetime", lastPlayed);
                if (recordId == -2) {
                    context.getContentResolver().insert(BestContract.CONTENT_URI, values);
                } else {
                    SqlContentProvider.updateById(context, BestContract.CONTENT_URI, recordId, values);
                }
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", levelId);
        result.put("episode", episode);
        result.put("level", level);
        result.put("reqScore1", reqScore1);
        result.put("reqScore2", reqScore2);
        result.put("reqScore3", reqScore3);
        result.put("reqScore4", reqScore4);
        result.put("reqScore5", reqScore5);
        result.put("hasRecord", hasRecord);
        result.put("bestScore", bestScore);
        result.put("datetime", lastPlayed);
        result.put("board", board.toJson());
        return result;
    }

    /**
     * The old view is detached first, so the board is never held by two views at once; passing
     * null only detaches.
     */
    public void attachView(BubbleView view) {
        if (bubbleView != null) {
            bubbleView.setBubbleBoard(null);
        }
        bubbleView = view;
        if (bubbleView != null) {
            bubbleView.setBubbleBoard(board);
        }

    }

    public void setListener(LevelListener newListener) {
        listener = newListener;
    }

    /**
     * Does nothing when the undo stack is empty. Otherwise it clears hasRecord, while bestScore
     * keeps any value onGameOver raised.
     */
    public void undo() {
        if (board.hasUndo()) {
            board.undo();
            hasRecord = false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. hasRecord goes as 1 or 0, and lastPlayed
        // goes through writeValue so it may be null.
        dest.writeLong(levelId);
        dest.writeInt(episode);
        dest.writeInt(level);
        dest.writeInt(reqScore1);
        dest.writeInt(reqScore2);
        dest.writeInt(reqScore3);
        dest.writeInt(reqScore4);
        dest.writeInt(reqScore5);
        dest.writeInt(hasRecord ? 1 : 0);
        dest.writeInt(bestScore);
        dest.writeValue(lastPlayed);
        dest.writeParcelable(board, flags);
    }


    /**
     * Fired for each reverted entry. Only undo availability is passed on, because the score change
     * arrives through onScoreGained.
     */
    @Override
    public void onPiecesMoved(List<MoveInfo> moves) {
        if (listener != null) {
            listener.onUndoAvailabilityChanged(board.hasUndo());
        }
    }

    /**
     * The board position is dropped. add is negative when an undo takes points back.
     */
    @Override
    public void onScoreGained(int score, int total, int bX, int bY) {
        if (listener != null) {
            listener.onScoreChanged(score, total);
        }
    }


    /**
     * Fired after each removeGroup, once the new entry is on the undo stack, so undo is then
     * available.
     */
    @Override
    public void onPiecesAdded(List<MoveInfo> moves) {
        if (listener != null) {
            listener.onUndoAvailabilityChanged(board.hasUndo());
        }
    }

    /**
     * bestScore rises only for a strictly higher score, and only then is hasRecord set. lastPlayed
     * is stamped on every finished game, and the stars come from the final score.
     */
    @Override
    public void onGameOver(int score) {
        if (score > bestScore) {
            hasRecord = true;
            bestScore = score;
        }
        lastPlayed = System.currentTimeMillis();
        if (listener != null) {
            listener.onGameFinished(score, starsFor(score));
        }
    }

    /**
     * Rebuilds levels through the private Parcel constructor.
     */
    public static final Creator<Level> CREATOR = new Creator<Level>() {
        @Override
        public Level createFromParcel(Parcel in) {
            return new Level(in);
        }

        @Override
        public Level[] newArray(int size) {
            return new Level[size];
        }
    };

}
