/*
 * Runs one bubble game on screen: either a numbered episode level taken from the fragment
 * arguments, or a free game built from the stored board settings. onViewCreated binds the views
 * and calls restoreGame, which chooses where the game comes from. onResume then applies the
 * display settings, fills in the labels, connects the game to the view and reopens the game-over
 * dialog if it is needed. The game reports back through the Level.LevelListener callbacks, and
 * onPause serializes it into preferences. The dialog handlers replay the board, load the next
 * level, start a new game or hand navigation back to the activity.
 */
package app.levels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import app.game.Level;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvavik.bubbles.MainActivity;
import com.melvavik.bubbles.R;
import com.melvavik.bubbles.sql.SqlContentProvider;
import com.melvavik.bubbles.view.BubbleView;

import core.FragmentAnimator;
import core.GamePreferences;

import dialogs.DialogHelper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;

public class PlayFragment extends Fragment implements Level.LevelListener {

    /**
     * Without arguments, hasLevelArgs is false, so restoreGame resumes the saved free game, or
     * onResume creates one from the settings.
     */
    public static Fragment newInstance() {
        return new PlayFragment();
    }

    /**
     * Stores both keys that hasLevelArgs requires. If either key is missing, the fragment falls
     * back to the free-game path.
     */
    public static Fragment newLevelInstance(int episode, int level) {
        Bundle args = new Bundle();
        args.putInt("key_bubble_episode", episode);
        args.putInt("key_bubble_level", level);
        Fragment fragment = new PlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast requires the host to be MainActivity; any other host throws ClassCastException.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.play, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for the fragment
        return inflater.inflate(R.layout.fragment_play, container, false);
    }

    /**
     * prefs and animator are assigned only in restoreGame, so every later callback that uses them
     * relies on this having run first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires an AppCompatActivity host with a support action bar; ab is used without a null
        // check.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(null);

        getMainActivity().setAdMargin(true);

        bubbleView = view.findViewById(R.id.bubble);
        episodeText = view.findViewById(R.id.episode);
        levelText = view.findViewById(R.id.level);

        undoButton = view.findViewById(R.id.undo);
        if (undoButton != null) {
            undoButton.setOnClickListener(this::onUndoClicked);
            TooltipCompat.setTooltipText(undoButton, undoButton.getContentDescription());
        }

        // Runs after the views are bound, because createGame may already start a transition. It
        // also assigns prefs and animator, which onResume needs next.
        restoreGame(savedInstanceState);
    }

    private void onUndoClicked(View v) {
        undoMove();
    }

    /**
     * Sources are tried in order: the stored game state (only on recreation), then the level
     * arguments, then the saved free game. A game that stays null is handled later in onResume.
     */
    public void restoreGame(Bundle savedInstanceState) {
        prefs = getMainActivity().getAppPreferences();
        animator = getMainActivity().getFragmentAnimator();

        if (game == null) {
            // onPause writes this state for every game, level games included, so it is read back only
            // when there is saved instance state; a fresh start ignores it.
            if (savedInstanceState != null) {
                // If the stored state is missing or fromJson returns null, game stays null and the
                // argument and free-game sources below are tried.
                game = Level.fromJson(prefs.getLastGame());
            }
            if (game == null) {
                Bundle args = getArguments();
                if (args != null && hasLevelArgs()) {
                    // createGame may return null. In that case onResume finds game null and calls
                    // showLoadError.
                    game = createGame(args.getInt("key_bubble_episode"), args.getInt("key_bubble_level"));
                } else {
                    // No complete level arguments: resume the last unfinished free game. If that
                    // also yields null, onResume creates one from the settings.
                    game = Level.fromJson(prefs.getSavedGame());
                    // createGame already ran the transition for a level game.
                    if (game != null) {
                        animator.runTransition(this, true, game);
                    }
                }
            }
        }
    }

    /**
     * Both keys must be present. A bundle with only one of them counts as no level, so a free game
     * is used instead.
     */
    private boolean hasLevelArgs() {
        Bundle args = getArguments();
        return args != null && args.containsKey("key_bubble_level") && args.containsKey("key_bubble_episode");
    }

    private void onReplayConfirmed(DialogFragment dialog, long id) {
        replayGame();
    }

    private void onNewGameConfirmed(DialogFragment dialog, long id) {
        // getBoardSize is passed as both width and height, so free games are always square; a size
        // of 9 gives a 9x9 board.
        startNewGame(prefs.getBoardSize(), prefs.getBoardSize(), prefs.getNumColors(),
                prefs.getGameType(), prefs.getAddType());
    }

