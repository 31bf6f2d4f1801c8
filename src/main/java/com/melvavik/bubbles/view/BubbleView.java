/*
 * Shows a GameBoard as a square grid of bubble image views and animates the board's changes. The
 * view registers as the board's listener, and each listener call brings a list of MoveInfo pieces.
 * Added, moved and removed pieces become property animations on child views, scores appear as
 * rising text, and one sound plays per batch. Each bubble's view id is its cell index, so
 * findViewById maps cells to views, while id 100000 marks views in flight or leaving. A shared
 * counter of running animations blocks touches and relayout until it drops back to zero, and the
 * display settings are kept across recreation through a saved-state parcel.
 */
package com.melvavik.bubbles.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.melvavik.bubbles.R;

import java.util.List;

import app.game.GameBoard;
import com.melvavik.bubbles.game.MoveInfo;

public class BubbleView extends ViewGroup implements GameBoard.BoardListener, BubbleImageView.OnBubbleTouchListener {
    /**
     * Board being drawn, null until setBubbleBoard is called; every cell index, column, row and
     * color lookup goes through it.
     */
    private GameBoard bubbleBoard;

    /**
     * Full width last passed to updateCellSize, used to keep score labels inside the right
     * padding.
     */
    private int width;

    /**
     * Pixels per column, i.e. view width divided by board columns; 0 while no board is set.
     */
    private float cellWidth;

    /**
     * Pixels per row, i.e. view height divided by board rows; 0 while no board is set.
     */
    private float cellHeight;

    /**
     * Inset on every side of a bubble inside its cell, set to 5% of the smaller cell dimension.
     */
    private float gap;

    /**
     * Elevation in pixels of resting bubbles, read from a dimension resource in init.
     */
    private int layElevation;

    /**
     * Elevation a removed bubble is lifted to while it falls away (API 21+ only).
     */
    private int awayElevation;

    private int scoreElevation;

    /**
     * Animations started and not yet ended or cancelled; isAnimating is true while it is non-zero.
     */
    private int animatingCount = 0;

    /**
     * Shared wrap-content params for views added with addViewInLayout, whose positions are then
     * set by explicit layout calls.
     */
    private ViewGroup.LayoutParams childLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    private boolean soundEnabled = true;

    private boolean scoreAnimationEnabled = true;

    private boolean removeAnimationEnabled = true;

    private boolean moveAnimationEnabled = true;

    /**
     * 1, 2 and 3 pick drawable sets in createBubbleView; any other value uses the default set.
     */
    private int bubbleTheme = 0;

    /**
     * 1 selects the gem background color; any other value selects the other color.
     */
    private int backgroundTheme = 0;

    /**
     * 1 and 2 pick the neotone and jmayoff sounds in playSound; any other value plays gn.
     */
    private int soundTheme = 0;

    /**
     * Null before loadSounds runs and after release; playSound checks for null before playing.
     */
    private SoundPool soundPool;

    /**
     * Sample ids returned by SoundPool.load, one per sound theme.
     */
    private int gnSoundId;

    private int neotoneSoundId;

