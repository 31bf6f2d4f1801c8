/*
 * Inflates the menu layout, puts the shared support action bar back into a top-level state and
 * hands every button click to the hosting MainActivity, which does the navigation or the purchase.
 * The remove-ads button is looked up once in onViewCreated, and its visibility is worked out again
 * in each onResume. That way a change to isAdsDisabled made while this screen was not in front
 * shows when it returns.
 */
package app.levels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvavik.bubbles.MainActivity;
import com.melvavik.bubbles.R;

/**
 * The first screen: one button for each of MainActivity's screens. Remove ads is hidden once ads
 * are disabled.
 */
public class MainFragment extends Fragment {

    /**
     * Set in onViewCreated, which runs before onResume, so onResume can read it.
     */
    private View removeAdsButton;

    public static Fragment newInstance() {
        return new MainFragment();
    }

    /**
     * The cast requires the fragment to be hosted by MainActivity, and every click listener below
     * goes through it.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setTitle(R.string.app_name);
        // An empty subtitle clears any subtitle set by the screen shown before.
        ab.setSubtitle("");

        getMainActivity().setAdMargin(false);

        view.findViewById(R.id.button_play).setOnClickListener(v -> getMainActivity().showRandomPlay());
        view.findViewById(R.id.button_episodes).setOnClickListener(v -> getMainActivity().showEpisodes());
        view.findViewById(R.id.button_best).setOnClickListener(v -> getMainActivity().showBestScores());
        view.findViewById(R.id.button_settings).setOnClickListener(v -> getMainActivity().showSettings(false));
        view.findViewById(R.id.button_help).setOnClickListener(v -> getMainActivity().showHelp());
        view.findViewById(R.id.button_about).setOnClickListener(v -> getMainActivity().showAbout());
        removeAdsButton = view.findViewById(R.id.button_remove_ads);
        removeAdsButton.setOnClickListener(v -> getMainActivity().startPurchaseFlow());
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setActionBarShown(true);
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        removeAdsButton.setVisibility(getMainActivity().isAdsDisabled() ? View.GONE : View.VISIBLE);
    }
}
