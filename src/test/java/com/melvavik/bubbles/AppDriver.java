package com.melvavik.bubbles;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import contract.BestContract;

import core.GamePreferences;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and drives it through its own views. */
final class AppDriver {
    private static ActivityController<MainActivity> controller;

    private AppDriver() {
    }

    static GamePreferences preferences() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getPreferences();
    }

    /** Starts MainActivity as a returning user: the changelog and the first-run help were seen. */
    static MainActivity start() {
        preferences().setHelpStatus(1);
        preferences().setLastSeenVersion(2);
        return launch();
    }

    static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Turns the last launched activity's screen to landscape and returns the activity then shown. */
    static MainActivity turnScreen() {
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        return controller.get();
    }

    /** Stores a best score of a square free-game board (game and add type 0) through the provider. */
    static void insertBest(MainActivity activity, int size, int colors, int score) {
        ContentValues values = new ContentValues();
        values.put("width", size);
        values.put("height", size);
        values.put("num_colors", colors);
        values.put("game_type", 0);
        values.put("add_type", 0);
        values.put("best_score", score);
        values.put("datetime", System.currentTimeMillis());
        activity.getContentResolver().insert(BestContract.CONTENT_URI, values);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String title(MainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Loaders and billing answer on other threads: idles the main looper until done (5 s at most). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
