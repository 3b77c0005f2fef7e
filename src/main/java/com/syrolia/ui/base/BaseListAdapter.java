/*
 * Counts and returns items from a list and hands the building of row views to a callback.
 */
package com.syrolia.ui.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over the caller's own list, whose row views are built by a callback. The list
 * is not copied, so changes to it show after notifyDataSetChanged().
 */
public class BaseListAdapter<T> extends BaseAdapter {

	public static interface ListAdapterCallback {
		public View getView(int position, View convertView, ViewGroup parent);
	}

	private List<T> list;

	private ListAdapterCallback callback;

	public BaseListAdapter(List<T> list, ListAdapterCallback callback) {
		this.list = list;
		this.callback = callback;
	}

	public int getCount() {
		// A null list shows as empty. getItem still needs a non-null list and a position below
		// getCount().
		return list == null ? 0 : list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so ids shift when rows are inserted or removed above.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The callback gets only the position and reads the item itself, for example from its own
		// list or through getItem.
		return callback.getView(position, convertView, parent);
	}
}
