package app.levels;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.c_2;
import androidx.preference.d_2;

import app.game.Level;

import com.melvavik.bubbles.MainActivity;
import com.melvavik.bubbles.R;
import com.melvavik.bubbles.preference.BackgroundThemeListPreference;
import com.melvavik.bubbles.preference.BubbleThemeListPreference;

import core.FragmentAnimator;
import core.GamePreferences;

import ui.AppCompatHostActivity;
import ui.SupportActionBar;

/**
 * Settings screen. It also compares the current board settings with the saved free game to show or
 * hide the restart hint.
 */
public class SettingsFragment extends d_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * full selects the full or the small preference XML in V1.
     */
    public static Fragment newInstance(boolean full) {
        Bundle args = new Bundle();
        args.putBoolean("arg_full_settings", full);
        Fragment fragment = new SettingsFragment();
        fragment.C1(args);
        return fragment;
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);

        E1(false);
    }

    @Override
    public void T0(View view, Bundle savedInstanceState) {
        super.T0(view, savedInstanceState);
        SupportActionBar ab = ((AppCompatHostActivity) q()).getSupportActionBar();
        ab.show();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitleRes(R.string.title_preferences);
        ab.setSubtitle("");
        ab.setHomeAsUpIndicator(null);

        getMainActivity().setAdMargin(false);

        loadGameState(savedInstanceState);
    }

    /**
     * Re-reads the saved free game each time. Unparsable state leaves game null, which keeps the
     * restart hint hidden.
     */
    public void loadGameState(Bundle savedInstanceState) {
        tracker = getMainActivity().getBillingRepository();
        prefs = getMainActivity().getAppPreferences();

        game = null;
        try {
            game = Level.fromJson(prefs.getSavedGame());
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void V1(Bundle savedInstanceState, String rootKey) {
        // Missing arguments fall back to the small preference set.
        boolean full = v() != null && v().getBoolean("arg_full_settings", false);
        Q1().r(getMainActivity().getAppPreferences().getPreferencesName());
        Q1().s(getMainActivity().getAppPreferences().getPreferencesMode());
        d2(full ? R.xml.preferences : R.xml.preferences_small, rootKey);
    }

    /**
     * The listener is active only between P0 and K0. The hint is recomputed on resume because
     * settings may have changed in the meantime.
     */
    @Override
    public void P0() {
        super.P0();

        getMainActivity().setPlayingMode(false);

        tracker.onHideStart(this);

        updateRestartPreference();

        prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void K0() {
        prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        tracker.onShowStart(this);
        super.K0();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the keys that define a free game's board trigger a recompute. One board-size key
        // covers both width and height.
        if (X(R.string.prefs_key_board_size).equals(key)
                || X(R.string.prefs_key_num_colors).equals(key)
                || X(R.string.prefs_key_game_type).equals(key)
                || X(R.string.prefs_key_add_type).equals(key)) {
            updateRestartPreference();
        }
    }

    @Override
    public void f(Preference preference) {
        // The two theme list preferences get their own dialog fragments. Every other preference
        // uses the default handling.
        if (preference instanceof BubbleThemeListPreference) {
            c_2 dialogFragment = BubbleThemeListPreference.BubbleThemeDialogFragment.newInstance(preference);
            dialogFragment.L1(this, 0);
            dialogFragment.b2(L(), null);
        } else if (preference instanceof BackgroundThemeListPreference) {
            c_2 dialogFragment = BackgroundThemeListPreference.BackgroundThemeDialogFragment.newInstance(preference);
            dialogFragment.L1(this, 0);
            dialogFragment.b2(L(), null);
        } else {
            super.f(preference);
        }
    }

    // Shows the restart hint when the settings differ from the running free game
    private void updateRestartPreference() {
        boolean needRestart = false;
        GamePreferences pref = prefs;
        int boardWidth = pref.getBoardWidth();
        int boardHeight = pref.getBoardHeight();
        int numColors = pref.getNumColors();
        int algorithmType = pref.getGameType();
        int addType = pref.getAddType();
        // Level games, and no saved game, never need a restart.
        if (game != null && !game.isLevelMode()) {
            if (boardWidth != game.getBoardWidth()
                    || boardHeight != game.getBoardHeight()
                    || numColors != game.getNumColors()
                    || algorithmType != game.getGameType()
                    || addType != game.getAddType()) {
                needRestart = true;
            }
        }
        Preference needRestartPref = e(X(R.string.prefs_key_need_restart));
        // The hint is updated only when its key exists in the loaded XML.
        if (needRestartPref != null) {
            needRestartPref.z0(needRestart);
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) q();
    }

    private GamePreferences prefs;
    private FragmentAnimator tracker;
    private Level game;
}
