/*
 * Launches MainActivity through its full lifecycle and prints each visible non-empty text of the
 * activity window under "== screen". It does the same for every dialog fragment that holds a
 * dialog, under "== dialog". It then renders the window into a 480x800 PNG and prints the file
 * path after "== screenshot". Native graphics mode is what lets drawing into the Bitmap produce
 * real pixels.
 */
package com.melvavik.bubbles;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): Robolectric plays the launcher. It creates MainApplication and
 * MainActivity from the manifest through the real lifecycle, prints the texts of the first
 * screen and of the dialogs over it, and writes target/start-screen.png. The test run skips this
 * class unless it is asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume, and idling the main looper
        // then runs work those steps posted, such as showing dialogs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== screen");
        printTexts(activity.getWindow().getDecorView());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a dialog fragment that currently holds a Dialog has a window of its own to
            // print.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                System.out.println("== dialog");
                printTexts(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly this size before drawing; otherwise
        // the window has no size of its own, and the image would not match the layout.
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must exist or
        // FileOutputStream throws; the quality of 100 has no effect on PNG, which is lossless.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible stops the walk for its whole subtree; the rest is visited
        // depth first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
