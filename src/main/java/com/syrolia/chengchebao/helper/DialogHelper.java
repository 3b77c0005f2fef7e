/*
 * Keeps a static stack of AlertDialogs shared by all callers, so a dialog can be created, shown
 * and later closed from anywhere. Every dialog made here gets a dismiss listener that takes it off
 * the stack again, so the last element is the newest dialog still open. showWaitDialog pushes a
 * new dialog holding a waiting layout, and dismissTopAlertDialog closes the newest one.
 */
package com.syrolia.chengchebao.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syrolia.chengchebao.R;

import java.util.ArrayList;
import java.util.List;

public class DialogHelper {
	public static DialogHelper _global_helper = new DialogHelper();
	public static List<AlertDialog> alertDialogStack = new ArrayList<AlertDialog>();
	/**
	 * A dialog leaves the stack once dismissed, however that happens, so the stack holds no
	 * closed dialog or its activity.
	 */
	private static final DialogInterface.OnDismissListener removeOnDismiss = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			alertDialogStack.remove(dialog);
		}
	};
	public DialogHelper(){
		
	}
	public static DialogHelper getInstance(){
		return _global_helper;
	}
	
	/**
	 * Returns the newest open dialog, or null when the stack is empty; it never creates one.
	 */
	public static AlertDialog getAlertDialog(){
		return alertDialogStack.size()>0?alertDialogStack.get(alertDialogStack.size()-1):null;
	}
	
	public static AlertDialog getAlertDialog(Context context){
		return getAlertDialog(context,false);
	}
	
	/**
	 * With newDialog true a fresh dialog is always pushed. With false a dialog is made only when
	 * the stack is empty; otherwise the top dialog is reused and context is ignored. With two open
	 * dialogs and false, the second one is returned.
	 */
	public static AlertDialog getAlertDialog(Context context,boolean newDialog){
		AlertDialog dialog = null;
		if(newDialog)
		{
			dialog = new AlertDialog.Builder(context).create();
			dialog.setOnDismissListener(removeOnDismiss);
			alertDialogStack.add(dialog);
		} else {
			if(alertDialogStack.size() == 0)
			{
				dialog = new AlertDialog.Builder(context).create();
				dialog.setOnDismissListener(removeOnDismiss);
				alertDialogStack.add(dialog);
			}
		}
		return alertDialogStack.get(alertDialogStack.size() - 1);
	}
	
	/**
	 * The dismissed dialog leaves the stack when its dismissal has run, on the UI thread.
	 */
	public static void dismissTopAlertDialog(){
		if(alertDialogStack.size() != 0)
		{
			AlertDialog dialog = alertDialogStack.get(alertDialogStack.size() - 1);
			if(dialog != null) dialog.dismiss();
		}
	}
	
	public static void showWaitDialog(Context context,String text){
		AlertDialog alertDialog = getAlertDialog(context,true);
		
		// Each call stacks another dialog, so two wait dialogs need two dismissTopAlertDialog
		// calls to close both.
		LayoutInflater inflater = LayoutInflater.from(context);  
       View v = inflater.inflate(R.layout.waiting, null);
		alertDialog.setView(v);
		TextView tvWaitDialog = (TextView)v.findViewById(R.id.waiting_text);
		tvWaitDialog.setText(text);
       
		alertDialog.show();
	}
	public static void showMsgDialog(Context context,String text){
			
	}
	
}
