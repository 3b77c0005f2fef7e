/*
 * Shows a list dialog with a single choice and reports the chosen row to a callback.
 */
package com.syrolia.chengchebao.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MenuHelper {

	/**
	 * index is 0-based into items, so the first row gives 0.
	 */
	public interface ListMenuClickCallback {
		void clickCallback(int index);
	}

	/**
	 * A dialog with the title and one row per item; tapping a row closes it and passes the row's
	 * index to the callback.
	 */
	public static void showListMenu(Context ctx, String title, String[] items, final ListMenuClickCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// callback must not be null. It runs only when a row is tapped, so dismissing the
				// dialog with Back calls nothing.
				callback.clickCallback(which);
			}
		});
		builder.show();
	}
}
