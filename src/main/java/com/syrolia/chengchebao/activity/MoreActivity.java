/*
 * Builds the informational tab. It shows the installed version and opens the feedback, help and
 * settings screens. It also runs an update check and hands the back key to the enclosing tab
 * activity.
 */
package com.syrolia.chengchebao.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.helper.UmengHelper;
import com.mobclick.android.UmengUpdateListener;

public class MoreActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		((TextView) findViewById(R.id.NavigationTitle)).setText(this
				.getString(R.string.more));
		
		PackageInfo pinfo;
		try {
			// The version comes from the package manager for the app's fixed package name. If the
			// lookup throws, the label is shown without a version.
			pinfo = getPackageManager().getPackageInfo("com.syrolia.chengchebao", PackageManager.GET_CONFIGURATIONS);
			((TextView) findViewById(R.id.help_about_version)).setText("关于    乘车宝 "+ pinfo.versionName + " 版");
		} catch (Exception e) {
			((TextView) findViewById(R.id.help_about_version)).setText("关于    乘车宝 ");
			e.printStackTrace();
		}

		findViewById(R.id.response)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UMFeedbackService.openUmengFeedbackSDK(MoreActivity.this);
					}
				});
		
		findViewById(R.id.help)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					redirect(HelpActivity.class,null);
				}
			});
		
		
		findViewById(R.id.setting)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					redirect(SettingActivity.class,null);
				}
			});
		
		findViewById(R.id.check_version)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the update listener closes this wait dialog. A response of 1 also shows
					// an "already latest" toast, while any other response just closes the dialog.
					waitDialog(null,"检测新版本");
					UmengHelper.update(MoreActivity.this);
					UmengHelper.setUpdateListener(new UmengUpdateListener(){
						@Override
						public void onUpdateReturned(int updateResponse) {
							closeWaitDialog();
							if(updateResponse == 1){
								ToastHelper.showMessage("当前已经为最新版本");
							}
							
						}
					});
					
						
				}
			});
	}
	
	/**
	 * Back returns to the main tab through the parent, so this screen must run inside a
	 * MainTabActivity, or the cast fails.
	 */
	@Override
	public void onBackPressed(){
		((MainTabActivity)this.getParent()).main();
	}
}
