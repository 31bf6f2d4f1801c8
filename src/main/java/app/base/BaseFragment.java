package app.base;

import android.widget.Adapter;

import androidx.fragment.app.Fragment;

/**
 * Fragment whose content comes from an adapter that may be replaced or dropped.
 */
public class BaseFragment extends Fragment {

    /**
     * Called after each adapter change, with null once the adapter is dropped. The options menu is
     * rebuilt so items that depend on the rows follow them.
     */
    protected void onAdapterChanged(Adapter adapter) {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
}
