/*
 * Base activity that gives subclasses intent navigation, a modal waiting dialog and shared
 * lifecycle hooks. Navigation builds intents on the application context from CloudApp.getContext,
 * so CloudApp must already be created. waitDialog and closeWaitDialog share the waitDialog field:
 * opening a dialog stores it there, and closing dismisses whatever is stored. On creation it
 * checks the GPS and network location providers and warns once per process when both are off.
 */
package com.syrolia.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.AutoLog;

public class BaseActivity extends Activity {

	/**
	 * Holds only the most recently opened waiting dialog; a second waitDialog call replaces the
	 * reference, so closeWaitDialog then dismisses only the newer one.
	 */
	protected AlertDialog waitDialog;
	
	/**
	 * 跳转
	 */
	protected void redirect(Class<?> cls, Bundle bundle) {
		redirect(cls, bundle, null);
	}
	
	protected void redirect(Class<?> cls, Bundle bundle, String action) {
		Intent intent = new Intent(CloudApp.getContext(), cls);
		
		if (action != null)
			intent.setAction(action);
		if (bundle != null)
			intent.putExtras(bundle);

		startActivity(intent);
	}
	
	/**
	 * 跳转并接收返回结果
	 */
	protected void redirectForResult(Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent(CloudApp.getContext(), cls);

		if (bundle != null)
			intent.putExtras(bundle);

		startActivityForResult(intent, requestCode);
	}
	

	/**
	 * Inflates R.layout.waiting, which must contain a TextView with id waiting_text to hold the
	 * message; a null title leaves the dialog untitled.
	 */
	protected void waitDialog(String title, String message) {
		waitDialog = new AlertDialog.Builder(this).create();
		
		if (title != null) {
			waitDialog.setTitle(title);
		}
		
		View view = LayoutInflater.from(this).inflate(R.layout.waiting, null);
		waitDialog.setView(view);

		TextView tv = (TextView) view.findViewById(R.id.waiting_text);
		tv.setText(message);
		
		waitDialog.show();
	}	
	
	/**
	 * Static, so it covers every BaseActivity subclass: once one activity has shown the warning,
	 * later ones skip it until the process restarts.
	 */
	private static boolean alreadyWarning = false;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		AutoLog.d("########## create " + this.getClass().getName());
		UmengHelper.onError(this);
		LocationManager alm = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
			// The toast and the event happen only when both providers are disabled and no earlier
			// warning was shown; either provider being enabled skips them.
			if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || alm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) ) { 
				// a location provider is enabled, nothing to warn about
			   	} 
			else if (!alreadyWarning){
				ToastHelper.showMessage("提示：未开启定位功能，部分功能无法使用！\n请在“设置”里面打开定位功能！");
				alreadyWarning = true;
				UmengHelper.onEvent(this, "event_location_no_provider");
			}
		super.onCreate(savedInstanceState);
	}


	protected void closeWaitDialogAndShowAlert(String alertMsg) {
		closeWaitDialog();
		ToastHelper.showMessage(alertMsg);
	}
	
	protected void closeWaitDialog() {
		if (waitDialog != null)
			waitDialog.dismiss();
	}
	
	
	
	@Override
	protected void onResume() {
		LocationHelper.getInstance().init();
		super.onResume();
		UmengHelper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengHelper.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		AutoLog.d("########## destroy "+this.getClass().getName());
		super.onDestroy();
	}

}
