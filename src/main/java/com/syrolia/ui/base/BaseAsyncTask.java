/*
 * AsyncTask base that routes onPostExecute and onProgressUpdate to overridable Core methods inside
 * a catch-all, so an exception there is reported, logged and swallowed rather than propagated on
 * the UI thread.
 */
package com.syrolia.ui.base;

import android.os.AsyncTask;

import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.AutoLog;

abstract public class BaseAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	public interface BaseAsyncTaskListener {
		void doOnPostExecuteCore();
	}

	protected String messageFromServer;

	protected BaseAsyncTaskListener listener;

	public void setListener(BaseAsyncTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Result result) {
		try {
			onPostExecuteCore(result);
		} catch (Exception e) {
			UmengHelper.onEvent(CloudApp.getContext(), "PostExecuteException", "PostExecuteException");
			AutoLog.e("catch Exception in onPostExecuteCore");
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing by default; override this instead of onPostExecute so the exception guard stays
	 * in place.
	 */
	protected void onPostExecuteCore(Result result) {

	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		try {
			onProgressUpdateCore(values);
		} catch (Exception e) {
			UmengHelper.onEvent(CloudApp.getContext(), "ProgressUpdateException", "ProgressUpdateException");
			AutoLog.e("catch Exception in onProgressUpdateCore");
			e.printStackTrace();
		}
	}

	/**
	 * Receives the same varargs array that was passed to onProgressUpdate.
	 */
	protected void onProgressUpdateCore(Progress... values) {

	}

}
