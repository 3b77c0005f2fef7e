/*
 * AlertDialog subclass whose title-and-message constructor fills both fields at once, and whose
 * two-argument button setters map onto setButton and setButton2.
 */
package com.syrolia.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/*
 * 该类重载部分方法后，源继承的AlertDialog (android.app.AlertDialog) 分别为setPositiveButton与setNegativeButton(); 而如没 重写， 分别为setButton()与setButton2();
 * 使用时千万分清！
 */
public class BaseAlertDialog extends AlertDialog{
	
	public BaseAlertDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public BaseAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public BaseAlertDialog(Context context) {
		super(context);
	}
	
	
	
	public BaseAlertDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);
	}

	/**
	 * Uses setButton, which fills the positive button slot; setNegativeButton below uses
	 * setButton2 for the negative one.
	 */
	public void setPositiveButton(String title,DialogInterface.OnClickListener l){
		this.setButton(title, l);
	}
	
	public void setNegativeButton(String title,DialogInterface.OnClickListener l){
		this.setButton2(title, l);
	}

}