    private void onNoLevelsClicked(DialogFragment dialog, long id) {
        getMainActivity().onEpisodesBack();
    }

    private void onNoBackClicked(DialogFragment dialog, long id) {
        getMainActivity().onEpisodesBack();
    }

    private void onWinRetryClicked(DialogFragment dialog, long id) {
        replayGame();
    }

    /**
     * nextEpisode and nextLevel are captured by the lambda in showGameOverDialog, and the episode
     * is always the current one.
     */
    private void onWinNextClicked(int nextEpisode, int nextLevel, DialogFragment dialog, long id) {
        loadLevel(nextEpisode, nextLevel);
    }

    private void onWinReplayClicked(DialogFragment dialog, long id) {
        replayGame();
    }

    private void onWinLevelsClicked(DialogFragment dialog, long id) {
        getMainActivity().onEpisodesBack();
    }

    private void onWinBackClicked(DialogFragment dialog, long id) {
        getMainActivity().onEpisodesBack();
    }

    private void onLoseReplayClicked(DialogFragment dialog, long id) {
        replayGame();
    }

    private void onLoseExitClicked(DialogFragment dialog, long id) {
        getMainActivity().onEpisodesBack();
    }

    private void onLoseBackClicked(DialogFragment dialog, long id) {
        getMainActivity().onEpisodesBack();
    }

    private void onNextNewGameClicked(DialogFragment dialog, long id) {
        startNewGame(prefs.getBoardSize(), prefs.getBoardSize(), prefs.getNumColors(),
                prefs.getGameType(), prefs.getAddType());
    }

    private void onNextReplayClicked(DialogFragment dialog, long id) {
        replayGame();
    }

    /**
     * Clearing game first means a later onPause finds no game and stores no state for the finished
     * board.
     */
    private void onNextBackClicked(DialogFragment dialog, long id) {
        game = null;
        getMainActivity().onEpisodesBack();
    }

    /**
     * Cancel callback of the free-game end dialog; like the back button, it clears game before
     * leaving.
     */
    private void onNewBackClicked(DialogFragment dialog, long id) {
        game = null;
        getMainActivity().onEpisodesBack();
    }

