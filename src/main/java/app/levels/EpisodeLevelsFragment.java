/*
 * Shows a grid of one episode's levels and lets the player open any level up to one past the last
 * played level. The episode index comes from the "episode" argument. onCreate uses it to look up
 * the title and start loader 2, which queries BubbleContract.CONTENT_URI for that episode. The
 * loader callbacks create LevelAdapter on the first result and swap cursors after that.
 * onViewCreated fetches the animator and preferences from MainActivity, and the click handler, row
 * binding, scrolling, onResume and onStop all read them.
 */
package app.levels;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import app.adapter.ViewHolderCursorAdapter;
import app.base.BaseFragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import core.FragmentAnimator;
import core.GamePreferences;
import contract.BubbleContract;

import com.melvavik.bubbles.MainActivity;
import com.melvavik.bubbles.R;

/** Shows the levels of one episode. */
public class EpisodeLevelsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  /**
   * Used both to pick the title from R.array.episode_names and as the loader's "episode = ?"
   * argument; it is 0 when the fragment has no arguments.
   */
  private int episodeIndex;
  private String episodeName;
  private GridView levelGrid;
  /**
   * scrollToCurrentLevel sets scrollPosition and resets scrollOffset to 0 after each non-null
   * cursor swap.
   */
  private int scrollPosition, scrollOffset;
  private final LevelLoaderCallbacks loaderCallbacks = new LevelLoaderCallbacks();
  /**
   * Null until the first load finishes and again after a loader reset; onViewCreated attaches it
   * to a recreated grid if it still exists.
   */
  private LevelAdapter adapter = null;

  private FragmentAnimator animator;
  private GamePreferences prefs;

  /**
   * The index is stored under "episode", the key onCreate reads back.
   */
  public static Fragment newInstance(int episodeIndex) {
    EpisodeLevelsFragment f = new EpisodeLevelsFragment();
    Bundle args = new Bundle();
    args.putInt("episode", episodeIndex);
    f.setArguments(args);
    f.setRetainInstance(false);
    return f;
  }

  /**
   * Does nothing when detached from the activity, and does nothing for locked levels because
   * isLevelPlayable rejects them.
   */
  @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    if (getMainActivity() == null) return;
    Cursor c = (Cursor) adapter.getItem(position);
    int level = c.getInt(c.getColumnIndex("level"));
    if (isLevelPlayable(episodeIndex, level)) getMainActivity().showPlay(episodeIndex, level);
  }

  /**
   * With last played level 4, levels up to 5 are playable and level 6 is not.
   */
  private boolean isLevelPlayable(int episodeIndex, int levelIndex) {
    return levelIndex <= prefs.getLastPlayedLevel(episodeIndex) + 1;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    Bundle args = getArguments();
    // The index must lie within R.array.episode_names, or the next line throws.
    episodeIndex = args == null ? 0 : args.getInt("episode", 0);
    episodeName = getResources().getStringArray(R.array.episode_names)[episodeIndex];

    // Loader id 2 must match the id that LevelLoaderCallbacks checks; callbacks for any other id
    // are ignored.
    LoaderManager.getInstance(this).initLoader(2, null, loaderCallbacks);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.episode, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_best:
        getMainActivity().showBestScores();
        return true;
      case R.id.action_help:
        getMainActivity().showHelp();
        return true;
      case R.id.action_settings:
        getMainActivity().showSettings(false);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    return inflater.inflate(R.layout.fragment_level, container, false);
  }

  @Override public void onStop() {
    // Remove listeners and receivers here.
    animator.onHideStart(this);
    super.onStop();
  }

  @Override public void onResume() {
    super.onResume();
    getMainActivity().setActionBarShown(true);
    animator.onShowStart(this);
  }

  /**
   * Stores the first visible position and the pixel top of the first child under "position" and
   * "pixel"; any runtime failure here is swallowed.
   */
  @Override public void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    try {
      View v = levelGrid.getChildAt(0);
      out.putInt("position", levelGrid.getFirstVisiblePosition());
      out.putInt("pixel", (v == null) ? 0 : v.getTop());
    } catch (RuntimeException ignore) {
      // saving the scroll state is optional
    }
  }

  @Override public void onViewCreated(View v, Bundle saved) {
    super.onViewCreated(v, saved);

    // The host must be an AppCompatActivity with a support action bar; the bar shows the up arrow
    // and the episode title, with the subtitle and icon cleared.
    ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setTitle(episodeName);
    ab.setSubtitle("");
    ab.setIcon(null);

    getMainActivity().setAdMargin(false);

    levelGrid = v.findViewById(R.id.data_container);
    levelGrid.setOnItemClickListener(this);

    // This restored position is later overwritten by scrollToCurrentLevel after every non-null
    // cursor swap.
    scrollPosition = (saved == null) ? 0 : saved.getInt("position", 0);
    if (saved != null) saved.getInt("pixel", 0);

    // Reattaches an adapter kept from an earlier load when the view is recreated.
    if (adapter != null) levelGrid.setAdapter(adapter);
    // Sets animator and prefs, which onResume, onStop, clicks and row binding all dereference.
    bindProgressSources(saved);
  }

  public MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  public void bindProgressSources(Bundle savedInstanceState) {
    animator = getMainActivity().getFragmentAnimator();
    prefs = getMainActivity().getAppPreferences();
  }

  class LevelLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Query the levels of the shown episode.
      return new CursorLoader(getActivity(), BubbleContract.CONTENT_URI, null, "episode = ? ",
              new String[] { String.valueOf(episodeIndex) }, null);
    }

    /**
     * The first result creates the adapter and attaches it to the grid; later results only swap
     * the cursor into the existing adapter.
     */
    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      if (loader.getId() != 2) return;

      if (adapter == null) {
        adapter = new LevelAdapter(getActivity(), R.layout.item_level);
        levelGrid.setAdapter(adapter);
      }
      adapter.swapCursor(data);
      onAdapterChanged(adapter);
    }

    /**
     * Drops the adapter and detaches it from the grid so the view no longer refers to the reset
     * cursor.
     */
    @Override public void onLoaderReset(Loader<Cursor> loader) {
      if (loader.getId() != 2) return;

      adapter = null;
      levelGrid.setAdapter(adapter);
      onAdapterChanged(adapter);
    }
  }

  private class LevelAdapter extends ViewHolderCursorAdapter<LevelViewHolder> {

    LevelAdapter(Context context, int layout) {
      super(context, layout);
    }

    /**
     * The scroll is posted to the grid's queue so it runs later on the UI thread, after the grid
     * has laid out the new rows and can report its width.
     */
    @Override public Cursor swapCursor(Cursor cursor) {
      Cursor c = super.swapCursor(cursor);
      if (cursor != null) levelGrid.post(() -> scrollToCurrentLevel(cursor));
      return c;
    }

    /**
     * Example: last played 10, 30 rows, grid 600 px wide with 200 px columns gives 3 columns, so
     * position 10 - 3 = 7 is selected. With last played 40, the start is 29 and the result is 26.
     */
    private void scrollToCurrentLevel(Cursor cursor) {
      try {
        int currentLevel = prefs.getLastPlayedLevel(episodeIndex);

        if (currentLevel <= cursor.getCount()) {
          scrollPosition = currentLevel;
        } else {
          scrollPosition = cursor.getCount() - 1;
        }

        scrollOffset = 0;

        int colNum;
        // API 16 and up report the column width directly; older versions divide the grid width by
        // the first child's width, and fall back to 3 columns when there is no child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          colNum = levelGrid.getWidth() / levelGrid.getColumnWidth();
        } else if (levelGrid.getChildCount() > 0) {
          View v = levelGrid.getChildAt(0);
          colNum = (v == null) ? 3 : levelGrid.getWidth() / v.getWidth();
        } else {
          colNum = 3; // default value
        }

        // try to show one line with last completed level
        scrollPosition -= colNum;
        if (scrollPosition < 0) scrollPosition = 0;
        // Clamps the selection into the adapter's range 0 to count - 1.
        if (scrollPosition >= getCount()) scrollPosition = getCount() - 1;

        levelGrid.setSelection(scrollPosition);
      } catch (RuntimeException e) {
        // scrolling is only a convenience
      }
    }

    @Override public LevelViewHolder createViewHolder(int position, long id, int viewType,
        Cursor cursor, View v) {
      return new LevelViewHolder(v);
    }

    /**
     * Each row is styled against nextLevel, so a change to the last played level shows only after
     * the rows are rebound.
     */
    @Override public void bindView(Context context, int position, long id, int type, Cursor cursor,
        LevelViewHolder holder, View v) {
      int level = cursor.getInt(cursor.getColumnIndex("level"));
      // The next level to play, one past the last played one, gets bold text and the play icon, and
      // every level above it is locked.
      int nextLevel = prefs.getLastPlayedLevel(episodeIndex) + 1;

      holder.levelText.setText(String.valueOf(level));
      holder.levelText.setTypeface(null, level == nextLevel ? Typeface.BOLD : Typeface.NORMAL);
      holder.playIcon.setVisibility(level == nextLevel ? View.VISIBLE : View.INVISIBLE);
      // best_stars shows that many of the five star icons; for example, 3 shows stars 1 to 3, and
      // any value above 5 still shows all five.
      int starCount = cursor.getInt(cursor.getColumnIndex("best_stars"));
      holder.star1Icon.setVisibility(starCount > 0 ? View.VISIBLE : View.INVISIBLE);
      holder.star2Icon.setVisibility(starCount > 1 ? View.VISIBLE : View.INVISIBLE);
      holder.star3Icon.setVisibility(starCount > 2 ? View.VISIBLE : View.INVISIBLE);
      holder.star4Icon.setVisibility(starCount > 3 ? View.VISIBLE : View.INVISIBLE);
      holder.star5Icon.setVisibility(starCount > 4 ? View.VISIBLE : View.INVISIBLE);

      // A locked tile removes the number from the layout with GONE and shows the lock icon
      // instead; the play icon is already hidden there because its level differs from nextLevel.
      boolean available = cursor.getInt(cursor.getColumnIndex("level")) <= nextLevel;
      holder.levelText.setVisibility(available ? View.VISIBLE : View.GONE);
      holder.lockIcon.setVisibility(available ? View.GONE : View.VISIBLE);
      v.setContentDescription(String.valueOf(level));
    }
  }

  /**
   * Looks up the row's subviews once when the row view is created, so bindView can reuse them
   * without further findViewById calls.
   */
  static private class LevelViewHolder {
    TextView levelText;
    ImageView star1Icon, star2Icon, star3Icon, star4Icon, star5Icon, lockIcon, playIcon;

    LevelViewHolder(View v) {
      levelText = v.findViewById(R.id.item_level);
      playIcon = v.findViewById(R.id.item_play);
      lockIcon = v.findViewById(R.id.item_lock);
      star1Icon = v.findViewById(R.id.item_star1);
      star2Icon = v.findViewById(R.id.item_star2);
      star3Icon = v.findViewById(R.id.item_star3);
      star4Icon = v.findViewById(R.id.item_star4);
      star5Icon = v.findViewById(R.id.item_star5);
    }
  }
}
