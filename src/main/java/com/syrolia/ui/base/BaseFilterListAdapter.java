/*
 * List adapter that keeps the full list and a filtered view of it, handing row views to
 * ListAdapterCallback and matching to OnFilter. Filtering runs through ListFilter:
 * performFiltering picks a source list and calls onGetPrefix, then publishResults swaps the result
 * into listAfterFilter and notifies the view. Count, item and view queries all read
 * listAfterFilter, so rows appear only after a filter pass or a setList call.
 */
package com.syrolia.ui.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A filterable list adapter whose views are built by a callback.
 * 
 */

public class BaseFilterListAdapter<T> extends BaseAdapter implements Filterable {

	public static interface ListAdapterCallback<T> {
		public View getView(List<T> list, int position, View convertView,
				ViewGroup parent);
	}
	
	public static interface OnFilter<T> {
		public List<T> onGetPrefix(List<T> list, CharSequence constraint);
	}

	private BaseFilterListAdapter<T>.ListFilter listFilter;

	private List<T> list;

	/**
	 * Starts empty, so the adapter reports zero rows until the first filter result or a setList
	 * call replaces it.
	 */
	private List<T> listAfterFilter = new ArrayList<T>();

	private ListAdapterCallback<T> callback;

	/**
	 * Lowercased copy of the last constraint; because it starts as the empty string, the first
	 * constraint always passes the prefix test.
	 */
	private String oldString = "";
	
	private final Object mLock = new Object();
	
	public BaseFilterListAdapter(List<T> list, ListAdapterCallback<T> callback,OnFilter<T> filterListener) {
		this.list = list;
		this.callback = callback;
		listFilter = new ListFilter(filterListener);
	}

	public Filter getFilter() {
		return listFilter;
	}

	public List<T> getList() {
		return listAfterFilter;
	}

	public void setList(List<T> list) {
		listAfterFilter = list;
	}

	public int getCount() {
		return listAfterFilter == null ? 0 : listAfterFilter.size();
	}

	public Object getItem(int position) {
		return listAfterFilter.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return callback.getView(listAfterFilter, position, convertView, parent);
	}


	public class ListFilter extends Filter {
		
		private OnFilter<T> listener;
		
		public ListFilter(OnFilter<T> listener) {
			this.listener = listener;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// Example: if the old constraint is "ab", a new "abc" narrows the current
			// listAfterFilter, while a new "a" does not start with "ab" and so filters the full
			// list. On the first pass listAfterFilter is empty, which also falls back to the full
			// list.
			if (constraint != null) {

				// a longer prefix can be filtered from the previous result
				if (constraint.toString().toLowerCase().startsWith(oldString)
						&& (listAfterFilter != null)
						&& listAfterFilter.size() > 0) {
					if(listener != null){
						synchronized(mLock){
							List<T> l = listener.onGetPrefix(listAfterFilter, constraint);
							results.values = l;
							results.count = l.size();
						}
					}
				} else {
					if(listener != null){
						synchronized(mLock){
							List<T> l = listener.onGetPrefix(list, constraint);
							results.values = l;
							results.count = l.size();
						}
					}
				}

				oldString = constraint.toString().toLowerCase();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results)

		{
			// A null constraint or a null listener leaves results.values null, so listAfterFilter
			// becomes null, getCount reports 0 and the count of 0 triggers
			// notifyDataSetInvalidated.
			listAfterFilter = (List<T>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}

}
