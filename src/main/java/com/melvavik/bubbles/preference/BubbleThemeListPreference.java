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
import androidx.appcompat.widget.o_2;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.c_2;

import com.melvavik.bubbles.R;

/**
 * Settings row and picker for the bubble theme. The string from Q0() is read as a theme number,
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
	 * All four constructors end here, so every construction path gets the same layout and the same
	 * dialog key.
	 */
	private void init() {
		this.A0(R.layout.preference_bubbles_icon);

		final String key = "com.melvavik.bubbles.preference.BubbleThemeListPreference.PreferenceDialogFragment";
		this.n0(key);
	}

	@Override
	public void onBindViewHolder(final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// num stays 0 when Q0() is not an integer. Theme 0, like any value outside 1 to 3 (for
		// example "7"), shows the nicubunu icon set.
		int num = 0;

		try {
			num = Integer.valueOf(this.Q0());
		} catch (final RuntimeException e) {
			// not a number: the default theme is shown
			;
		}

		((ImageView)holder.findViewById(R.id.icon1)).setImageResource(this.getIconResource(0, num));
		((ImageView)holder.findViewById(R.id.icon2)).setImageResource(this.getIconResource(1, num));
		((ImageView)holder.findViewById(R.id.icon3)).setImageResource(this.getIconResource(2, num));
		((ImageView)holder.findViewById(R.id.icon4)).setImageResource(this.getIconResource(3, num));
		((ImageView)holder.findViewById(R.id.icon5)).setImageResource(this.getIconResource(4, num));
	}

	/**
	 * id picks one of five icon slots (0 to 4) and theme picks the set: 1 ocal, 2 inky2010, 3
	 * temp, and anything else nicubunu.
	 */
	protected int resolveIconResource(final int id, final int theme) {
		switch (id) {
			case 0:
			// default shares the slot-0 branch, so an id such as -1 or 5 returns the theme's first
			// icon and never falls out of the switch.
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
	 * The row binding goes through this overridable method, but the dialog grid calls
	 * resolveIconResource directly. An override therefore changes the row icons but not the grid
	 * icons.
	 */
	protected int getIconResource(final int id, final int theme) {
		return this.resolveIconResource(id, theme);
	}

	/**
	 * Dialog that lists the themes in a grid. A single tap stores the theme and closes the dialog,
	 * without an OK button.
	 */
	public static class BubbleThemeDialogFragment extends c_2 {
		private final static int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };

		private int selectedIndex;
		private int entryCount;

		private BubbleThemeListPreference getThemePreference() {
			return (BubbleThemeListPreference)this.c2();
		}

		private void dismissPicker() {
			this.S1().dismiss();
		}

		/**
		 * selectedIndex must be set before onClick, because the positive path in g2 reads it to
		 * choose the value.
		 */
		private void onItemPicked(final GridView gridView, final AdapterView<?> adapterView, final View v, final int i, final long l) {
			this.selectedIndex = i;

			// a tap applies the item like the positive button, then the dialog closes
			this.onClick(this.S1(), AlertDialog.BUTTON_POSITIVE);

			// Dismissal is posted to the grid's queue, so it runs after this click callback and
			// the positive-result handling have returned.
			gridView.post(() -> {
				final BubbleThemeListPreference.BubbleThemeDialogFragment fragment = BubbleThemeListPreference.BubbleThemeDialogFragment.this;
				fragment.dismissPicker();
			});
		}

		/**
		 * The bundle holds only preference.q(), under "key", so it is sized for one entry.
		 */
		public static BubbleThemeListPreference.BubbleThemeDialogFragment newInstance(final Preference preference) {
			final BubbleThemeListPreference.BubbleThemeDialogFragment fragment = new BubbleThemeListPreference.BubbleThemeDialogFragment();
			final Bundle bundle = new Bundle(1);
			bundle.putString("key", preference.q());
			fragment.C1(bundle);
			return fragment;
		}

		@Override
		public void Q0(final Bundle bundle) {
			super.Q0(bundle);
		}

		@Override
		public void g2(final boolean positiveResult) {
			final BubbleThemeListPreference preference = this.getThemePreference();

			// Nothing is stored when the result is not positive, the index is negative, or P0() is
			// null. The value is applied only when d(value) returns true.
			if (positiveResult && this.selectedIndex >= 0 && preference.P0() != null) {
				final String value = preference.P0()[this.selectedIndex].toString();

				if (preference.d(value)) {
					preference.S0(value);
				}
			}
		}

		@Override
		protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
			super.onPrepareDialogBuilder(builder);

			final BubbleThemeListPreference preference = this.getThemePreference();

			// Both arrays must exist, although only P0() is used here for counting and indexing.
			if (preference.N0() == null || preference.P0() == null) {
				throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
			}

			this.selectedIndex = preference.M0(preference.Q0());
			this.entryCount = preference.P0().length;

			// Grid cells are identified only by position, so getItem returns null and the id
			// equals the position.
			final BaseAdapter adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return BubbleThemeListPreference.BubbleThemeDialogFragment.this.entryCount;
				}

				@Override
				public Object getItem(final int i) {
					return null;
				}

				@Override
				public long getItemId(final int i) {
					return (long)i;
				}

				@Override
				public View getView(final int i, final View convertView2, final ViewGroup parent) {
					View convertView = convertView2;
					if (convertView2 == null) {
						convertView = BubbleThemeListPreference.BubbleThemeDialogFragment.this.G().inflate(R.layout.preference_bubbles_item, parent, false);
					}

					// Each bound cell gets a fresh drawable, so check states never carry over
					// between recycled or neighbouring cells.
					final StateListDrawable drawable = new StateListDrawable();
					// Only the checked state has a frame, so unchecked cells have no background.
					drawable.addState(BubbleThemeListPreference.BubbleThemeDialogFragment.CHECKED_STATE, ContextCompat.getDrawable(BubbleThemeListPreference.BubbleThemeDialogFragment.this.x(), R.drawable.select_frame));
					ViewCompat.setBackground(convertView, drawable);

					int num = 0;

					// This uses the same fallback as the row: an entry that is not a number shows
					// the default theme.
					try {
						num = Integer.valueOf(BubbleThemeListPreference.BubbleThemeDialogFragment.this.getThemePreference().P0()[i].toString());
					} catch (final RuntimeException e) {
						// not a number: the default theme is shown
						;
					}

					((o_2)convertView.findViewById(R.id.icon1)).setImageResource(BubbleThemeListPreference.BubbleThemeDialogFragment.this.getThemePreference().resolveIconResource(0, num));
					((o_2)convertView.findViewById(R.id.icon2)).setImageResource(BubbleThemeListPreference.BubbleThemeDialogFragment.this.getThemePreference().resolveIconResource(1, num));
					((o_2)convertView.findViewById(R.id.icon3)).setImageResource(BubbleThemeListPreference.BubbleThemeDialogFragment.this.getThemePreference().resolveIconResource(2, num));
					((o_2)convertView.findViewById(R.id.icon4)).setImageResource(BubbleThemeListPreference.BubbleThemeDialogFragment.this.getThemePreference().resolveIconResource(3, num));
					((o_2)convertView.findViewById(R.id.icon5)).setImageResource(BubbleThemeListPreference.BubbleThemeDialogFragment.this.getThemePreference().resolveIconResource(4, num));

					return convertView;
				}
			};

			final LayoutInflater inflater = (LayoutInflater)this.q().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.dialog_bubbles, null, false);

			final GridView gridView = (GridView)v.findViewById(R.id.list);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener((adapterView, v2, i, l) -> BubbleThemeListPreference.BubbleThemeDialogFragment.this.onItemPicked(gridView, adapterView, v2, i, l));

			builder.s(v).n(null, null);

			// The current entry is checked so that its frame shows when the dialog opens. A
			// negative index leaves every cell unchecked.
			if (this.selectedIndex >= 0) {
				gridView.setItemChecked(this.selectedIndex, true);
			}
		}

		@Override
		public void u0(final Bundle outState) {
			super.u0(outState);
		}
	}
}
