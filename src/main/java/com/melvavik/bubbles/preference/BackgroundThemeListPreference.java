package com.melvavik.bubbles.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.widget.o_2;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.c_2;
import androidx.preference.h_2;

import com.melvavik.bubbles.R;

public class BackgroundThemeListPreference extends ListPreference {

    // Initialize //////////////////////////////////////////////////////////////////////////////////////////////////////

    private void initialize() {
        /* set new layout */
        A0(R.layout.preference_background_icon);

        /* set own dialog handler */
        final String PrefDialogTag = "com.melvavik.bubbles.preference.BackgroundThemeListPreference.PreferenceDialogFragment";
        n0(PrefDialogTag);
    }

    // Main ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected int resolveThemeDrawable(int index) {
        return getThemeDrawable(index);
    }

    /**
     * Only index 1 maps to R.drawable.gem. Every other index, negative ones included, maps to
     * R.drawable.eady.
     */
    protected int getThemeDrawable(int index) {
        if (index == 1) {
            return R.drawable.gem;
        }

        return R.drawable.eady;
    }

    @Override
    public void R(h_2 holder) {
        super.R(holder);

        int current_item = 0;
        try {
            String theme_name = Q0();
            // A value that does not parse as an integer, null included, leaves index 0 in place,
            // which gives R.drawable.eady.
            current_item = Integer.valueOf(theme_name);
        } catch (RuntimeException e) {
            // keep the default theme
        }

        o_2 icon_view = (o_2) holder.M(R.id.icon);
        int drawable = resolveThemeDrawable(current_item);
        icon_view.setImageResource(drawable);
    }

    public static class PreferenceDialogFragment extends c_2 {

        private static final int[] stateCheckedAttrs = new int[] {android.R.attr.state_checked};

        private int entryCount;
        private int selectedIndex;

        // Initialize //////////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void u0(Bundle state) {
            super.u0(state);
        }

        @Override
        public void Q0(Bundle state) {
            super.Q0(state);
        }

        // Creators ////////////////////////////////////////////////////////////////////////////////////////////////////

        public static PreferenceDialogFragment newInstance(Preference preference) {
            // Only the preference key goes into the arguments. getThemePreference finds the
            // preference through c2().
            PreferenceDialogFragment dialog = new PreferenceDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.q());
            dialog.C1(args);
            return dialog;
        }

        // Main ////////////////////////////////////////////////////////////////////////////////////////////////////////

        private BackgroundThemeListPreference getThemePreference() {
            return (BackgroundThemeListPreference) c2();
        }

        private void onThemeItemClicked(GridView list, AdapterView parent, View view, int position, long id) {
            // A tap both selects and confirms, as if the positive button were pressed. The dismiss
            // is posted so it runs after this click handler returns.
            selectedIndex = position;
            onClick(S1(), DialogInterface.BUTTON_POSITIVE);
            list.post(this::dismissDialog);
        }

        private void dismissDialog() {
            Dialog dialog = S1();
            dialog.dismiss();
        }

        // Callbacks ///////////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void g2(boolean is_positive) {
            BackgroundThemeListPreference pref = getThemePreference();
            // selectedIndex is negative when the current value matches no entry. In that case
            // nothing is stored.
            if (is_positive && selectedIndex >= 0 && pref.P0() != null) {
                String value = pref.P0()[selectedIndex].toString();
                if (pref.d(value)) {
                    pref.S0(value);
                }
            }
        }

        @Override
        protected void h2(androidx.appcompat.app.a_2.a_3 builder) {
            super.h2(builder);

            ListPreference pref = getThemePreference();

            // The grid needs both arrays, so the dialog fails fast instead of showing an empty or
            // mismatched list.
            if (pref.N0() == null || pref.P0() == null) {
                throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
            }

            selectedIndex = pref.M0(pref.Q0());
            entryCount = pref.P0().length;

            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return entryCount;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = G()
                                .inflate(R.layout.preference_background_item, parent, false);
                    }

                    // Only the checked state has a drawable, so the frame marks just the selected
                    // cell. A recycled view gets a fresh drawable each time.
                    StateListDrawable bgnd = new StateListDrawable();
                    bgnd.addState(stateCheckedAttrs, ContextCompat.getDrawable(x(), R.drawable.select_frame));
                    ViewCompat.setBackground(convertView, bgnd);

                    int resource;
                    try {
                        BackgroundThemeListPreference pref = getThemePreference();
                        // Each grid cell parses its entry value as the theme number, so the order
                        // of entries need not follow the theme numbers. A value that does not
                        // parse falls back to theme 0.
                        String response = pref.P0()[position].toString();
                        resource = Integer.valueOf(response);
                    } catch (RuntimeException e) {
                        resource = 0;
                    }

                    o_2 icon = convertView.findViewById(R.id.icon);
                    int drawable = getThemePreference().getThemeDrawable(resource);
                    icon.setImageResource(drawable);
                    return convertView;
                }
            };

            LayoutInflater inflater = (LayoutInflater) q().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.dialog_background, null, false);

            GridView grid = root.findViewById(R.id.list);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener((p, v, pos, id) -> onThemeItemClicked(grid, p, v, pos, id));

            builder.s(root).n(null, null);

            // The current value is marked checked only after the adapter is set, so the matching
            // cell shows the frame.
            if (selectedIndex >= 0) {
                grid.setItemChecked(selectedIndex, true);
            }
        }
    }

    // Constructors ////////////////////////////////////////////////////////////////////////////////////////////////////

    public BackgroundThemeListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize();
    }

    public BackgroundThemeListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public BackgroundThemeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BackgroundThemeListPreference(Context context) {
        super(context);
        initialize();
    }
}
