/*
 * Chooses a fragment transition from a Level: playable levels get a crossfade that is told whether
 * the level was passed, and others get a slide given the board settings.
 */
package core;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.game.Level;

public class FragmentAnimator {
    public FragmentAnimator() {
    }

    public void runTransition(Fragment fragment, boolean show, @Nullable Level level) {
        // A null level runs no transition. Passed means score ≥ reqScore1; for example, score 1200
        // against reqScore1 1000 gives true, and 999 gives false.
        if(level != null && level.isPlayable()) {
            this.animateCrossfade(fragment, show, level.getScore() >= level.getReqScore1(), level.getEpisode(), level.getLevel());
        } else if(level != null && !level.isPlayable()) {
            this.animateSlideTransition(fragment, show, level.getWidth(), level.getHeight(), level.getNumColors(), level.getGameType(), level.getAddType());
        }

    }

    private void animateCrossfade(Fragment fragment, boolean isShow, boolean isPassed, int episode, int level) {
    }

    private void animateSlideTransition(Fragment fragment, boolean isShow, int width, int height, int numColors, int gameType, int addType) {
    }

    public void onShowStart(Fragment fragment) {
    }

    public void onHideStart(Fragment fragment) {
    }
}
