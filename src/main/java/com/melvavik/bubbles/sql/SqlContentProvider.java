/*
 * Serves the bubble game's SQLite data through a ContentProvider. URI codes 1 (episode), 2
 * (bubble) and 3 (best) are each mapped by small switch helpers to a table, a default sort, a MIME
 * type and a notify URI. Queries on codes 1 and 2 read views and queries on code 3 read the best
 * table. Writes go to the bubble or best tables and then notify the matched URI, so cursors
 * registered in query refresh. The static helpers build selection strings from int arguments and
 * go through the ContentResolver instead of the database.
 */
package com.melvavik.bubbles.sql;

import contract.BestContract;
import contract.BubbleContract;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SqlContentProvider extends ContentProvider {
    /**
     * Codes 1 to 3 are registered below. Any other URI gives NO_MATCH, which every helper maps to
     * null.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.melvavik.bubbles.sql", "episode", 1);
        uriMatcher.addURI("com.melvavik.bubbles.sql", "bubble", 2);
        uriMatcher.addURI("com.melvavik.bubbles.sql", "best", 3);
    }

    private BubbleDatabaseHelper dbHelper;

    /**
     * This sort applies only when the caller passes none. The best ordering groups rows with the
     * same board settings and puts the highest score first within each group.
     */
    private String getSortOrder(final int match) {
        switch (match) {
            case 1:
                return "_id ASC";

            case 2:
                return "level ASC";

            case 3:
                return "num_colors ASC, width ASC, height ASC, game_type ASC, add_type ASC, best_score DESC";

            default:
                return null;
        }
    }

    private String getQueryTable(final int match) {
        switch (match) {
            case 1:
                return "episode_view";

            case 2:
                return "bubble_view";

            case 3:
                return "best";

            default:
                return null;
        }
    }

    /**
     * Code 1 has no write table and maps to null, like an unmatched URI.
     */
    private String getWriteTable(final int match) {
        switch (match) {
            case 2:
                return "bubble";

            case 3:
                return "best";

            default:
                return null;
        }
    }

    private String getMimeType(final int match) {
        switch (match) {
            case 1:
                return "vnd.android.cursor.dir/vnd.com.melvavik.bubbles.sql.episode";

            case 2:
                return "vnd.android.cursor.dir/vnd.com.melvavik.bubbles.sql.bubble";

            case 3:
                return "vnd.android.cursor.dir/vnd.com.melvavik.bubbles.sql.best";

            default:
                return null;
        }
    }

    /**
     * Episode and bubble share BubbleContract.CONTENT_URI. A write through the bubble URI
     * therefore notifies cursors from episode queries too, since those register the same URI.
     */
    private Uri getNotifyUri(final int match) {
        switch (match) {
            case 1:
            case 2:
                return BubbleContract.CONTENT_URI;

            case 3:
                return BestContract.CONTENT_URI;

            default:
                return null;
        }
    }

    /**
     * Returns true when at least one row matches. It returns false for a null cursor, an empty
     * result or a RuntimeException, and finally still closes the cursor when the catch returns.
     */
    public static boolean existsEpisodeLevel(final Context context, final int episode, final int level) {
        boolean result = false;

        Cursor cursor = null;

        try {
            final ContentResolver resolver = context.getContentResolver();
            // The selection is built from the ints. For example, episode 2 and level 5 give
            // "episode = 2 and level = 5".
            cursor = resolver.query(BubbleContract.CONTENT_URI, null, "episode = " + episode + " and level = " + level, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (final RuntimeException e) {
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The caller owns the returned cursor and must close it; ContentResolver.query can return
     * null.
     */
    public static Cursor queryBestMatch(final Context context, final int numColors, final int width, final int height, final int gameType, final int addType, final String[] cols) {
        final ContentResolver resolver = context.getContentResolver();
        return resolver.query(BestContract.CONTENT_URI, cols, "num_colors = " + numColors + " and width = " + width + " and height = " + height + " and game_type = " + gameType + " and add_type = " + addType, null, null);
    }

    public static Cursor queryEpisodeLevel(final Context context, final int episode, final int level, final String[] cols) {
        final ContentResolver resolver = context.getContentResolver();
        return resolver.query(BubbleContract.CONTENT_URI, cols, "episode = " + episode + " and level = " + level, null, null);
    }

    /**
     * Only rows whose _id equals id are changed, and the count comes from the provider's update.
     */
    public static int updateById(final Context context, final Uri uri, final long id, final ContentValues values) {
        final ContentResolver resolver = context.getContentResolver();
        return resolver.update(uri, values, "_id = " + id, null);
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] selectionArgs) {
        final int match = SqlContentProvider.uriMatcher.match(uri);
        final String table = this.getWriteTable(match);
        final Uri notifyUri = this.getNotifyUri(match);

        final int result = this.dbHelper.getWritableDatabase().delete(table, where, selectionArgs);
        // The notification is sent even when no rows were deleted.
        this.getContext().getContentResolver().notifyChange(notifyUri, null);

        return result;
    }

    @Override
    public String getType(final Uri uri) {
        return this.getMimeType(SqlContentProvider.uriMatcher.match(uri));
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final int match = SqlContentProvider.uriMatcher.match(uri);
        final String table = this.getWriteTable(match);
        final Uri notifyUri = this.getNotifyUri(match);

        final long id = this.dbHelper.getWritableDatabase().insert(table, null, values);
        this.getContext().getContentResolver().notifyChange(notifyUri, null);

        // The new row id is appended to the request URI, so a best URI with id 12 becomes that URI
        // ending in /12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public boolean onCreate() {
        // The helper gets the database file name and schema version 6.
        this.dbHelper = new BubbleDatabaseHelper(this.getContext(), "bubble.db", 6);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] cols, final String where, final String[] selectionArgs, final String sort) {
        final int match = SqlContentProvider.uriMatcher.match(uri);
        final String table = this.getQueryTable(match);
        // A caller's sort takes precedence, and only null falls back to the per-table default.
        final String sortOrder = sort == null ? this.getSortOrder(match) : sort;
        final Uri notifyUri = this.getNotifyUri(match);

        final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        final Cursor cursor = db.query(table, cols, where, selectionArgs, null, null, sortOrder);
        // Registering the notify URI lets this cursor react to the notifyChange calls made by
        // insert, update and delete.
        cursor.setNotificationUri(this.getContext().getContentResolver(), notifyUri);

        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] selectionArgs) {
        final int match = SqlContentProvider.uriMatcher.match(uri);
        final String table = this.getWriteTable(match);
        final Uri notifyUri = this.getNotifyUri(match);

        final int result = this.dbHelper.getWritableDatabase().update(table, values, where, selectionArgs);
        // Observers are told even when the update matched no rows.
        this.getContext().getContentResolver().notifyChange(notifyUri, null);

        return result;
    }
}