    private int jmayoffSoundId;

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Animates the bubble at the piece's start cell leaving the board: it falls past the bottom
     * edge, drifts sideways a random whole number of cells and, on API 21+, rises to
     * awayElevation. The view is removed once the set ends or is cancelled, and with remove
     * animation off every duration is 0, so this happens at once.
     */
    private void animateRemove(final MoveInfo piece) {
        final View bubble = findViewById(bubbleBoard.indexOf(piece.startX, piece.startY));
        if (bubble == null) {
            return;
        }
        // Freeing the cell id right away means later lookups of this cell in the same batch do not
        // find the leaving view, and onLayout and touches skip it.
        bubble.setId(100000);
        bubble.bringToFront();
        ObjectAnimator lifted = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lifted = ObjectAnimator.ofFloat(bubble, "translationZ", new float[]{bubble.getTranslationZ(), (float) awayElevation});
            lifted.setInterpolator(new LinearInterpolator());
            lifted.setDuration(removeAnimationEnabled ? 250 : 0);
        }
        // The offset truncates toward zero: Math.random() of 0.2 gives 1.4 - 3 = -1.6, truncated
        // to -1, so the bubble drifts one cell left; results run from -3 to 3 cells.
        ObjectAnimator driftX = ObjectAnimator.ofFloat(bubble, "translationX", new float[]{bubble.getTranslationX(), bubble.getTranslationX() + ((float) ((int) ((Math.random() * 7) - 3))) * cellWidth});
        driftX.setInterpolator(new LinearInterpolator());
        driftX.setDuration(removeAnimationEnabled ? 250 : 0);
        // Falls one board height plus one cell: with 9 rows of 100 px it moves 1000 px down, which
        // clears the bottom edge from any row.
        ObjectAnimator fall = ObjectAnimator.ofFloat(bubble, "translationY", new float[]{bubble.getTranslationY(), bubble.getTranslationY() + ((float) (bubbleBoard.getHeight() + 1)) * cellHeight});
        fall.setInterpolator(new AnticipateInterpolator(1.5f));
        fall.setDuration(removeAnimationEnabled ? 250 : 0);
        AnimatorSet removal = new AnimatorSet();
        if (lifted != null) {
            removal.playTogether(lifted, driftX, fall);
        } else {
            removal.playTogether(driftX, fall);
        }
        // The counter is raised on start and lowered on end or cancel, so isAnimating stays true
        // for the whole fall.
        removal.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                animatingCount++;
            }

            public void onAnimationEnd(Animator animation) {
                animatingCount--;
                // Removal is posted, so it runs after the animator callback has returned rather
                // than inside it.
                post(() -> removeEnded(bubble));
            }

            public void onAnimationCancel(Animator animation) {
                animatingCount--;
                post(() -> removeCancelled(bubble));
            }

            public void onAnimationRepeat(Animator animation) {
            }

            private void removeEnded(View bubble) {
                removeView(bubble);
            }

            private void removeCancelled(View bubble) {
                removeView(bubble);
            }

        });
        removal.start();
    }

    /**
     * Shows the score as a label centered on cell (px, py) that rises five cells while fading out
     * over 1000 ms, then removes itself; it does nothing while score animation is off.
     */
    private void showScore(int score, int px, int py) {
        if (!scoreAnimationEnabled)
            return;
        final TextView textView = new TextView(getContext());
        // Unbound id, so onLayout never positions the label as a bubble.
        textView.setId(100000);
        ViewCompat.setElevation(textView, scoreElevation);
        TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Large);
        // Keeps the text at least three quarters of a cell tall: with 100 px cells it is at least
        // 75 px.
        if (textView.getTextSize() < cellHeight * 0.75f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellHeight * 0.75f);
        }
        textView.setTextColor(0xff000000);
        textView.setBackgroundColor(0x00000000);
        textView.setText(String.valueOf(score));
        // Adding without requesting layout leaves the label where it is measured and laid out by
        // hand below; bringToFront then moves it to the end of the child list.
        addViewInLayout(textView, 0, childLayoutParams, true);
        textView.bringToFront();
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Centers the label over the cell: with cellWidth 100, px 3 and a label 60 px wide, l =
        // padding + 300 - (60 - 100) / 2 = padding + 320, so it spans 320 to 380.
        int l = getPaddingLeft() + (int) ((float) px * cellWidth - (float) (textView.getMeasuredWidth() - cellWidth) / 2.0f);
        int t = getPaddingTop() + (int) ((float) py * cellHeight - (float) (textView.getMeasuredHeight() - cellHeight) / 2.0f);
        // Clamped only horizontally, so a label over an edge column stays between the left padding
        // and width minus right padding.
        if (l < getPaddingLeft()) {
            l = getPaddingLeft();
        } else if (l + textView.getMeasuredWidth() > width - getPaddingRight()) {
            l = width - getPaddingRight() - textView.getMeasuredWidth();
        }
        textView.layout(l, t, l + textView.getMeasuredWidth(), t + textView.getMeasuredHeight());
        final ObjectAnimator rise = ObjectAnimator.ofFloat(textView, "translationY", new float[]{0.0f, -cellHeight * 5.0f});
        rise.setInterpolator(new LinearInterpolator());
        rise.setDuration(1000);
        ObjectAnimator fade = ObjectAnimator.ofFloat(textView, "alpha", new float[]{1.0f, 0.0f});
        fade.setInterpolator(new LinearInterpolator());
        fade.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rise, fade);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                post(() -> removeEnded(textView));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                post(() -> removeCancelled(textView));
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            private void removeEnded(TextView textView) {
                removeView(textView);
            }

            private void removeCancelled(TextView textView) {
                removeView(textView);
            }
        });
        animatorSet.start();
    }

    private void updateBackground() {
        setBackgroundResource(backgroundTheme != 1 ? R.color.bubble_board_opacity_eady : R.color.bubble_board_opacity_gem);
    }

    /**
     * Creates a view for a piece entering the board, using the color now at its end cell. The view
     * is laid out at the start cell and slid to the end cell by translation. Its id stays 100000
     * until the animation ends or is cancelled and then becomes the end cell index, so the next
     * onLayout places it in that cell with translation reset.
     */
    private void addBubble(MoveInfo piece) {
        View bubble = createBubbleView(bubbleBoard.indexOf(piece.endX, piece.endY), bubbleBoard.getColor(piece.endX, piece.endY));
        final int bubbleId = bubbleBoard.indexOf(piece.endX, piece.endY);
        bubble.setId(100000);
        addViewInLayout(bubble, 0, childLayoutParams, true);
        layoutBubble(piece.startX, piece.startY, bubble);
        ObjectAnimator moveX = null;
        ObjectAnimator moveY = null;
        // Only positive deltas are animated, that is moves right and down; horizontal moves take
        // 100 ms per column, so deltaX 3 runs 300 ms.
        if (piece.deltaX() > 0) {
            moveX = ObjectAnimator.ofFloat(bubble, "translationX", new float[]{bubble.getTranslationX(), bubble.getTranslationX() + ((float) piece.deltaX()) * cellWidth});
            moveX.setInterpolator(new LinearInterpolator());
            moveX.setDuration(moveAnimationEnabled ? 100 * piece.deltaX() : 0);
        }
        if (piece.deltaY() > 0) {
            moveY = ObjectAnimator.ofFloat(bubble, "translationY", new float[]{bubble.getTranslationY(), bubble.getTranslationY() + ((float) piece.deltaY()) * cellHeight});
            moveY.setInterpolator(new AnticipateInterpolator(2f));
            // Drops take 200 ms times the square root of the rows crossed: deltaY 4 gives 400 ms
            // and deltaY 9 gives 600 ms.
            moveY.setDuration(moveAnimationEnabled ? (int) (200 * Math.sqrt(piece.deltaY())) : 0);
        }
        // One axis uses its animator directly; two axes are wrapped in a set, so the listener
        // below runs once and the counter moves by one.
        Animator animator = moveX;
        if (animator == null) {
            animator = moveY;
        } else if (moveY != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(moveX, moveY);
            animator = animatorSet;
        }
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animatingCount++;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bubble.setId(bubbleId);
                animatingCount--;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bubble.setId(bubbleId);
                animatingCount--;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Example: w = h = 900 on a 9 by 9 board gives 100 px cells and a 5 px gap. Called from
     * onSizeChanged and from each onLayout pass that is not skipped.
     */
    private void updateCellSize(int w, int h) {
        width = w;
        cellWidth = bubbleBoard == null ? 0 : 1.0f * w / bubbleBoard.getWidth();
        cellHeight = bubbleBoard == null ? 0 : 1.0f * h / bubbleBoard.getHeight();
        gap = 5f * Math.min(cellWidth, cellHeight) / 100;
    }

    /**
     * Builds a touchable bubble for a cell id and color: colors 1 to 9 each map to a drawable in
     * the current bubbleTheme, and any other color returns the view without an image.
     */
    private View createBubbleView(int id, int color) {
        BubbleImageView iv = new BubbleImageView(getContext());
        ViewCompat.setElevation(iv, layElevation);
        iv.setId(id);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        // Touches on the bubble come back to onBubbleTouch.
        iv.setOnBubbleTouchListener(this);
        int resId = 0;
        switch (color) {
            case 1:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_1;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_1;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_1;
                } else {
                    resId = R.drawable.ic_nicubunu_1;
                }
                break;
            case 2:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_2;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_2;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_2;
                } else {
                    resId = R.drawable.ic_nicubunu_2;
                }
                break;
            case 3:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_3;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_3;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_3;
                } else {
                    resId = R.drawable.ic_nicubunu_3;
                }
                break;
            case 4:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_4;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_4;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_4;
                } else {
                    resId = R.drawable.ic_nicubunu_4;
                }
                break;
            case 5:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_5;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_5;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_5;
                } else {
                    resId = R.drawable.ic_nicubunu_5;
                }
                break;
            case 6:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_6;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_6;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_6;
                } else {
                    resId = R.drawable.ic_nicubunu_6;
                }
                break;
            case 7:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_7;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_7;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_7;
                } else {
                    resId = R.drawable.ic_nicubunu_7;
                }
                break;
            case 8:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_8;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_8;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_8;
                } else {
                    resId = R.drawable.ic_nicubunu_8;
                }
                break;
            case 9:
                if (bubbleTheme == 1) {
                    resId = R.drawable.ic_ocal_9;
                } else if (bubbleTheme == 2) {
                    resId = R.drawable.ic_inky2010_a;
                } else if (bubbleTheme == 3) {
                    resId = R.drawable.ic_temp_a;
                } else {
                    resId = R.drawable.ic_nicubunu_a;
                }
                break;
            default:
                return iv;
        }
        iv.setImageResource(resId);
        return iv;
    }

    /**
     * Discards every child, including labels and views in flight, then adds one view per non-zero
     * cell with the cell index as id; on a 9 by 9 board ids run 0 to 80. addView requests layout,
     * so onLayout positions them.
     */
    private void rebuildBubbles() {
        removeAllViews();
        if (bubbleBoard == null)
            return;
        for (int id = 0; id < (bubbleBoard.getWidth() * bubbleBoard.getHeight()); ++id) {
            if (bubbleBoard.getColorAt(id) != 0)
                addView(createBubbleView(id, bubbleBoard.getColorAt(id)));
        }
    }

    private void init() {
        // Elevations are read before any bubble exists, since createBubbleView and the animations
        // use them.
        layElevation = getContext().getResources().getDimensionPixelOffset(R.dimen.bubble_lay_elevation);
        awayElevation = getContext().getResources().getDimensionPixelOffset(R.dimen.bubble_away_elevation);
        scoreElevation = getContext().getResources().getDimensionPixelOffset(R.dimen.score_elevation);
        updateBackground();
        loadSounds();
    }

    /**
     * Places a view in cell (px, py) inset by gap on all sides: with 100 px cells and a 5 px gap,
     * cell (2, 1) spans x 205 to 295 and y 105 to 195, plus padding.
     */
    private void layoutBubble(int px, int py, View bubble) {
        bubble.layout(getPaddingLeft() + (int) (px * cellWidth + gap), getPaddingTop() + (int) (py * cellHeight + gap), getPaddingLeft() + (int) ((px + 1) * cellWidth - gap), getPaddingTop() + (int) ((py + 1) * cellHeight - gap));
    }

    private void loadSounds() {
        // Any previous pool is released first so only one pool is held.
        releaseSounds();
        // API 21+ builds the pool with game and sonification attributes; older versions use the
        // constructor on the music stream. Both allow four streams at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(4).build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }
        if (soundPool == null)
            return;
        gnSoundId = soundPool.load(getContext(), R.raw.gn2013, 1);
        neotoneSoundId = soundPool.load(getContext(), R.raw.neotone, 1);
        jmayoffSoundId = soundPool.load(getContext(), R.raw.jmayoff, 1);
    }

    /**
     * Animates an existing bubble from its start cell to its end cell with the same timing as
     * addBubble. The view keeps id 100000 until the animation ends, so another piece in the same
     * batch that starts at this end cell still finds its own view.
     */
    private void moveBubble(MoveInfo piece) {
        final View bubble = findViewById(bubbleBoard.indexOf(piece.startX, piece.startY));
        if (bubble == null) {
            return;
        }
        final int bubbleId = bubbleBoard.indexOf(piece.endX, piece.endY);
        bubble.setId(100000);
        ObjectAnimator moveX = null;
        ObjectAnimator moveY = null;
        if (piece.deltaX() > 0) {
            moveX = ObjectAnimator.ofFloat(bubble, "translationX", new float[]{bubble.getTranslationX(), bubble.getTranslationX() + ((float) piece.deltaX()) * cellWidth});
            moveX.setInterpolator(new LinearInterpolator());
            moveX.setDuration(moveAnimationEnabled ? 100 * piece.deltaX() : 0);
        }
        if (piece.deltaY() > 0) {
            moveY = ObjectAnimator.ofFloat(bubble, "translationY", new float[]{bubble.getTranslationY(), bubble.getTranslationY() + ((float) piece.deltaY()) * cellHeight});
            moveY.setInterpolator(new AnticipateInterpolator(2f));
            moveY.setDuration(moveAnimationEnabled ? (int) (200 * Math.sqrt(piece.deltaY())) : 0);
        }
        Animator animator = moveX;
        if (animator == null) {
            animator = moveY;
        } else if (moveY != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(moveX, moveY);
            animator = animatorSet;
        }
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animatingCount++;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bubble.setId(bubbleId);
                animatingCount--;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bubble.setId(bubbleId);
                animatingCount--;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    private void playSound(List<MoveInfo> pieces) {
        // Silent when the pool is gone or sound is off.
        if (soundPool == null || !soundEnabled) {
            return;
        }
        // Full volume on both channels, priority 0, no loop, normal rate.
        soundPool.play(soundTheme == 1 ? neotoneSoundId : (soundTheme == 2 ? jmayoffSoundId : gnSoundId), 1, 1, 0, 0, 1);
    }

    private void releaseSounds() {
        if (soundPool != null) {
            soundPool.release();
            // Nulling the field makes later playSound calls return early.
            soundPool = null;
        }
    }

    /**
     * Undoes a batch: a piece that left the board gets a new view at its start cell with
     * piece.kind, a moved piece's view is rebound to its start cell id, and a piece that entered
     * is removed. Positions come from onLayout, which places views by id.
     */
    @Override
    public void onPiecesMoved(List<MoveInfo> pieces) {
        // Applied in reverse order and without animation
        for (int i = pieces.size() - 1; i >= 0; i--) {
            MoveInfo piece = pieces.get(i);

            if (piece.endsOffBoard()) {
                addView(createBubbleView(bubbleBoard.indexOf(piece.startX, piece.startY), piece.kind));
            } else if (piece.isOnBoard()) {
                View child = findViewById(bubbleBoard.indexOf(piece.endX, piece.endY));

                child.setId(bubbleBoard.indexOf(piece.startX, piece.startY));
                // Relayout resets the translation and moves the view to the cell of its new id,
                // unless animations are running, in which case onLayout returns early.
                child.requestLayout();
            } else {
                final View child = findViewById(bubbleBoard.indexOf(piece.endX, piece.endY));
                child.setId(100000);
                removeView(child);
            }
        }
    }

    /**
     * Touches are ignored while animating, so the board is not changed under running animations;
     * unbound views are ignored too, otherwise the view id is the cell index passed to select.
     */
    @Override
    public void onBubbleTouch(View view) {
        if (isAnimating()) {
            return;
        }
        int index = view.getId();
        if (index == 100000)
            return;
        bubbleBoard.select(index);
    }

    @Override
    public void onScoreGained(int score, int total, int cx, int cy) {
        // Negative scores are not shown.
        if (score >= 0) {
            showScore(score, cx, cy);
        }
    }

    /**
     * Plays one sound, then sends each piece to its animation. All animations start within this
     * one pass over the list, which is why views in flight hold id 100000 until they finish.
     */
    @Override
    public void onPiecesAdded(List<MoveInfo> pieces) {
        playSound(pieces);
        for (MoveInfo piece : pieces) {
            if (piece.endsOffBoard()) {
                animateRemove(piece);
            } else if (piece.isOnBoard()) {
                moveBubble(piece);
            } else {
                addBubble(piece);
            }
        }
    }

    @Override
    public void onGameOver(int score) {
    }

    /**
     * Skipped while animating, so layout does not snap bubbles mid-flight; a later pass resets
     * every bound child's translation and places it at the cell given by its id.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isAnimating()) {
            return;
        }
        updateCellSize(r - l, b - t);
        int childCount = getChildCount();
        for (int id = 0; id < childCount; ++id) {
            final View child = getChildAt(id);
            int index = child.getId();
            // Id 100000 marks views that are not bound to a board cell
            if (index == 100000) {
                continue;
            }
            // Animations move bubbles only by translation, so it is cleared before layout sets the
            // final cell.
            child.setTranslationX(0);
            child.setTranslationY(0);
            layoutBubble(bubbleBoard.getColumn(index), bubbleBoard.getRow(index), child);
        }
    }

    /**
     * Measures a square whose side is the smaller offered size: 1080 by 1600 gives 1080 by 1080.
     * Measure spec modes are not consulted.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        w = w > h ? h : w;
        setMeasuredDimension(w, w);
    }

    /**
     * Only display settings come back here; board content comes from setBubbleBoard. The cast
     * relies on the state having come from onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        BubbleState bubbleState = (BubbleState) state;
        super.onRestoreInstanceState(bubbleState.getSuperState());
        // restore goes through the setters, so a changed theme rebuilds bubbles or repaints the
        // background.
        bubbleState.restore(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new BubbleState(super.onSaveInstanceState(), this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateCellSize(w, h);
    }

    public void setBackgroundTheme(int theme) {
        if (backgroundTheme == theme) {
            return;
        }

        backgroundTheme = theme;
        updateBackground();
    }

    /**
     * Passing the same board does nothing. Any other board or null unregisters from the current
     * board. A new board gets this view as listener, and the bubbles are rebuilt from it.
     */
    public void setBubbleBoard(GameBoard bubbleBoard) {
        if (bubbleBoard == this.bubbleBoard) {
            return;
        }

        if (this.bubbleBoard != null) {
            this.bubbleBoard.removeListener(this);
        }

        this.bubbleBoard = bubbleBoard;
        if (bubbleBoard != null) {
            this.bubbleBoard.addListener(this);
        }
        rebuildBubbles();
    }

    /**
     * Drawables are chosen when views are created, so a new theme rebuilds every bubble.
     */
    public void setBubbleTheme(int theme) {
        if (theme == bubbleTheme) {
            return;
        }

        bubbleTheme = theme;
        rebuildBubbles();
    }

    /**
     * Read when the next move animation is built. Turning it off sets durations to 0 rather than
     * skipping the animators, so listeners still run and views still get their final ids.
     */
    public void setMoveAnimationEnable(boolean enable) {
        moveAnimationEnabled = enable;
    }

    public void setRemoveAnimationEnable(boolean enable) {
        removeAnimationEnabled = enable;
    }

    public void setScoreAnimationEnable(boolean enable) {
        scoreAnimationEnabled = enable;
    }

    public void setSoundEnable(boolean enable) {
        soundEnabled = enable;
    }

    /**
     * Only stored; playSound reads it on each call.
     */
    public void setSoundTheme(int theme) {
        if (soundTheme == theme) {
            return;
        }
        soundTheme = theme;
    }

    public boolean isAnimating() {
        return animatingCount != 0;
    }

    /**
     * Frees the sound pool; afterwards no sound plays because playSound finds no pool.
     */
    public void release() {
        releaseSounds();
    }

    /**
     * Saves the view's seven display settings across recreation. writeToParcel must write fields
     * in the same order the Parcel constructor reads them.
     */
    protected static class BubbleState extends BaseSavedState {
        /**
         * Required by Parcelable to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<BubbleState> CREATOR =
                new Parcelable.Creator<BubbleState>() {
                    public BubbleState createFromParcel(Parcel in) {
                        return new BubbleState(in);
                    }

                    public BubbleState[] newArray(int size) {
                        return new BubbleState[size];
                    }
                };
        private boolean soundEnabled = true;
        private boolean scoreAnimationEnabled = true;
        private boolean removeAnimationEnabled = true;
        private boolean moveAnimationEnabled = true;
        private int bubbleTheme = 0;
        private int backgroundTheme = 0;
        private int soundTheme = 0;

        private BubbleState(Parcelable superState, BubbleView view) {
            super(superState);
            this.soundEnabled = view.soundEnabled;
            this.scoreAnimationEnabled = view.scoreAnimationEnabled;
            this.removeAnimationEnabled = view.removeAnimationEnabled;
            this.moveAnimationEnabled = view.moveAnimationEnabled;
            this.bubbleTheme = view.bubbleTheme;
            this.backgroundTheme = view.backgroundTheme;
            this.soundTheme = view.soundTheme;
        }

        private BubbleState(Parcel in) {
            super(in);
            // Booleans travel as ints, and any non-zero value reads back as true.
            this.soundEnabled = in.readInt() != 0;
            this.scoreAnimationEnabled = in.readInt() != 0;
            this.removeAnimationEnabled = in.readInt() != 0;
            this.moveAnimationEnabled = in.readInt() != 0;
            this.bubbleTheme = in.readInt();
            this.backgroundTheme = in.readInt();
            this.soundTheme = in.readInt();
        }

        /**
         * Applies settings through the view's setters so their side effects, such as rebuilding
         * bubbles, run.
         */
        public void restore(BubbleView view) {
            view.setSoundEnable(soundEnabled);
            view.setScoreAnimationEnable(scoreAnimationEnabled);
            view.setRemoveAnimationEnable(removeAnimationEnabled);
            view.setMoveAnimationEnable(moveAnimationEnabled);
            view.setBubbleTheme(bubbleTheme);
            view.setBackgroundTheme(backgroundTheme);
            view.setSoundTheme(soundTheme);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.soundEnabled ? 1 : 0);
            out.writeInt(this.scoreAnimationEnabled ? 1 : 0);
            out.writeInt(this.removeAnimationEnabled ? 1 : 0);
            out.writeInt(this.moveAnimationEnabled ? 1 : 0);
            out.writeInt(this.bubbleTheme);
            out.writeInt(this.backgroundTheme);
            out.writeInt(this.soundTheme);
        }
    }
}
