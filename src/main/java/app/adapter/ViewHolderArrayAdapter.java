/*
 * Turns the items of an array-backed list into row and drop-down views using the view-holder
 * pattern. When no recycled view is offered, getView and getDropDownView inflate a layout chosen
 * by the item's view type, build a holder for it and keep the holder in the view's tag; a recycled
 * view reuses the holder from its tag. Both paths bind the item on every call. Subclasses supply
 * getItemViewType, createViewHolder and bindView, and the drop-down path falls back to those same
 * two hooks while inflating from its own layout array.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewHolderArrayAdapter<T, ViewHolderClass> extends ArrayAdapter<T> {

	private final Context context;
	private final LayoutInflater inflater;

	/**
	 * Indexed by the value from getItemViewType, so every type it returns must be a valid index
	 * here, and also in dropDownLayoutIds when drop-downs are shown.
	 */
	private int[] layoutIds;
	private int[] dropDownLayoutIds;

	private int viewTypeCount;

	public ViewHolderArrayAdapter(Context context, int[] layoutRes) {
		// The same array serves rows and drop-downs, and items start in an empty mutable list.
		this(context, layoutRes, layoutRes, new ArrayList<T>());
	}

	public ViewHolderArrayAdapter(Context context,
								  int[] layoutRes,
								  int[] dropDownLayoutRes,
								  List<T> objects) {
		// Resource 0 is passed because getView and getDropDownView are overridden and inflate from
		// the layout arrays themselves.
		super(context, 0, objects);
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutIds = layoutRes;
		this.dropDownLayoutIds = dropDownLayoutRes;

		this.initViewTypeCount();
	}

	/**
	 * The count is the longer of the two array lengths, with null counting as 0 and a floor of 1:
	 * lengths 2 and 3 give 3, and two null arrays give 1.
	 */
	private void initViewTypeCount() {
		this.viewTypeCount = Math.max(
				this.layoutIds != null ? this.layoutIds.length : 0,
				this.dropDownLayoutIds != null ? this.dropDownLayoutIds.length : 0
		);

		if (viewTypeCount == 0) {
			viewTypeCount = 1;
		}
	}

	@Override
	public abstract int getItemViewType(int position);

	@Override
	public int getViewTypeCount() {
		return this.viewTypeCount;
	}

	public abstract ViewHolderClass createViewHolder(int position,
													 int layoutType,
													 T item,
													 View view);
	public View createView(Context context,
						   int position,
						   int layoutType,
						   T item,
						   ViewGroup parent) {
		return this.inflater.inflate(layoutIds[layoutType], parent, false);
	}

	public abstract void bindView(Context context,
								  int position,
								  int layoutType,
								  T item,
								  ViewHolderClass viewHolder,
								  View view);


	public ViewHolderClass createDropDownViewHolder(int position,
													int layoutType,
													T item,
													View dropDownView) {
		return this.createViewHolder(position, layoutType, item, dropDownView);
	}

	public View createDropDownView(Context context,
								   int position,
								   int layoutType,
								   T item,
								   ViewGroup parent) {
		return this.inflater.inflate(dropDownLayoutIds[layoutType], parent, false);
	}

	public void bindDropDownView(Context context,
								 int position,
								 int layoutType,
								 T item,
								 ViewHolderClass viewHolder,
								 View dropDownView) {
		this.bindView(context, position, layoutType, item, viewHolder, dropDownView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = this.getItem(position);
		ViewHolderClass viewHolder = null;
		if (convertView == null) {
			// getItemViewType is called several times per position, so it must return the same
			// value each time for a given position.
			convertView = this.createView(context,
					position,
					this.getItemViewType(position),
					item,
					parent);

			viewHolder = this.createViewHolder(position,
					this.getItemViewType(position),
					item,
					convertView);
			convertView.setTag(viewHolder);
		} else {
			// The tag holds the holder stored when this view was first created, so no child
			// lookups are repeated on reuse.
			viewHolder = (ViewHolderClass) convertView.getTag();
		}

		this.bindView(context,
				position,
				this.getItemViewType(position),
				item,
				viewHolder,
				convertView);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		T item = this.getItem(position);
		ViewHolderClass viewHolder = null;
		if (convertView == null) {
			convertView = this.createDropDownView(context,
					position,
					this.getItemViewType(position),
					item,
					parent);

			viewHolder = this.createDropDownViewHolder(position,
					this.getItemViewType(position),
					item,
					convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderClass) convertView.getTag();
		}

		this.bindDropDownView(context,
				position,
				this.getItemViewType(position),
				item,
				viewHolder,
				convertView);
		return convertView;
	}

}
