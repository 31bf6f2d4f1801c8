/*
 * Robolectric tests of the main menu and the screens it opens: the first-run changelog and help
 * dialogs, the toolbar's up arrow, the help and about dialogs, the billing error from remove-ads,
 * back and up navigation, and openAppPage's choice between starting an installed app, the market
 * page and the web page.
 */
package com.melvavik.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void firstStartShowsMenuWithChangelogAndHelpOnce() {
        // launch rather than start, so the help status and last-seen version keep their defaults
        // and both first-run dialogs appear.
        MainActivity activity = AppDriver.launch();

        assertTrue(AppDriver.fragment(activity, "main_fragment").isResumed());
        for (int id : new int[]{R.id.button_play, R.id.button_episodes, R.id.button_best, R.id.button_settings,
                R.id.button_help, R.id.button_about, R.id.button_remove_ads}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        List<String> messages = new ArrayList<>();
        // The dialogs are read in fragment-manager order, changelog before help, and each is
        // closed with its positive button.
        for (DialogFragment dialog : dialogs(activity)) {
            messages.add(AppDriver.message(dialog.getDialog()));
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.idle();
        }
        assertEquals(List.of("First release.\n\nEpisodes, bubble themes and backgrounds.",
                activity.getString(R.string.help_message)), messages);

        // Closing them stored that they were seen, so a second launch opens no dialog.
        assertTrue(dialogs(AppDriver.launch()).isEmpty());
    }

    @Test
    public void onlyTheMainMenuHasNoUpArrow() {
        MainActivity activity = AppDriver.start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Only the main menu lacks the navigation icon; opening episodes adds it and back removes
        // it again.
        assertNull(toolbar.getNavigationIcon());

        AppDriver.click(activity, R.id.button_episodes);
        assertNotNull(toolbar.getNavigationIcon());
        activity.onBackPressed();
        AppDriver.idle();
        assertNull(toolbar.getNavigationIcon());
    }

    @Test
    public void helpAndAboutButtonsShowTheirDialogs() {
        MainActivity activity = AppDriver.start();

        AppDriver.click(activity, R.id.button_help);
        assertEquals(activity.getString(R.string.help_message), AppDriver.message(ShadowDialog.getLatestDialog()));
        // Closes the help dialog before about opens, so the latest dialog is the about one.
        ShadowDialog.getLatestDialog().dismiss();

        AppDriver.click(activity, R.id.button_about);
        assertEquals(activity.getString(R.string.about_message), AppDriver.message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void removeAdsOnUnpaidAppShowsBillingError() throws Exception {
        MainActivity activity = AppDriver.start();

        // Without a purchase, ads and the remove-ads button are both shown.
        assertFalse(activity.isAdsDisabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_remove_ads).getVisibility());

        AppDriver.click(activity, R.id.button_remove_ads);
        // Billing answers on another thread, so the test waits until a toast appears before
        // checking its text.
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_billing_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToMainMenuAndThenFinishes() {
        MainActivity activity = AppDriver.start();

        AppDriver.click(activity, R.id.button_episodes);
        assertNotNull(AppDriver.fragment(activity, "episode_fragment"));
        activity.onBackPressed();
        AppDriver.idle();
        assertNull(AppDriver.fragment(activity, "episode_fragment"));

        AppDriver.click(activity, R.id.button_settings);
        // Up from settings returns to the resumed main menu without finishing the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        AppDriver.idle();
        assertNull(AppDriver.fragment(activity, "settings_fragment"));
        assertTrue(AppDriver.fragment(activity, "main_fragment").isResumed());
        assertFalse(activity.isFinishing());

        // Back on the main menu finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openAppPageWithoutLaunchIntentOpensMarketOnce() {
        MainActivity activity = AppDriver.start();

        // The missing package has no launch intent, so exactly one ACTION_VIEW market intent is
        // started and nothing after it.
        activity.openAppPage("com.melvavik.missing");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.melvavik.missing", intent.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openAppPageStartsInstalledAppOrWebPageWhenMarketIsMissing() {
        MainActivity activity = AppDriver.start();

        // The app's own package has a launch intent, so openAppPage starts MainActivity directly.
        activity.openAppPage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // checkActivities makes starting an unresolvable intent fail; only the web URL has a
        // handler registered, so the market intent fails and openAppPage falls back to the web
        // page.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.melvavik.missing"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.melvavik.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.openAppPage("com.melvavik.missing");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Gathers the dialog fragments the fragment manager currently holds, so the tests can read and
     * close dialogs shown as fragments.
     */
    private static List<DialogFragment> dialogs(MainActivity activity) {
        List<DialogFragment> dialogs = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                dialogs.add((DialogFragment) fragment);
            }
        }
        return dialogs;
    }
}
