/*
 * Reads saved search history of a given type through DataService in the background, and gives the
 * listener 0 with the list, or 1 after an exception.
 */
package com.syrolia.chengchebao.task;

import com.syrolia.chengchebao.model.Search;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.base.BaseAsyncTask;

import java.util.List;

public class GetSearchHistory extends BaseAsyncTask<Void, Integer, Integer> {
	private int type;
	private List<Search> history;
	private OnGetHistory getHistoryListener;
	
	/**
	 * Without a listener the history is loaded but delivered to no one.
	 */
	public GetSearchHistory(int type){
		this.type = type;
	}
	
	public GetSearchHistory(int type, OnGetHistory listener){
		this.type = type;
		this.getHistoryListener = listener;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		DataService ds = new DataService();
		try {
			history = ds.getSearchHistory(type);
		
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			// After an exception, history stays null and the listener receives null.
			return 1;
		}
	}

	@Override
	protected void onPostExecuteCore(Integer result) {
		if (getHistoryListener != null) {
			getHistoryListener.onGetHistoryFinish(result, history);
		}
	}
	
	public interface OnGetHistory {
		public void onGetHistoryFinish(int result,List<Search> searchList);
	}

}
