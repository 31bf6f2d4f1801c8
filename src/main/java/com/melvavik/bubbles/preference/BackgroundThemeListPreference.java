/*
 * A ListPreference for the background theme that shows theme pictures instead of text. The
 * preference row shows the picture for the stored value, and the nested dialog fragment fills a
 * grid with one picture per entry value; tapping a cell stores that entry's value and closes the
 * dialog. Entry values are parsed as integers, and getThemeDrawable maps 1 to R.drawable.gem and
 * any other number to R.drawable.eady. The dialog keeps only the preference key and finds the
 * preference again through getPreference.
 */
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.melvavik.bubbles.R;

public class BackgroundThemeListPreference extends ListPreference {

    // Initialize //////////////////////////////////////////////////////////////////////////////////////////////////////

    private void initialize() {
        /* set new layout */
        setLayoutResource(R.layout.preference_background_icon);

        /* set own dialog handler */
        final String PrefDialogTag = "com.melvavik.bubbles.preference.BackgroundThemeListPreference.PreferenceDialogFragment";
        setFragment(PrefDialogTag);
    }

    // Main ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected int resolveThemeDrawable(int index) {
        // Used only for the row icon; the dialog grid calls getThemeDrawable directly, so an
        // override here changes the row but not the grid.
        return getThemeDrawable(index);
    }

    protected int getThemeDrawable(int index) {
        // Index 1 gives gem; 0, 2 or -1 give eady.
        if (index == 1) {
            return R.drawable.gem;
        }

        return R.drawable.eady;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // A null or non-numeric value makes Integer.valueOf throw, which leaves 0 and the eady
        // picture; a stored "1" shows gem.
        int current_item = 0;
        try {
            String theme_name = getValue();
            current_item = Integer.valueOf(theme_name);
        } catch (RuntimeException e) {
            // keep the default theme
        }

        // The row layout set in initialize must supply an AppCompatImageView with the id icon.
        AppCompatImageView icon_view = (AppCompatImageView) holder.findViewById(R.id.icon);
        int drawable = resolveThemeDrawable(current_item);
        icon_view.setImageResource(drawable);
    }

    public static class PreferenceDialogFragment extends PreferenceDialogFragmentCompat {

        /**
         * State set for the StateListDrawable built in getView, so the select frame is drawn only
         * while a cell is checked.
         */
        private static final int[] stateCheckedAttrs = new int[] {android.R.attr.state_checked};

        /**
         * Sets the grid's cell count, taken from the entry values in onPrepareDialogBuilder.
         */
        private int entryCount;
        /**
         * -1 when the stored value matches no entry, which leaves no cell checked and blocks
         * saving.
         */
        private int selectedIndex;

        // Initialize //////////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onCreate(Bundle state) {
            // selectedIndex is not saved here; onPrepareDialogBuilder sets it again from the
            // stored value each time the dialog is built.
            super.onCreate(state);
        }

        @Override
        public void onSaveInstanceState(Bundle state) {
            super.onSaveInstanceState(state);
        }

        // Creators ////////////////////////////////////////////////////////////////////////////////////////////////////

        public static PreferenceDialogFragment newInstance(Preference preference) {
            // Only the preference key goes into the arguments. getThemePreference finds the
            // preference through getPreference().
            PreferenceDialogFragment dialog = new PreferenceDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            dialog.setArguments(args);
            return dialog;
        }

        // Main ////////////////////////////////////////////////////////////////////////////////////////////////////////

        private BackgroundThemeListPreference getThemePreference() {
            return (BackgroundThemeListPreference) getPreference();
        }

        private void onThemeItemClicked(GridView list, AdapterView parent, View view, int position, long id) {
            // onClick with BUTTON_POSITIVE records a positive result in the base class, so the
            // later dismissal calls onDialogClosed(true) and the tapped value is saved. The
            // dismissal is posted so that it runs after the grid finishes handling the click.
            selectedIndex = position;
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            list.post(this::dismissDialog);
        }

        private void dismissDialog() {
            Dialog dialog = getDialog();
            dialog.dismiss();
        }

        // Callbacks ///////////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onDialogClosed(boolean is_positive) {
            BackgroundThemeListPreference pref = getThemePreference();
            // For example, tapping the third cell sets selectedIndex to 2 and saves
            // entryValues[2]; callChangeListener lets a listener reject the value, and then
            // nothing is stored.
            if (is_positive && selectedIndex >= 0 && pref.getEntryValues() != null) {
                String value = pref.getEntryValues()[selectedIndex].toString();
                if (pref.callChangeListener(value)) {
                    pref.setValue(value);
                }
            }
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);

            ListPreference pref = getThemePreference();

            if (pref.getEntries() == null || pref.getEntryValues() == null) {
                throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
            }

            // Taken from the stored value so that the current theme's cell starts checked.
            selectedIndex = pref.findIndexOfValue(pref.getValue());
            entryCount = pref.getEntryValues().length;

            // getItem returns null and the item id is the position; getView reads everything it
            // needs from the entry values by position.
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
                        convertView = getLayoutInflater()
                                .inflate(R.layout.preference_background_item, parent, false);
                    }

                    StateListDrawable background = new StateListDrawable();
                    background.addState(stateCheckedAttrs, ContextCompat.getDrawable(getContext(), R.drawable.select_frame));
                    ViewCompat.setBackground(convertView, background);

                    int resource;
                    // A value that is not a number falls back to 0, which shows the eady picture.
                    try {
                        BackgroundThemeListPreference pref = getThemePreference();
                        String value = pref.getEntryValues()[position].toString();
                        resource = Integer.valueOf(value);
                    } catch (RuntimeException e) {
                        resource = 0;
                    }

                    AppCompatImageView icon = convertView.findViewById(R.id.icon);
                    int drawable = getThemePreference().getThemeDrawable(resource);
                    icon.setImageResource(drawable);
                    return convertView;
                }
            };

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the builder takes the view as the dialog's
            // content.
            View root = inflater.inflate(R.layout.dialog_background, null, false);

            GridView grid = root.findViewById(R.id.list);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener((p, v, pos, id) -> onThemeItemClicked(grid, p, v, pos, id));

            // With no positive button, the dialog closes only when a picture is tapped or the
            // dialog is dismissed.
            builder.setView(root).setPositiveButton(null, null);

            if (selectedIndex >= 0) {
                // Marks the stored theme so that its cell shows the select frame.
                grid.setItemChecked(selectedIndex, true);
            }
        }
    }

    // Constructors ////////////////////////////////////////////////////////////////////////////////////////////////////

    public BackgroundThemeListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Every constructor calls initialize, so each instance gets the icon row layout and the
        // dialog name.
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
