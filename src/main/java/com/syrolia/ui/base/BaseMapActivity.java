/*
 * Base activity for map screens, built on MapActivity, offering the same intent navigation, view
 * show and hide shortcuts and waiting dialog as the other base classes. Intents are built on
 * CloudApp's application context, so CloudApp must be created first. On creation it registers a
 * LocationHelper prompt listener that shows each prompt through ToastHelper, and on each resume it
 * initialises LocationHelper before super.onResume.
 */
package com.syrolia.ui.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.AutoLog;
import com.sydedex.mapapi.MapActivity;

public class BaseMapActivity extends MapActivity {

	/**
	 * Keeps only the latest dialog opened by waitDialog, so closeWaitDialog dismisses that one and
	 * does nothing before any dialog has been opened.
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
	 * The id must be found in the current layout; otherwise findViewById returns null and
	 * setVisibility throws.
	 */
	protected void hide(int id) {
		View view = findViewById(id);
		view.setVisibility(View.GONE);
	}

	protected void hide(View v) {
			v.setVisibility(View.GONE);
	}

	protected void show(int id) {
		View view = findViewById(id);
		view.setVisibility(View.VISIBLE);
	}
	
	protected void show(View v) {
			v.setVisibility(View.VISIBLE);
	}	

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
	 * Works even when no waiting dialog was opened, because closeWaitDialog checks for null before
	 * dismissing.
	 */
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UmengHelper.onError(this);
		LocationHelper.getInstance().setOnMsgListener(new LocationHelper.LocationMessageListener() {
			
			@Override
			public void showPrompt(String promptMessage) {
				ToastHelper.showMessage(promptMessage);
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Empty overridable hook, matching BaseActivityGroup.onShake.
	 */
	protected void onShake() {

	}
}
