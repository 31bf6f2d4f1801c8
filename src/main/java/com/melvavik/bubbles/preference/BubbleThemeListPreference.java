/*
 * Shows the chosen bubble theme as a row of five icons and offers a grid dialog for picking
 * another theme. The row parses its stored value into a theme number and maps each of the five
 * icon slots through resolveIconResource. The dialog's adapter does the same for every entry
 * value. A grid tap records the item's index and runs the positive close path, which stores that
 * entry's value through the change listener. The dismissal is then posted so it runs after the
 * click callback returns.
 */
package com.melvavik.bubbles.preference;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.melvavik.bubbles.R;

/**
 * Settings row and picker for the bubble theme. The string from getValue() is read as a theme number,
 * and each theme is drawn as five icons.
 */
public class BubbleThemeListPreference extends ListPreference {
	public BubbleThemeListPreference(final Context context) {
		super(context);

		this.init();
	}

	public BubbleThemeListPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.init();
	}

	public BubbleThemeListPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.init();
	}

	public BubbleThemeListPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		this.init();
	}

	/**
	 * Every constructor calls this, so all four creation paths get the same row layout and
	 * fragment name. The layout must contain image views icon1 to icon5, which onBindViewHolder
	 * looks up.
	 */
	private void init() {
		this.setLayoutResource(R.layout.preference_bubbles_icon);

		final String key = "com.melvavik.bubbles.preference.BubbleThemeListPreference.PreferenceDialogFragment";
		this.setFragment(key);
	}

	@Override
	public void onBindViewHolder(final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// num stays 0 when getValue() is not an integer. Theme 0, like any value outside 1 to 3 (for
		// example "7"), shows the nicubunu icon set.
		int num = 0;

		try {
			num = Integer.valueOf(this.getValue());
		} catch (final RuntimeException e) {
			// not a number: the default theme is shown
		}

		((ImageView)holder.findViewById(R.id.icon1)).setImageResource(this.getIconResource(0, num));
		((ImageView)holder.findViewById(R.id.icon2)).setImageResource(this.getIconResource(1, num));
		((ImageView)holder.findViewById(R.id.icon3)).setImageResource(this.getIconResource(2, num));
		((ImageView)holder.findViewById(R.id.icon4)).setImageResource(this.getIconResource(3, num));
		((ImageView)holder.findViewById(R.id.icon5)).setImageResource(this.getIconResource(4, num));
	}

	/**
	 * The outer switch picks the slot and the inner switch picks the theme set. An id outside 0 to
	 * 4 shares the default with case 0, so it gets the first icon of the set. For example, id 2
	 * with theme 3 gives ic_temp_3, and id 9 with theme 1 gives ic_ocal_1.
	 */
	protected int resolveIconResource(final int id, final int theme) {
		switch (id) {
			case 0:
			default:
				switch (theme) {
					case 1:
						return R.drawable.ic_ocal_1;
					case 2:
						return R.drawable.ic_inky2010_1;
					case 3:
						return R.drawable.ic_temp_1;
					default:
						return R.drawable.ic_nicubunu_1;
				}
			case 1:
				switch (theme) {
					case 1:
						return R.drawable.ic_ocal_2;
					case 2:
						return R.drawable.ic_inky2010_2;
					case 3:
						return R.drawable.ic_temp_2;
					default:
						return R.drawable.ic_nicubunu_2;
				}
			case 2:
				switch (theme) {
					case 1:
						return R.drawable.ic_ocal_3;
					case 2:
						return R.drawable.ic_inky2010_3;
					case 3:
						return R.drawable.ic_temp_3;
					default:
						return R.drawable.ic_nicubunu_3;
				}
			case 3:
				switch (theme) {
					case 1:
						return R.drawable.ic_ocal_4;
					case 2:
						return R.drawable.ic_inky2010_4;
					case 3:
						return R.drawable.ic_temp_4;
					default:
						return R.drawable.ic_nicubunu_4;
				}
			case 4:
				switch (theme) {
					case 1:
						return R.drawable.ic_ocal_5;
					case 2:
						return R.drawable.ic_inky2010_5;
					case 3:
						return R.drawable.ic_temp_5;
					default:
						return R.drawable.ic_nicubunu_5;
				}
		}
	}

	/**
	 * Only the settings row calls this; the dialog adapter calls resolveIconResource directly. A
	 * subclass that overrides this method therefore changes the row icons but not the grid.
	 */
	protected int getIconResource(final int id, final int theme) {
		return this.resolveIconResource(id, theme);
	}

	public static class BubbleThemeDialogFragment extends PreferenceDialogFragmentCompat {
		/**
		 * This is the state set for each cell's background, so only a checked grid cell draws the
		 * select_frame drawable.
		 */
		private final static int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };

		/**
		 * This is a position in getEntryValues(), or -1 when the current value matches no entry. A
		 * value of -1 makes onDialogClosed store nothing unless a tap replaces it.
		 */
		private int selectedIndex;
		/**
		 * It is captured once when the builder is prepared and read by the adapter's getCount.
		 */
		private int entryCount;

		private BubbleThemeListPreference getThemePreference() {
			return (BubbleThemeListPreference)this.getPreference();
		}

		private void dismissPicker() {
			this.getDialog().dismiss();
		}

		/**
		 * selectedIndex must be set before onClick, because the positive path in onDialogClosed reads it to
		 * choose the value.
		 */
		private void onItemPicked(final GridView gridView, final AdapterView<?> adapterView, final View v, final int i, final long l) {
			this.selectedIndex = i;

			// a tap applies the item like the positive button, then the dialog closes
			this.onClick(this.getDialog(), AlertDialog.BUTTON_POSITIVE);

			// Dismissal is posted to the grid's message queue, so it runs after the item-click
			// callback has finished.
			gridView.post(this::dismissPicker);
		}

		/**
		 * The bundle holds only preference.getKey(), under "key", so it is sized for one entry.
		 */
		public static BubbleThemeDialogFragment newInstance(final Preference preference) {
			final BubbleThemeDialogFragment fragment = new BubbleThemeDialogFragment();
			final Bundle bundle = new Bundle(1);
			bundle.putString("key", preference.getKey());
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public void onSaveInstanceState(final Bundle bundle) {
			super.onSaveInstanceState(bundle);
		}

		@Override
		public void onDialogClosed(final boolean positiveResult) {
			final BubbleThemeListPreference preference = this.getThemePreference();

			// Nothing is stored when the result is not positive, the index is negative, or getEntryValues() is
			// null. The value is applied only when callChangeListener(value) returns true.
			if (positiveResult && this.selectedIndex >= 0 && preference.getEntryValues() != null) {
				// For example, with entry values {"0","1","2","3"}, a tap on position 2 stores
				// "2".
				final String value = preference.getEntryValues()[this.selectedIndex].toString();

				if (preference.callChangeListener(value)) {
					preference.setValue(value);
				}
			}
		}

		@Override
		protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
			super.onPrepareDialogBuilder(builder);

			final BubbleThemeListPreference preference = this.getThemePreference();

			// Both arrays must exist, although only getEntryValues() is used here for counting and indexing.
			if (preference.getEntries() == null || preference.getEntryValues() == null) {
				throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
			}

			// findIndexOfValue gives -1 when the stored value is absent from the entry values, so
			// no cell starts checked.
			this.selectedIndex = preference.findIndexOfValue(preference.getValue());
			this.entryCount = preference.getEntryValues().length;

			final BaseAdapter adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return entryCount;
				}

				@Override
				public Object getItem(final int i) {
					return null;
				}

				@Override
				public long getItemId(final int i) {
					return i;
				}

				@Override
				public View getView(final int i, View convertView, final ViewGroup parent) {
					if (convertView == null) {
						// A recycled cell view is reused and only a missing one is inflated. The
						// background and icons below are set again on every call, so reuse never
						// shows stale icons.
						convertView = getLayoutInflater().inflate(R.layout.preference_bubbles_item, parent, false);
					}

					// Each cell gets its own StateListDrawable because the drawable tracks its
					// view's state. Only the checked state has a drawable, so unchecked cells draw
					// no frame.
					final StateListDrawable drawable = new StateListDrawable();
					drawable.addState(CHECKED_STATE, ContextCompat.getDrawable(getContext(), R.drawable.select_frame));
					ViewCompat.setBackground(convertView, drawable);

					int num = 0;

					try {
						// The entry value is parsed the same way as in onBindViewHolder. For
						// example, "2" gives theme 2 and the inky2010 icons, while a non-number
						// falls back to theme 0.
						num = Integer.valueOf(getThemePreference().getEntryValues()[i].toString());
					} catch (final RuntimeException e) {
						// not a number: the default theme is shown
					}

					((AppCompatImageView)convertView.findViewById(R.id.icon1)).setImageResource(getThemePreference().resolveIconResource(0, num));
					((AppCompatImageView)convertView.findViewById(R.id.icon2)).setImageResource(getThemePreference().resolveIconResource(1, num));
					((AppCompatImageView)convertView.findViewById(R.id.icon3)).setImageResource(getThemePreference().resolveIconResource(2, num));
					((AppCompatImageView)convertView.findViewById(R.id.icon4)).setImageResource(getThemePreference().resolveIconResource(3, num));
					((AppCompatImageView)convertView.findViewById(R.id.icon5)).setImageResource(getThemePreference().resolveIconResource(4, num));

					return convertView;
				}
			};

			final LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.dialog_bubbles, null, false);

			final GridView gridView = v.findViewById(R.id.list);
			gridView.setAdapter(adapter);
			// Every grid tap goes to onItemPicked with the grid itself, so that method can post
			// the dismissal on it.
			gridView.setOnItemClickListener((adapterView, v2, i, l) -> onItemPicked(gridView, adapterView, v2, i, l));

			// With null text the positive button is not shown, so a grid tap is the only way to
			// confirm a choice.
			builder.setView(v).setPositiveButton(null, null);

			if (this.selectedIndex >= 0) {
				// The current theme is marked so its cell shows the frame when the dialog opens.
				gridView.setItemChecked(this.selectedIndex, true);
			}
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}
}
