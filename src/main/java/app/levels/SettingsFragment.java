/*
 * Shows the settings screen from one of two preference XML files and reports when the board
 * settings no longer match the saved free game. onViewCreated sets up the action bar and loads
 * that game through loadGameState. onResume compares the settings against it and listens for
 * preference changes until onPause. A change to board size, colors, game type or add type
 * recomputes the hint, and the two theme lists open their own dialog fragments.
 */
package app.levels;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.game.Level;

import com.melvavik.bubbles.MainActivity;
import com.melvavik.bubbles.R;
import com.melvavik.bubbles.preference.BackgroundThemeListPreference;
import com.melvavik.bubbles.preference.BubbleThemeListPreference;

import core.FragmentAnimator;
import core.GamePreferences;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * full selects the full or the small preference XML in onCreatePreferences.
     */
    public static Fragment newInstance(boolean full) {
        Bundle args = new Bundle();
        args.putBoolean("arg_full_settings", full);
        Fragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.show();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.title_preferences);
        // Clears any subtitle left by the previous screen, such as the score line that
        // PlayFragment sets.
        ab.setSubtitle("");
        ab.setHomeAsUpIndicator(null);

        getMainActivity().setAdMargin(false);

        // Must run before onResume, which uses the prefs and animator assigned there.
        loadGameState(savedInstanceState);
    }

    public void loadGameState(Bundle savedInstanceState) {
        animator = getMainActivity().getFragmentAnimator();
        prefs = getMainActivity().getAppPreferences();

        // The saved game is read only when the view is created, not on each resume. A parse error
        // leaves it null, so the restart hint stays hidden.
        game = null;
        try {
            game = Level.fromJson(prefs.getSavedGame());
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        boolean full = getArguments() != null && getArguments().getBoolean("arg_full_settings", false);
        // Points the preference widgets at the same preferences file and mode that GamePreferences
        // reads, so changes reach the play screen.
        getPreferenceManager().setSharedPreferencesName(getMainActivity().getAppPreferences().getPreferencesName());
        getPreferenceManager().setSharedPreferencesMode(getMainActivity().getAppPreferences().getPreferencesMode());
        // Missing arguments select the small XML, the same as passing false.
        setPreferencesFromResource(full ? R.xml.preferences : R.xml.preferences_small, rootKey);
    }

    /**
     * The listener is active only between onResume and onPause. The hint is recomputed on resume because
     * settings may have changed in the meantime.
     */
    @Override
    public void onResume() {
        super.onResume();

        getMainActivity().setPlayingMode(false);

        animator.onHideStart(this);

        updateRestartPreference();

        // Registered after updateRestartPreference, so the hint is already current before change
        // events arrive.
        prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        animator.onShowStart(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these four keys can change the hint; changes to themes, sounds and the other
        // settings are ignored here.
        if (getString(R.string.prefs_key_board_size).equals(key)
                || getString(R.string.prefs_key_num_colors).equals(key)
                || getString(R.string.prefs_key_game_type).equals(key)
                || getString(R.string.prefs_key_add_type).equals(key)) {
            updateRestartPreference();
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The two theme list preferences use their own dialog fragments. setTargetFragment links
        // each dialog back to this fragment, where PreferenceDialogFragmentCompat looks up its
        // preference.
        if (preference instanceof BubbleThemeListPreference) {
            PreferenceDialogFragmentCompat dialogFragment = BubbleThemeListPreference.BubbleThemeDialogFragment.newInstance(preference);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
        } else if (preference instanceof BackgroundThemeListPreference) {
            PreferenceDialogFragmentCompat dialogFragment = BackgroundThemeListPreference.PreferenceDialogFragment.newInstance(preference);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    // Shows the restart hint when the settings differ from the running free game
    private void updateRestartPreference() {
        boolean needRestart = false;
        int boardWidth = prefs.getBoardSize();
        // Board size is used for both dimensions, matching PlayFragment's square free games. A
        // saved 9x9 game with the size set to 10 shows the hint.
        int boardHeight = prefs.getBoardSize();
        int numColors = prefs.getNumColors();
        int gameType = prefs.getGameType();
        int addType = prefs.getAddType();
        // With no saved game, or with a level game, the hint always stays hidden.
        if (game != null && !game.isPlayable()) {
            if (boardWidth != game.getWidth()
                    || boardHeight != game.getHeight()
                    || numColors != game.getNumColors()
                    || gameType != game.getGameType()
                    || addType != game.getAddType()) {
                needRestart = true;
            }
        }
        Preference needRestartPref = findPreference(getString(R.string.prefs_key_need_restart));
        // The XML that is loaded may lack this preference, so a missing entry is skipped.
        if (needRestartPref != null) {
            needRestartPref.setVisible(needRestart);
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private GamePreferences prefs;
    private FragmentAnimator animator;
    private Level game;
}
