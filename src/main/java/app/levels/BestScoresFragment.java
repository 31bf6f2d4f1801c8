/*
 * Shows best scores grouped by board configuration (colors, width, height, game type and add
 * type), with a header row for each configuration and ranked score rows under it. onCreate starts
 * loader 3 with the fragment arguments. ScoreLoaderCallbacks turns those arguments into a filter
 * and a sort order, and hands each cursor to ScoreAdapter.rebuildRows, which flattens it into
 * header and score ScoreRecords. The clear-all menu action asks for confirmation and then deletes
 * with the same filter. animator is assigned in onViewCreated and used in onResume and onPause, so
 * those rely on the view having been created first.
 */
package app.levels;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import com.melvavik.bubbles.MainActivity;
import com.melvavik.bubbles.R;

import java.util.Calendar;

import app.adapter.ViewHolderArrayAdapter;
import core.FragmentAnimator;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import contract.BestContract;
import dialogs.DialogHelper;

public class BestScoresFragment extends ListFragment {
    /**
     * Indexed directly by a record's gameType in bindView, as addTypeNames is by addType, so
     * stored values must fall inside these resource arrays.
     */
    private String[] gameTypeNames;
    private String[] addTypeNames;

    private FragmentAnimator animator;

    /**
     * One callbacks instance per fragment, passed to initLoader and kept for the fragment's
     * lifetime.
     */
    private final ScoreLoaderCallbacks scoreLoaderCallbacks = new ScoreLoaderCallbacks();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);


        gameTypeNames = getResources().getStringArray(R.array.prefs_list_game_type);
        addTypeNames = getResources().getStringArray(R.array.prefs_list_add_type);
        // Id 3 must match the checks in onLoadFinished and onLoaderReset. The arguments become the
        // loader args, so a fragment built by newInstance (no arguments) loads every
        // configuration.
        LoaderManager.getInstance(this).initLoader(3, getArguments(), scoreLoaderCallbacks);

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);


        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_best);
        actionBar.setSubtitle("");
        actionBar.setIcon(null);
        getMainActivity().setAdMargin(false);

        getListView().setDividerHeight(0);
        getListView().setSelector(android.R.color.transparent);
        // With a full set of arguments, rebuildRows adds a placeholder header when there are no
        // scores, so in that mode this empty text is not reached.
        setEmptyText(getString(R.string.best_empty));

        initController(bundle);
    }


    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void initController(Bundle bundle) {
        // onResume and onPause dereference animator, and onViewCreated runs before either of them.
        animator = getMainActivity().getFragmentAnimator();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.best, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_clear_all);
        // A count of exactly 1 can be only the placeholder header, so clearing is offered only
        // once at least one header and one score row exist. rebuildRows calls
        // invalidateOptionsMenu so that this check runs again after each load.
        if (menuItem != null)
            menuItem.setEnabled(getListAdapter() != null && getListAdapter().getCount() > 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_clear_all) {
            // The dialog calls onClearConfirmed only if the user confirms; nothing is deleted
            // before that.
            DialogHelper.newInstance(R.string.best_delete_message, this::onClearConfirmed).show(getParentFragmentManager(), null);
            return true;
        } if (id == R.id.action_help) {
            getMainActivity().showHelp();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The dialog and which arguments are ignored, so any confirmation clears the scores.
     */
    private void onClearConfirmed(DialogFragment dialog, long which) {
        clearHighScores();
    }

    /**
     * Builds the same filter as onCreateLoader, so only the shown configuration is removed. For
     * example, width 9, height 9, num_colors 5, game_type 0, add_type 1 gives "num_colors = 5 and
     * width = 9 and height = 9 and game_type = 0 and add_type = 1". If any key is missing, clause
     * stays null and no filter is passed.
     */
    private void clearHighScores() {
        Bundle bundle = getArguments();
        String clause = null;
        if(bundle != null) {
            if (bundle.containsKey("width") && bundle.containsKey("height") && bundle.containsKey("num_colors")
                    && bundle.containsKey("game_type") && bundle.containsKey("add_type")) {
                clause =
                        "num_colors = " + bundle.getInt("num_colors") + " and " +
                                "width = " + bundle.getInt("width") + " and " +
                                "height = " + bundle.getInt("height") + " and " +
                                "game_type = " + bundle.getInt("game_type") + " and " +
                                "add_type = " + bundle.getInt("add_type");
            }

        }

        try {
            // A RuntimeException from the delete is reported with a short toast rather than ending
            // the activity.
            getActivity().getContentResolver().delete(BestContract.CONTENT_URI, clause, null);
        } catch (RuntimeException e) {
            Toast.makeText(getActivity(), R.string.toast_error_clear_high_scores, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        getMainActivity().setActionBarShown(true) ;
        // Paired with onShowStart in onPause, which runs before super.onPause, so the animator
        // sees the fragment on both sides of the pause/resume cycle.
        animator.onHideStart(this);
    }

    @Override
    public void onPause() {
        animator.onShowStart(this);
        super.onPause();
    }

    /**
     * One list row. A header carries only the configuration, with bestScore and datetime left at
     * 0. A score row also carries its score, its timestamp and its rank inside the section.
     */
    private static class ScoreRecord {
        /**
         * Placeholder header built from the fragment arguments, so the configuration still has a
         * heading when it has no stored scores.
         */
        ScoreRecord(Bundle bundle) {
            isHeader = true;
            rankInSection = 0;
            gameType = bundle.getInt("game_type");
            addType = bundle.getInt("add_type");
            numColors = bundle.getInt("num_colors");
            width = bundle.getInt("width");
            height = bundle.getInt("height");
            bestScore = 0;
            datetime = 0;
        }

        /**
         * Reads the cursor's current row by column name, so the cursor must already be positioned
         * on a valid row.
         */
        ScoreRecord(boolean isHeader, int rankInSection, Cursor cursor) {
            this.isHeader = isHeader;
            this.rankInSection = rankInSection;
            gameType = cursor.getInt(cursor.getColumnIndex("game_type"));
            addType = cursor.getInt(cursor.getColumnIndex("add_type"));
            numColors = cursor.getInt(cursor.getColumnIndex("num_colors"));
            width = cursor.getInt(cursor.getColumnIndex("width"));
            height = cursor.getInt(cursor.getColumnIndex("height"));
            bestScore = cursor.getInt(cursor.getColumnIndex("best_score"));
            datetime = cursor.getLong(cursor.getColumnIndex("datetime"));
        }

        public final boolean isHeader;
        /**
         * Not final, because rebuildRows resets it to 1 when a score turns out to open a new
         * section.
         */
        public int rankInSection;
        public final int gameType;
        public final int addType;
        public final int numColors;
        public final int width;
        public final int height;
        public final int bestScore;
        public final long datetime;

        /**
         * Compares only the five configuration fields and ignores score, date and isHeader. A null
         * other returns false, which makes the first cursor row always open a section.
         */
        public boolean isSameConfig(ScoreRecord other) {
            return other != null && numColors == other.numColors &&
                    gameType == other.gameType && addType == other.addType && width == other.width &&
                    height == other.height;
        }
    }

    private static class ScoreViewHolder {
        TextView nameView;
        TextView dateView;
        TextView placeView;
        ImageView iconView;

        ScoreViewHolder(View v) {
            nameView = v.findViewById(R.id.item_name);
            dateView = v.findViewById(R.id.item_date);
            placeView = v.findViewById(R.id.item_place);
            iconView = v.findViewById(R.id.item_icon);
        }
    }

    /**
     * The layout order (header first, score second) lines up with the view types 0 and 1 returned
     * by getItemViewType.
     */
    private class ScoreAdapter extends ViewHolderArrayAdapter<ScoreRecord, ScoreViewHolder> {
        ScoreAdapter(Context context, int[] layoutIds) {
            super(context, layoutIds);
        }

        /**
         * Relies on the cursor being sorted by configuration, and opens a new section whenever the
         * configuration changes. For example, rows (5 colors 9x9: 300, 200) then (6 colors 9x9:
         * 150) produce header, 1.300, 2.200, header, 1.150.
         */
        private void rebuildRows(Cursor cursor, ScoreAdapter adapter) {
            adapter.clear();

            ScoreRecord lastScore = null;
            if (cursor != null) {
                int rank = 0;

                // Rewinds to before the first row because a cursor that has already been iterated
                // would otherwise yield nothing from moveToNext.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    ScoreRecord score = new ScoreRecord(false, ++rank, cursor);

                    // a new configuration starts a section with its own header row
                    if (!score.isSameConfig(lastScore)) {
                        // The header is read from the same row, so it carries that section's
                        // configuration. Because it becomes lastScore and isSameConfig ignores
                        // isHeader, the following rows of the section compare against it
                        // correctly.
                        lastScore = new ScoreRecord(true, 0, cursor);
                        adapter.add(lastScore);
                        // score was built with the previous section's running rank (in the
                        // example, 3 for the 150 row), so both it and the counter restart at 1.
                        score.rankInSection = 1;
                        rank = 1;
                    }

                    adapter.add(score);
                }
            }

            if (adapter.getCount() == 0) {
                Bundle bundle = BestScoresFragment.this.getArguments();
                if (bundle != null && bundle.containsKey("width") && bundle.containsKey("height") && bundle.containsKey("num_colors")
                        && bundle.containsKey("game_type") && bundle.containsKey("add_type"))
                    adapter.add(new ScoreRecord(bundle));
            }

            // requireActivity throws if the fragment is no longer attached when a load finishes.
            BestScoresFragment.this.requireActivity().invalidateOptionsMenu();
        }

        /**
         * Reads today's year, month and day before setTimeInMillis overwrites the calendar. A
         * different year shows date, year and time. The same year but a different month or day
         * shows date and time. Today shows the time only. Comparing month as well as day keeps the
         * 5th of another month from passing as today.
         */
        private String formatDate(long datetime) {
            Calendar calendar = Calendar.getInstance();
            int dayDate = calendar.get(Calendar.DATE);
            int dayYear = calendar.get(Calendar.YEAR);
            int dayMonth = calendar.get(Calendar.MONTH);
            calendar.setTimeInMillis(datetime);

            int flags;
            if (calendar.get(Calendar.YEAR) != dayYear) {
                flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
            } else if (calendar.get(Calendar.MONTH) != dayMonth
                    || calendar.get(Calendar.DATE) != dayDate) {
                flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
            } else {
                flags = DateUtils.FORMAT_SHOW_TIME;
            }

            // Start and end are the same, so a single instant is formatted.
            return DateUtils.formatDateRange(BestScoresFragment.this.getActivity(), datetime, datetime, flags);
        }

        @Override
        public int getItemViewType(int position) {
            final ScoreRecord scoreRecord = getItem(position);
            return scoreRecord.isHeader ? 0 : 1;
        }

        @Override
        public void bindView(Context context, final int position, final int viewIndex, ScoreRecord record, ScoreViewHolder holder, View view) {
            if (record.isHeader) {
                String description = getString(R.string.num_colors_description) + ": " + record.numColors + ". " +
                        getString(R.string.size_description) + ": " + record.width + "x" + record.height;

                holder.nameView.setText(description);

                view.setContentDescription(description);

                // An addType of 0 adds no suffix. Any other value appends its name in parentheses,
                // for example "Name (Other)".
                String gameTypeName = gameTypeNames[record.gameType];
                if (record.addType != 0) {
                    gameTypeName = gameTypeName + " (" + addTypeNames[record.addType] + ")";
                }

                holder.dateView.setText(gameTypeName);
                // The icon cycles with the row position over the whole list, score rows included,
                // so a header at position 5 gets ic_ball_2.
                switch (position % 4) {
                    case 0:
                        holder.iconView.setImageResource(R.drawable.ic_ball_1);
                        break;
                    case 1:
                        holder.iconView.setImageResource(R.drawable.ic_ball_2);
                        break;
                    case 2:
                        holder.iconView.setImageResource(R.drawable.ic_ball_3);
                        break;
                    case 3:
                        holder.iconView.setImageResource(R.drawable.ic_ball_4);
                        break;
                    default:
                        break;
                }

            } else {
                String description = getString(R.string.score_description) + ": " + record.bestScore;

                holder.nameView.setText(description);
                holder.placeView.setText(record.rankInSection + ".");
                holder.dateView.setText(formatDate(record.datetime));
                view.setContentDescription(description);
            }
        }

        @Override
        public ScoreViewHolder createViewHolder(int position, int viewIndex, ScoreRecord record, View view) {
            return new ScoreViewHolder(view);
        }

        /**
         * getListAdapter returns this same adapter once onLoadFinished has set it, so the rebuild
         * fills this instance.
         */
        public void updateCursor(Cursor cursor) {
            rebuildRows(cursor, (ScoreAdapter) getListAdapter());
        }
    }

    class ScoreLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The filter applies only when all five keys are present; any missing key means every
            // configuration is loaded.
            String clause = null;

            if (args != null) {
                if (args.containsKey("width") && args.containsKey("height") && args.containsKey("num_colors")
                        && args.containsKey("game_type") && args.containsKey("add_type")) {
                    clause =
                            "num_colors = " + args.getInt("num_colors") + " and " +
                                    "width = " + args.getInt("width") + " and " +
                                    "height = " + args.getInt("height") + " and " +
                                    "game_type = " + args.getInt("game_type") + " and " +
                                    "add_type = " + args.getInt("add_type");
                }

            }

            // Sorting by the five configuration columns keeps each configuration's rows adjacent,
            // and best_score DESC puts the highest score first. rebuildRows depends on both: an
            // unsorted cursor would split a configuration into several sections and misnumber the
            // ranks.
            return new CursorLoader(getActivity(), BestContract.CONTENT_URI,
                    null, clause, null,
                    "num_colors ASC, width ASC, height ASC, game_type ASC, add_type ASC, best_score DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            int id = loader.getId();
            // Ignores any loader other than the one started in onCreate.
            if (id != 3) return;

            // The adapter is created only on the first load; later loads rebuild the rows of the
            // same instance.
            if (getListAdapter() == null) {
                setListAdapter(new ScoreAdapter(getActivity(), new int[]{R.layout.item_best_header, R.layout.item_best}));

            }

            ((ScoreAdapter) getListAdapter()).updateCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            int id = loader.getId();
            if (id != 3) return;

            // Dropping the adapter means the next onLoadFinished creates a fresh one.
            setListAdapter(null);
        }
    }

    /**
     * No arguments: all configurations are listed, no placeholder header is added, and clear-all
     * deletes without a filter.
     */
    public static Fragment newInstance() {
        return new BestScoresFragment();
    }

    /**
     * Sets all five keys, so both the loader and clear-all are restricted to this one
     * configuration.
     */
    public static Fragment newInstanceForGame(int width, int height, int numColors,
                                              int gameType, int addType) {
        Fragment fragment = new BestScoresFragment();
        Bundle args = new Bundle();
        args.putInt("width", width);
        args.putInt("height", height);
        args.putInt("num_colors", numColors);
        args.putInt("game_type", gameType);
        args.putInt("add_type", addType);
        fragment.setArguments(args);
        return fragment;
    }
}
