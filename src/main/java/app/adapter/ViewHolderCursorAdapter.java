/*
 * Cursor-backed counterpart of the view-holder adapter. For each position it moves the cursor
 * there, reads the row's "_id" as a long item id, and passes the position, id, view type and
 * positioned cursor to the hooks. A view is inflated and given a holder, stored in its tag, only
 * when no recycled view is offered; binding happens on every call. Subclasses supply
 * createViewHolder and bindView, may override getItemViewType, and drop-downs reuse the same hooks
 * while inflating from their own layout array.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class ViewHolderCursorAdapter<ViewHolderClass> extends CursorAdapter {

	private final Context context;

	private final LayoutInflater inflater;

	/**
	 * Indexed by view type; the one-layout constructor gives both arrays a single entry, so only
	 * type 0 is valid there.
	 */
	private int[] layoutIds;
	private int[] dropDownLayoutIds;

	private int viewTypeCount;

	public ViewHolderCursorAdapter(Context context,
								   int layoutRes) {
		// Uses a single layout for rows and drop-downs and no cursor yet. The flag makes the boolean
		// passed to the superclass true.
		this(context, new int[] { layoutRes }, new int[] { layoutRes }, null, FLAG_REGISTER_CONTENT_OBSERVER);
	}

	public ViewHolderCursorAdapter(Context context,
								   int[] layoutRes,
								   int[] dropDownLayoutRes,
								   Cursor c,
								   int flags) {
		// Only FLAG_REGISTER_CONTENT_OBSERVER is read, and other bits are ignored.
		super(context, c, (flags & FLAG_REGISTER_CONTENT_OBSERVER) != 0);
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutIds = layoutRes;
		this.dropDownLayoutIds = dropDownLayoutRes;

		this.initViewTypeCount();
	}

	/**
	 * Longer array length, null counting as 0, at least 1; with the one-layout constructor both
	 * lengths are 1, so the count is 1.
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
	public int getItemViewType(int position) {
		// Every row is type 0 unless a subclass overrides this; an override must stay below
		// getViewTypeCount and index both layout arrays.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return this.viewTypeCount;
	}

	public abstract ViewHolderClass createViewHolder(int position,
													 long itemId,
													 int layoutType,
													 Cursor cursor,
													 View view);

	public View createView(Context context,
						   int position,
						   long itemId,
						   int layoutType,
						   Cursor cursor,
						   ViewGroup parent) {
		return this.inflater.inflate(layoutIds[layoutType], parent, false);
	}

	public abstract void bindView(Context context,
								  int position,
								  long itemId,
								  int layoutType,
								  Cursor cursor,
								  ViewHolderClass viewHolder,
								  View view);


	public ViewHolderClass createDropDownViewHolder(int position,
													long itemId,
													int layoutType,
													Cursor cursor,
													View dropDownView) {
		return this.createViewHolder(position, itemId, layoutType, cursor, dropDownView);
	}

	public View createDropDownView(Context context,
								   int position,
								   long itemId,
								   int layoutType,
								   Cursor cursor,
								   ViewGroup parent) {
		return this.inflater.inflate(dropDownLayoutIds[layoutType], parent, false);
	}

	public void bindDropDownView(Context context,
								 int position,
								 long itemId,
								 int layoutType,
								 Cursor cursor,
								 ViewHolderClass viewHolder,
								 View dropDownView) {
		this.bindView(context, position, itemId, layoutType, cursor, viewHolder, dropDownView);
	}

	/**
	 * getView and getDropDownView here never call these superclass hooks, so these stubs have no
	 * work to do.
	 */
	@Override
	@Deprecated
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	@Deprecated
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		// The hooks read the current row from the cursor, so it must sit on this position first; a
		// position the cursor cannot reach throws IllegalStateException instead of binding
		// whatever row the cursor was on.
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		// The cursor must include an "_id" column; its value reaches every hook as itemId.
		long itemId = cursor.getLong(cursor.getColumnIndex("_id"));

		ViewHolderClass viewHolder = null;
		if (convertView == null) {
			convertView = this.createView(context,
					position,
					itemId,
					this.getItemViewType(position),
					cursor,
					parent);

			viewHolder = this.createViewHolder(position,
					itemId,
					this.getItemViewType(position),
					cursor,
					convertView);
			convertView.setTag(viewHolder);
		} else {
			// Same tag reuse as in getView: the holder was stored when this view was created.
			viewHolder = (ViewHolderClass) convertView.getTag();
		}

		this.bindView(context,
				position,
				itemId,
				this.getItemViewType(position),
				cursor,
				viewHolder,
				convertView);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		long itemId = cursor.getLong(cursor.getColumnIndex("_id"));

		ViewHolderClass viewHolder = null;
		if (convertView == null) {
			convertView = this.createDropDownView(context,
					position,
					itemId,
					this.getItemViewType(position),
					cursor,
					parent);

			viewHolder = this.createDropDownViewHolder(position,
					itemId,
					this.getItemViewType(position),
					cursor,
					convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderClass) convertView.getTag();
		}

		this.bindDropDownView(context,
				position,
				itemId,
				this.getItemViewType(position),
				cursor,
				viewHolder,
				convertView);
		return convertView;
	}

	@Override
	protected void onContentChanged() {
	}

}
