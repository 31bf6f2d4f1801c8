/*
 * Lists episodes from the levels provider, showing solved-level and star counts for each. Tapping
 * a row stores it as the last episode and asks MainActivity to show its levels. onCreate starts
 * loader 1. onLoadFinished creates EpisodeAdapter once and swaps each new cursor in, and every
 * non-null swap posts a scroll to the last played episode's row. animator and prefs are assigned
 * in onViewCreated, so onResume, onPause and list clicks depend on it having run.
 */
package app.levels;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import com.melvavik.bubbles.MainActivity;
import com.melvavik.bubbles.R;

import app.adapter.ViewHolderCursorAdapter;
import core.FragmentAnimator;
import core.GamePreferences;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import provider.LevelsContract;

public class EpisodeListFragment extends ListFragment {

    /**
     * Filled from saved state in onViewCreated, but restoreScrollPosition overwrites both fields
     * before they are ever used for scrolling.
     */
    private int scrollPosition;
    private int scrollPixel;
    private FragmentAnimator animator;
    private GamePreferences prefs;

    private final EpisodeLoaderCallbacks loaderCallbacks = new EpisodeLoaderCallbacks();

    /**
     * Indexed by the row id in bindView, so every episode id must be a valid index into this
     * array.
     */
    private String[] episodeNames = null;

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The row id serves both as the episode number passed to showLevel and, later, as the row
        // index that restoreScrollPosition scrolls to.
        prefs.setLastEpisode((int) id);
        getMainActivity().showLevel((int) id);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.episode, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_best) {
            getMainActivity().showBestScores();
            return true;
        }  if (id == R.id.action_help) {
            getMainActivity().showHelp();
            return true;
        }  if (id == R.id.action_settings) {
            getMainActivity().showSettings(true);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Paired with onHideStart in onResume, as in the other list screens.
        animator.onShowStart(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setActionBarShown(true);
        animator.onHideStart(this);
    }
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // getListView throws when there is no content view. The catch lets state saving go ahead
        // without the scroll keys, and onViewCreated then falls back to 0.
        try {
            View view = getListView().getChildAt(0);
            bundle.putInt("position", getListView().getFirstVisiblePosition());
            // Stores the top offset of the first visible child, or 0 when the list has no
            // children.
            bundle.putInt("pixel", view != null ? view.getTop() : 0);
        } catch (RuntimeException e) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_episode);
        actionBar.setSubtitle("");
        actionBar.setIcon(null);
        getMainActivity().setAdMargin(false);
        scrollPosition = bundle != null ? bundle.getInt("position", 0) : 0;
        scrollPixel = bundle != null ? bundle.getInt("pixel", 0) : 0;
        // Draws the press highlight above each row's own background instead of behind it.
        getListView().setDrawSelectorOnTop(true);
        getListView().setDividerHeight(0);
        initControllers(bundle);
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void initControllers(Bundle bundle) {
        animator = getMainActivity().getFragmentAnimator();
        prefs = getMainActivity().getAppPreferences();

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        episodeNames = getResources().getStringArray(R.array.episode_names);

        // Id 1 must match the checks in the callbacks. No args are passed, so the query is
        // unfiltered.
        LoaderManager.getInstance(this).initLoader(1, null, loaderCallbacks);
    }

    private static class EpisodeViewHolder {
        TextView nameView;
        TextView levelsView;
        TextView starsView;
        ImageView iconView;

        EpisodeViewHolder(View v) {
            nameView = v.findViewById(R.id.item_name);
            levelsView = v.findViewById(R.id.item_levels);
            starsView = v.findViewById(R.id.item_stars);
            iconView = v.findViewById(R.id.item_icon);
        }
    }

    private class EpisodeAdapter extends ViewHolderCursorAdapter<EpisodeViewHolder> {
        EpisodeAdapter(Context context, int layout) {
            super(context, layout);
        }

        @Override
        public void bindView(Context context, int position, long id, int viewIndex, Cursor cursor, EpisodeViewHolder holder, View view) {
            holder.nameView.setText(episodeNames[(int) id]);
            view.setContentDescription(episodeNames[(int) id]);
            int levelsCount = cursor.getInt(cursor.getColumnIndex("levels_count"));
            int solvedCount = cursor.getInt(cursor.getColumnIndex("solved_count"));
            int starsCount = cursor.getInt(cursor.getColumnIndex("stars_count"));
            holder.levelsView.setText(solvedCount + " / " + levelsCount);
            // Each level can hold up to 5 stars, so 12 levels show as "n / 60".
            holder.starsView.setText(starsCount + " / " + levelsCount * 5);

            switch ((int) id % 4) {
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
        }

        @Override
        public EpisodeViewHolder createViewHolder(int position, long id, int viewIndex, Cursor cursor, View view) {
            // The compound drawables are the same for every row, so they are set once per holder
            // rather than in bindView.
            EpisodeViewHolder holder = new EpisodeViewHolder(view);
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_arrow_black_16dp);
            holder.levelsView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_star_black_16dp);
            holder.starsView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            return holder;
        }

        @Override
        public Cursor swapCursor(final Cursor cursor) {
            // Passes on the cursor that super.swapCursor returns. The scroll is posted so that it
            // runs after the list has taken in the new rows.
            Cursor newCursor = super.swapCursor(cursor);
            if (cursor != null) {
                getListView().post(() -> restoreScrollPosition(cursor));
            }
            return newCursor;
        }

        // scrolls the list to the last played episode
        private void restoreScrollPosition(Cursor cursor) {
            // The scroll saved in onSaveInstanceState is discarded: the pixel offset is forced to 0, and the last
            // episode id is used as the row index, clamped to the rows present. Last episode 7
            // with 5 rows scrolls to row 4; with no rows the clamp yields -1.
            try {
                cursor.moveToFirst();
                int pos = prefs.getLastEpisode();
                scrollPixel = 0;
                scrollPosition = pos - scrollPixel;
                if (scrollPosition < 0)
                    scrollPosition = 0;
                if (scrollPosition >= getCount())
                    scrollPosition = getCount() - 1;
                // The catch also covers the posted call running after the list view is gone, when
                // getListView throws.
                getListView().setSelectionFromTop(scrollPosition, scrollPixel);
            } catch (RuntimeException e) {

            }
        }
    }

    class EpisodeLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries every column and every row of the levels table, in the provider's default
            // order.
            return new CursorLoader(getActivity(), LevelsContract.CONTENT_URI, null, null, null, null);

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            int id = loader.getId();
            if (id != 1)
                return;

            // The adapter is created only on the first load; later loads swap their cursor into
            // it.
            if (getListAdapter() == null) {
                EpisodeAdapter adapter = new EpisodeAdapter(getActivity(), R.layout.item_episode);
                setListAdapter(adapter);

            }

            ((EpisodeAdapter) getListAdapter()).swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            int id = loader.getId();
            if (id != 1) return;

            // Removing the adapter means the next load builds a new one.
            setListAdapter(null);
        }

    }

    public static Fragment newInstance() {
        return new EpisodeListFragment();
    }

}
