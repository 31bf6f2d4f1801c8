/*
 * Hosts the game's screens as fragments swapped into R.id.container, and ties an AdsManager and a
 * BillingController to the activity lifecycle. onCreate builds the toolbar, the ads and the
 * billing connection, and shows the main screen on a fresh start. Every other screen opens through
 * a public show method with a transaction added to the back stack, and navigateBack, the up button
 * and the system back key all pop that stack. Billing state changes flow through setAdsDisabled
 * into updateAdsVisibility. The ads, billing and mainLayout fields are set in onCreate, so the
 * methods that use them work only after it.
 */
package com.melvavik.bubbles;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import core.BillingController;
import core.BillingManager;
import core.FragmentAnimator;
import core.GamePreferences;

import com.google.android.gms.ads.AdView;

import dialogs.ChangelogUtil;
import dialogs.DialogHelper;

import app.levels.BestScoresFragment;
import app.levels.EpisodeLevelsFragment;
import app.levels.EpisodeListFragment;
import app.levels.MainFragment;
import app.levels.PlayFragment;
import app.levels.SettingsFragment;

import ads.AdsManager;

import androidx.core.content.res.ResourcesCompat;

public class MainActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Created in onCreate, then paused, resumed and destroyed from the matching lifecycle
     * callbacks.
     */
    private AdsManager ads;
    /**
     * Built in onCreate with its listeners attached before connect(); its premium status decides
     * whether ads show.
     */
    private BillingController billing;
    /**
     * Root view whose background updateBackground swaps and to which the ad view is attached.
     */
    private ViewGroup mainLayout;

    private void showChangelog() {
        // The last seen version goes to the helper so it can pick the changes to show; a null
        // result means there is nothing to show, and no dialog opens.
        DialogFragment dialog = ChangelogUtil.createChangelogDialog(this, R.array.changelog_versions,
                R.array.changelog_changes, getAppPreferences().getLastSeenVersion());

        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    private void showFirstRunHelp() {
        // Status 0 means the help has not been shown yet. It is set to 1 before the dialog opens,
        // so a later onPostCreate, for example after a rotation, does not show the help again.
        int status = getAppPreferences().getHelpStatus();
        if (status == 0) {
            getAppPreferences().setHelpStatus(1);
            showHelp();
        }
    }

    private void showBillingError(int responseCode) {
        // Reached through the callback passed in startPurchaseFlow; shows one short toast.
        Toast.makeText(this, R.string.toast_billing_error, Toast.LENGTH_SHORT).show();
    }

    private void showAdsDisabledMessage() {
        DialogHelper.createMessageDialog(R.string.ads_disabled_message).show(getSupportFragmentManager(), null);
    }

    /**
     * Registered in onCreate as the billing state listener; it stores the received flag and then
     * recomputes ad visibility from the billing controller.
     */
    private void setAdsDisabled(boolean status) {
        getAppPreferences().setMoveBubbleAnimationEnabled(status);
        updateAdsVisibility();
    }

    /**
     * Dismiss callback passed to the help dialog by showHelp.
     */
    private void onHelpDismissed(DialogFragment dialog, long data) {
        getAppPreferences().setHelpStatus(1);
    }

    private void showBestFragment(boolean is_best, int width, int height, int num_colors, int game_type, int add_type) {
        // When is_best is true, the general best scores list opens and the five size and type
        // values are ignored; otherwise the list is built for that exact game setup. The back
        // stack entry lets navigateBack return to the previous screen.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, (is_best)
                ? BestScoresFragment.newInstance()
                : BestScoresFragment.newInstanceForGame(width, height, num_colors, game_type, add_type),
                "best_fragment").addToBackStack(null).commit();
    }

    private void showEpisodeFragment() {
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, EpisodeListFragment.newInstance(), "episode_fragment").addToBackStack(null).commit();
    }

    private void showLevelFragment(int episode) {
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, EpisodeLevelsFragment.newInstance(episode), "level_fragment").addToBackStack(null).commit();
    }

    /**
     * This is the only screen change without a transition and addToBackStack(null). It is the first screen and runs
     * only from onCreate when there is no saved state.
     */
    private void showMainFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, MainFragment.newInstance(), "main_fragment").commit();
    }

    private void showPlayFragment(boolean is_new, int episode, int level) {
        // is_new true starts PlayFragment.newInstance() and ignores episode and level, which is
        // why showRandomPlay passes zeros; false opens the given level.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, (is_new)
                ? PlayFragment.newInstance()
                : PlayFragment.newLevelInstance(episode, level),
                "play_fragment").addToBackStack(null).commit();
    }

    private void showSettingsFragment(boolean is_full) {
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, SettingsFragment.newInstance(is_full), "settings_fragment").addToBackStack(null).commit();
    }

    private void updateAdsVisibility() {
        // Ads show only for non-premium users; invalidateOptionsMenu asks the framework to rebuild
        // the options menu for the new state.
        boolean is_premium = billing.isPremium();
        ads.setVisible(!is_premium);
        invalidateOptionsMenu();
    }

    public void navigateBack() {
        // The main fragment is never added to the back stack, so a count of 0 means it is showing
        // and back falls through to the default handling, which finishes the activity.
        // super.onBackPressed is called rather than onBackPressed, because the override calls this
        // method and would loop.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When is_playing is true, the saved theme picks the picture: 1 gives R.drawable.gem and any
     * other value gives R.drawable.eady. Otherwise the window background from the current theme is
     * used.
     */
    public void updateBackground(boolean is_playing) {
        if (is_playing) {
            int background = getAppPreferences().getBackgroundTheme();
            mainLayout.setBackgroundResource(background == 1 ? R.drawable.gem : R.drawable.eady);
        } else {
            TypedValue attrs = new TypedValue();
            // With resolveRefs true, the theme attribute is followed to the drawable's resource
            // id, which ResourcesCompat then loads against the current theme.
            getTheme().resolveAttribute(android.R.attr.windowBackground, attrs, true);
            int resource_id = attrs.resourceId;
            Resources resources = getResources();
            Resources.Theme theme = getTheme();

            Drawable background = ResourcesCompat.getDrawable(resources, resource_id, theme);
            ViewCompat.setBackground(mainLayout, background);
        }
    }

    public void setActionBarShown(boolean shown) {
        // getSupportActionBar returns the toolbar set up in onCreate; before that call it would be
        // null.
        ActionBar actionBar = getSupportActionBar();
        if (shown) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    public void setPlayingMode(boolean playing) {
        updateBackground(playing);
    }

    public FragmentAnimator getFragmentAnimator() {
        // The application keeps one shared instance, and MainApplication.getFragmentAnimator
        // returns null if building it failed, so callers must handle null.
        MainApplication app = (MainApplication) getApplication();
        return app.getFragmentAnimator();
    }

    public GamePreferences getAppPreferences() {
        // One lazily built GamePreferences shared by the whole process.
        MainApplication app = (MainApplication) getApplication();
        return app.getPreferences();
    }

    // Billing ////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isAdsDisabled() {
        // Ads count as disabled exactly when the billing controller reports premium.
        return billing.isPremium();
    }

    public void startPurchaseFlow() {
        // Errors reported through the callback reach showBillingError.
        billing.queryPurchases(this::showBillingError);
    }

    // Navigation ////////////////////////////////////////////////////////////////////////////////

    public void onLevelsBack() {
        navigateBack();
    }

    public void onEpisodesBack() {
        navigateBack();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Returning true tells the preference library that the request has been handled, so the
        // library opens no fragment itself.
        return true;
    }

    public void onSettingsBack() {
        navigateBack();
    }

    public void showBestScores() {
        // is_best is true, so the zero sizes and types are never used.
        showBestFragment(true, 0, 0, 0, 0, 0);
    }

    public void showBestFragmentFor(int width, int height, int num_colors, int game_type, int add_type) {
        showBestFragment(false, width, height, num_colors, game_type, add_type);
    }

    public void showLevel(int episode) {
        showLevelFragment(episode);
    }

    public void showPlay(int episode, int level) {
        showPlayFragment(false, episode, level);
    }

    public void showEpisodes() {
        showEpisodeFragment();
    }

    public void showSettings(boolean is_small) {
        // A request for the small set opens settings with is_full false.
        showSettingsFragment(!is_small);
    }

    public void showRandomPlay() {
        showPlayFragment(true, 0, 0);
    }

    public void showAbout() {
        DialogHelper.createInfoDialog(R.string.about_title, R.string.about_message)
                .show(getSupportFragmentManager(), null);
    }

    public void showHelp() {
        // onHelpDismissed marks the help as seen when this dialog closes; the other arguments pass
        // to DialogHelper as they stand.
        DialogHelper.createHelpDialog(
                -1L,
                null,
                R.string.help_message,
                android.R.string.ok,
                null,
                null,
                true,
                true,
                this::onHelpDismissed,
                null,
                null,
                null
        ).show(getSupportFragmentManager(), null);
    }

    public void openAppPage(String appPackageName) {
        // An installed package yields a launch intent, and the app itself opens. Otherwise the
        // store app page is tried; if no activity can handle that link, the store web page intent
        // is started by the final startActivity instead.
        Intent application = getPackageManager().getLaunchIntentForPackage(appPackageName);
        if (application == null) {
            try {
                Uri address = Uri.parse("market://details?id=" + appPackageName);
                Intent link_action = new Intent(Intent.ACTION_VIEW, address);
                startActivity(link_action);
                return;
            } catch (ActivityNotFoundException e) {
                Uri address = Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName);
                application = new Intent(Intent.ACTION_VIEW, address);
            }
        }
        startActivity(application);
    }

    // Callbacks ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same back stack logic as the up button.
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setContentView must come first so that findViewById can find these views.
        mainLayout = findViewById(R.id.main_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must become the action bar before getSupportActionBar is called below, or
        // that call returns null.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow that onOptionsItemSelected treats as back.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        ads = new AdsManager((AdView) findViewById(R.id.adView));
        ads.attachTo(mainLayout);

        billing = new BillingManager(this, R.string.sku_ads_disabled,
                getAppPreferences().isMoveBubbleAnimationEnabled());
        // Both listeners are registered before connect(), so they are in place when the connection
        // starts reporting.
        billing.addReadyListener(this::showAdsDisabledMessage);
        billing.addStateListener(this::setAdsDisabled);
        billing.connect();

        if (ChangelogUtil.isNewVersion(this, getAppPreferences().getLastSeenVersion())) {
            getAppPreferences().setBackgroundTheme("1");
        }

        // A null bundle means a fresh start. On recreation the fragment manager restores the
        // current screen and back stack, and adding the main fragment again would put a second
        // screen over it.
        if (savedInstanceState == null) {
            showMainFragment();
        }
    }

    @Override
    public void onDestroy() {
        // Billing and ads are released before super.onDestroy, while the activity is still valid.
        billing.onDestroy();
        ads.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action_id = item.getItemId();

        // android.R.id.home is the up arrow enabled in onCreate; the app's own R.id.home is
        // handled the same way.
        if (action_id == android.R.id.home || action_id == R.id.home) {
            navigateBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Ads pause before the activity pauses and resume only after super.onResume; billing is
        // refreshed on every resume.
        ads.pause();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and state restore on every creation, including recreation;
        // showFirstRunHelp guards itself with the help status.
        showChangelog();
        showFirstRunHelp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ads.resume();
        billing.onResume();
    }

    // Main ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setAdMargin(boolean updated) {
        View adView = ads.getAdView();
        // When the ads manager has no view, there is nothing to adjust.
        if (adView != null) {
            // The cast requires the ad view to sit inside a LinearLayout.
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) adView.getLayoutParams();

            int top = 0;
            if (updated) {
                // The top margin is R.dimen.ads_margin when updated is true and 0 otherwise;
                // getDimensionPixelOffset truncates to whole pixels, so 8.6 px becomes 8.
                top = getResources().getDimensionPixelOffset(R.dimen.ads_margin);
            }

            lparams.setMargins(0, top, 0, 0);
            adView.setLayoutParams(lparams);
        }
    }
}