    @Override
    public void onDestroyView() {
        // Releases the view and detaches it from the game, so the surviving Level no longer points
        // at a destroyed view. updateGameInfo reattaches the new view later.
        bubbleView.release();
        if (game != null) {
            game.attachView(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_new:
                onNewGameRequested();
                return true;
            case R.id.action_replay:
                onReplayRequested();
                return true;
            case R.id.action_new_replay:
                startNewReplay();
                return true;
            case R.id.action_best:
                // A free game opens the best-scores page for its exact width, height, colors, game
                // type and add type. A level game, or no game at all, opens the general list.
                if (game != null && !game.isPlayable()) {
                    getMainActivity().showBestFragmentFor(game.getWidth(), game.getHeight(),
                            game.getNumColors(), game.getGameType(), game.getAddType());
                } else {
                    getMainActivity().showBestScores();
                }
                return true;
            case R.id.action_help:
                getMainActivity().showHelp();
                return true;
            case R.id.action_settings:
                // Passes true only while a level game is running.
                getMainActivity().showSettings(game != null && game.isPlayable());
                return true;
            case R.id.action_undo:
                undoMove();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        getMainActivity().setPlayingMode(true);

        // Paired with animator.onShowStart in onPause.
        animator.onHideStart(this);

        // A free game is created here only when no level was requested. A level that failed to
        // load keeps game null and reaches showLoadError below.
        if (game == null && !hasLevelArgs()) {
            game = createGameWithSettings(prefs.getBoardSize(), prefs.getBoardSize(), prefs.getNumColors(),
                    prefs.getGameType(), prefs.getAddType());
        }
        if (game != null) {
            // The animation, sound and theme settings are applied on every resume, so changes made
            // on the settings screen take effect when the player returns.
            bubbleView.setScoreAnimationEnable(prefs.isScoreAnimationEnabled());
            bubbleView.setMoveAnimationEnable(prefs.isMoveAnimationEnabled());
            bubbleView.setRemoveAnimationEnable(prefs.isRemoveAnimationEnabled());
            bubbleView.setSoundEnable(prefs.isSoundEnabled());
            bubbleView.setBubbleTheme(prefs.getBubbleTheme());
            bubbleView.setKeepScreenOn(prefs.isKeepScreenOn());
            bubbleView.setBackgroundTheme(prefs.getBackgroundTheme());
            bubbleView.setSoundTheme(prefs.getSoundTheme());
        }

        updateGameInfo();
        updateTitle();
        updateMenuState();

        // The tag lookup stops a second copy of the end dialog from opening when the fragment
        // manager has already restored the first one, for example after recreation.
        if (game != null && game.isGameOver() && getParentFragmentManager().findFragmentByTag("picker_game_over") == null) {
            showGameOverDialog(game);
        }
        if (game == null) {
            // Reached when no source produced a game. It shows a toast and leaves through
            // onLevelsBack.
            showLoadError();
        }
    }

    @Override
    public void onUndoAvailabilityChanged(boolean available) {
        updateMenuState();
    }

    @Override
    public void onGameFinished(int score, int stars) {
        // saveScore only stores free games. The branch below stores level games.
        saveScore();
        if (game.isPlayable()) {
            boolean save = game.save(getActivity(), prefs);
            // When a level game fails to save, the method returns early: there is no transition
            // and no dialog, only the toast and onSettingsBack.
            if (!save) {
                Toast.makeText(getActivity(), R.string.toast_error_save, Toast.LENGTH_SHORT).show();
                getMainActivity().onSettingsBack();
                return;
            }
        }

        // Runs the transition with false here, whereas createGame and createGameWithSettings pass
        // true when a game starts.
        animator.runTransition(this, false, game);

        showGameOverDialog(game);
    }

    @Override
    public void onScoreChanged(int add, int total) {
        updateTitle();
    }

    @Override
    public void onPause() {
        // Store the current state; an unfinished free game is also kept for resuming later
        try {
            // lastGame is written for every game, so restoreGame can rebuild any board after
            // recreation.
            if (game != null) {
                String state = game.toJson().toString();
                prefs.setLastGame(state);
                // Only an unfinished free game overwrites savedGame. A level game therefore never
                // replaces the free game that is kept for resuming.
                if (!game.isPlayable() && !game.isGameOver()) {
                    prefs.setSavedGameValue(state);
                }
            }
        } catch (RuntimeException | JSONException ignored) {
        }
        // Runs even when serialization threw, because the exception is swallowed above.
        animator.onShowStart(this);
        super.onPause();
    }

    /**
     * Loads the level and, on success, refreshes labels, title and menu. updateGameInfo also
     * attaches the listener and the view. On failure it shows the load error instead.
     */
    private void loadLevel(int episode, int level) {
        game = createGame(episode, level);
        if (game != null) {
            updateGameInfo();
            updateTitle();
            updateMenuState();
        } else {
            showLoadError();
        }
    }

    private void onNewGameRequested() {
        // A game with a score of 0 or less has nothing to lose, so it is replaced at once. Any
        // positive score asks for confirmation first.
        if (game == null || game.getScore() <= 0) {
            startNewGame(prefs.getBoardSize(), prefs.getBoardSize(), prefs.getNumColors(),
                    prefs.getGameType(), prefs.getAddType());
        } else {
            DialogHelper.newInstance(R.string.new_game_message, this::onNewGameConfirmed)
                    .show(getParentFragmentManager(), null);
        }
    }

    private void onReplayRequested() {
        if (game == null) {
            return;
        }
        // A finished game, or one with no points yet, replays at once. A running game with points
        // asks first.
        if (game.getScore() <= 0 || game.isGameOver()) {
            replayGame();
        } else {
            DialogHelper.newInstance(R.string.replay_game_message, this::onReplayConfirmed)
                    .show(getParentFragmentManager(), null);
        }
    }

    private void startNewReplay() {
    }

    private void startNewGame(int boardWidth, int boardHeight, int numColors, int gameType, int addType) {
        // Saves the outgoing free game's result before game is replaced by the new one.
        saveScore();
        // Builds the new game from the given settings and starts its entering transition. It may
        // return null.
        game = createGameWithSettings(boardWidth, boardHeight, numColors, gameType, addType);
        if (game != null) {
            updateGameInfo();
            updateTitle();
            updateMenuState();
        } else {
            showLoadError();
        }
    }

    private void showLoadError() {
        Toast.makeText(getActivity(), R.string.toast_error_load, Toast.LENGTH_SHORT).show();
        getMainActivity().onLevelsBack();
    }

    private void replayGame() {
        // A replay request during a view animation is dropped, not queued, so the board is never
        // reset mid-animation.
        if (game != null && !bubbleView.isAnimating()) {
            game.resetBoard();
            updateGameInfo();
            updateTitle();
            updateMenuState();
        }
    }

    /**
     * Stores the score of a free game only; level games are stored in onGameFinished. On failure
     * it shows a toast and calls onSettingsBack, but the calling flow continues.
     */
    private void saveScore() {
        if (game != null && !game.isPlayable()) {
            boolean save = game.save(getActivity(), prefs);
            if (!save) {
                Toast.makeText(getActivity(), R.string.toast_error_save_score, Toast.LENGTH_SHORT).show();
                getMainActivity().onSettingsBack();
            }
        }
    }

    private void undoMove() {
        if (game != null) {
            // An undo during an animation is ignored. The undo callback later triggers
            // updateMenuState through onUndoAvailabilityChanged.
            if (!bubbleView.isAnimating()) {
                game.undo();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_undo);
        if (item != null) {
            // Undo and replay share the canUndo condition, so replay is greyed out until at least
            // one move can be undone.
            item.setEnabled(game != null && game.canUndo());
        }
        item = menu.findItem(R.id.action_replay);
        if (item != null) {
            item.setEnabled(game != null && game.canUndo());
        }
        item = menu.findItem(R.id.action_new);
        if (item != null) {
            // New game is shown only for a free game, and it is hidden when there is no game.
            item.setVisible(game != null && !game.isPlayable());
        }
    }

    private void updateTitle() {
        ActionBar sa = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (game != null) {
            // For a score of 120 the title reads the score_description string followed by ": 120".
            sa.setTitle(getString(R.string.score_description) + ": " + game.getScore());
        } else {
            sa.setTitle(R.string.app_name);
        }
    }

    private void updateMenuState() {
        // The layout may lack the undo button (onViewCreated null-checks it). The options menu is redrawn so
        // onPrepareOptionsMenu recomputes the item states.
        if (undoButton != null) {
            undoButton.setEnabled(game != null && game.canUndo());
        }
        // requireActivity throws if the fragment is detached. Invalidating the menu makes
        // onPrepareOptionsMenu recompute the item states.
        requireActivity().invalidateOptionsMenu();
    }

    private void updateGameInfo() {
        if (game != null) {
            ActionBar sa = ((AppCompatActivity) getActivity()).getSupportActionBar();

            String score;
            // For a level game, the first required score is shown until the best score reaches it;
            // with a requirement of 500 and a best of 320, the subtitle shows the needed 500. Once
            // the best reaches 600, and for every free game, the best score is shown instead.
            if (game.isPlayable() && game.getBestScore() < game.getReqScore1()) {
                score = getString(R.string.score_need_description) + ": " + game.getReqScore1();
            } else {
                score = getString(R.string.score_best_description) + ": " + game.getBestScore();
            }
            sa.setSubtitle(score);

            String episode;
            if (game.isPlayable()) {
                // getEpisode is used directly as an index into episode_names, so it must be in
                // range or the lookup throws ArrayIndexOutOfBoundsException.
                episode = getResources().getStringArray(R.array.episode_names)[game.getEpisode()];
            } else {
                episode = getString(R.string.size_description) + ": " + game.getWidth()  + "x" + game.getHeight();
            }
            episodeText.setText(episode);

            String level;
            if (game.isPlayable()) {
                level = getString(R.string.level_description) + ": " + game.getLevel();
            } else {
                level = getString(R.string.num_colors_description) + ": " + game.getNumColors();
            }
            levelText.setText(level);

            // The listener and the view are connected only here, so every path that installs a new
            // game must call updateGameInfo for the game to become live.
            game.setListener(this);
            game.attachView(bubbleView);
        }
    }

    /**
     * Loads a stored level and starts its entering transition. The result is null when loading
     * fails, and callers report that with showLoadError.
     */
    private Level createGame(int episode, int level) {
        Level game = Level.loadLevel(getActivity(), episode, level);
        animator.runTransition(this, true, game);
        return game;
    }

    private Level createGameWithSettings(int boardWidth, int boardHeight, int numColors, int gameType, int addType) {
        Level game = Level.createLevel(getActivity(), boardWidth, boardHeight, numColors, gameType, addType);
        animator.runTransition(this, true, game);
        return game;
    }

    /**
     * The views below are bound in onViewCreated and stay null until then.
     */
    private BubbleView bubbleView;
    private FloatingActionButton undoButton;
    private TextView episodeText;
    private TextView levelText;

    /**
     * prefs and animator are set in restoreGame. game is the current round and stays null until it
     * is restored or created.
     */
    private GamePreferences prefs;
    private FragmentAnimator animator;
    private Level game;

    /**
     * Picks the end-of-game dialog. A level game leads to one of three cases: a win with a next
     * level, a win on the last level, or a loss. A free game always leads to a new, replay or back
     * dialog.
     */
    private void showGameOverDialog(Level level) {
        int score = level.getScore();
        int bestScore = level.getBestScore();
        boolean newRecord = level.hasRecord();

        int titleRes;
        int positiveButton;
        String message;
        DialogHelper.DialogCallback positive = null;
        DialogHelper.DialogCallback neutral = null;
        Integer neutralButton = R.string.gameover_button_replay;
        DialogHelper.DialogCallback negativeCallback = null;
        DialogHelper.DialogCallback cancelCallback = null;
        Integer negativeButton;

        if (level.isPlayable()) {
            int episode = level.getEpisode();
            int currentLevel = level.getLevel();
            int needScore = level.getReqScore1();
            int stars = level.getStars();

            // Looks only for the next level in the same episode. The last level of an episode
            // therefore counts as having no next level.
            boolean hasNextLevel = SqlContentProvider.existsEpisodeLevel(getActivity(), episode, currentLevel + 1);

            // Reaching the requirement exactly counts as a win: with a need of 500, a score of 500
            // wins and a score of 499 loses.
            boolean win = score >= needScore;
            boolean replay = !hasNextLevel;

            // Used only in the first branch below. Finishing level 4 when level 5 exists gives 5.
            int nextLevelNumber = !replay ? currentLevel + 1 : currentLevel;
            String stats = getString(R.string.score_description) + ": " + score + ". " + getString(R.string.score_stars_description) + ": " + stars + "\n";
            if (newRecord) {
                stats += getString(R.string.gameover_message_record);
            } else {
                stats += getString(R.string.score_best_description) + ": " + bestScore;
            }
            // A won level offers the next one only if it exists
            if (win && !replay) {
                titleRes = R.string.gameover_title_win;
                message = stats;
                positiveButton = R.string.gameover_button_next;
                neutralButton = R.string.gameover_button_replay;
                negativeButton = R.string.gameover_button_levels;
                positive = (d, ignore) -> onWinNextClicked(episode, nextLevelNumber, d, ignore);
                neutral = this::onWinReplayClicked;
                negativeCallback = this::onWinLevelsClicked;
                cancelCallback = this::onWinBackClicked;
            } else if (win) {
                titleRes = R.string.gameover_title_win;
                message = stats;
                positiveButton = R.string.gameover_button_replay;
                neutralButton = R.string.gameover_button_levels;
                negativeButton = null;
                positive = this::onWinRetryClicked;
                neutral = this::onNoLevelsClicked;
                negativeCallback = null;
                cancelCallback = this::onNoBackClicked;
            } else {
                // The loss message is rebuilt from scratch, so it shows the score and the needed
                // score, not the stars or the record line.
                stats = getString(R.string.score_description) + ": " + score + "\n";
                stats += getString(R.string.score_need_description) + ": " + needScore;
                titleRes = R.string.gameover_title_lose;
                message = stats;
                positiveButton = R.string.gameover_button_replay;
                neutralButton = R.string.gameover_button_levels;
                negativeButton = null;
                positive = this::onLoseReplayClicked;
                neutral = this::onLoseExitClicked;
                negativeCallback = null;
                cancelCallback = this::onLoseBackClicked;
            }
        } else {
            String stats = getString(R.string.score_description) + ": " + score + "\n";
            if (newRecord) {
                stats += getString(R.string.gameover_message_record);
            } else {
                stats += getString(R.string.score_best_description) + ": " + bestScore;
            }

            // A finished free game is no longer resumable
            prefs.setSavedGameValue("");

            titleRes = R.string.gameover_title_next;
            message = stats;
            positiveButton = R.string.gameover_button_new;
            neutralButton = R.string.gameover_button_replay;
            negativeButton = R.string.gameover_button_back;
            positive = this::onNextNewGameClicked;
            neutral = this::onNextReplayClicked;
            negativeCallback = this::onNextBackClicked;
            cancelCallback = this::onNewBackClicked;
        }

        // "picker_game_over" must match the tag that onResume checks before reopening this dialog.
        DialogHelper.newInstance(-1L, titleRes, message, positiveButton, neutralButton, negativeButton,
                true, false, positive, neutral, negativeCallback, cancelCallback)
                .show(getParentFragmentManager(), "picker_game_over");
    }
}
