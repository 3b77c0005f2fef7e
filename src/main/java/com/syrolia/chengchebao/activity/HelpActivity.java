/*
 * Help screen: it sets a title and a back button that closes it, shows the app version read from
 * the package manager, and opens AgreementActivity when the agreement item is tapped.
 */
package com.syrolia.chengchebao.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.base.BaseActivity;

public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android needs window features requested before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help);

		((TextView) findViewById(R.id.NavigationTitle)).setText(getString(R.string.help));
		((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			// If the package lookup throws, the about label is shown without a version.
			PackageInfo pinfo = this.getPackageManager().getPackageInfo("com.syrolia.chengchebao", PackageManager.GET_CONFIGURATIONS);
			((TextView) findViewById(R.id.help_about_version)).setText("关于    乘车宝 " + pinfo.versionName + " 版");
		} catch (Exception e) {
			((TextView) findViewById(R.id.help_about_version)).setText("关于    乘车宝 ");
			e.printStackTrace();
		}
		
		findViewById(R.id.help_agreement).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				redirect(AgreementActivity.class, null);
			}
		});
	}
}
