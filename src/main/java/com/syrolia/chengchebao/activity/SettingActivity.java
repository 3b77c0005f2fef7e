/*
 * Shows four on/off preferences and keeps each one in step with UserHelper. Each CheckBox is
 * loaded from UserHelper when the screen is built and written back whenever it changes, whether
 * the box itself or its companion "_v" view is tapped. A separate row opens SettingShareActivity,
 * and the left navigation button closes the screen.
 */
package com.syrolia.chengchebao.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.ui.base.BaseActivity;

public class SettingActivity extends BaseActivity {
	/**
	 * The four boxes are kept as fields so the companion views' click handlers can toggle them.
	 */
	CheckBox autoRecord;
	CheckBox autoAlert;
	CheckBox msgSound;
	CheckBox msgVibrate;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		((TextView) findViewById(R.id.NavigationTitle)).setText(getString(R.string.setting));
		((Button) findViewById(R.id.NavigationLeftButton))
				.setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		autoRecord = ((CheckBox) findViewById(R.id.setting_auto_record));
		// The checked state is loaded before the listener is attached, so this initial setChecked
		// does not write the value back to UserHelper.
		autoRecord.setChecked(UserHelper.isAutoRecord());
		autoRecord.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserHelper.setAutoRecord(isChecked);
			}
		});
		// Tapping setting_auto_record_v toggles the box; toggle() also fires the change listener
		// above, so the new value is stored by both calls, and both store the same value.
		findViewById(R.id.setting_auto_record_v).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoRecord.toggle();
				UserHelper.setAutoRecord(autoRecord.isChecked());
			}
		});
		
		autoAlert = ((CheckBox) findViewById(R.id.setting_auto_alert));
		autoAlert.setChecked(UserHelper.isAutoAlert());
		autoAlert.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserHelper.setAutoAlert(isChecked);
			}
		});
		// Same pattern as the auto-record row: the companion view toggles the box, and the
		// listener and this handler both store the new state.
		findViewById(R.id.setting_auto_alert_v).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoAlert.toggle();
				UserHelper.setAutoAlert(autoAlert.isChecked());
			}
		});
		
		findViewById(R.id.setting_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens SettingShareActivity with no extras.
				redirect(SettingShareActivity.class, null);
			}
		});
		
		msgSound = ((CheckBox) findViewById(R.id.setting_msg_sound));
		msgSound.setChecked(UserHelper.isMsgSound());
		msgSound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserHelper.setMsgSound(isChecked);
			}
		});
		// Same toggle-and-store pattern, here for the message sound preference.
		findViewById(R.id.setting_msg_sound_v).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				msgSound.toggle();
				UserHelper.setMsgSound(msgSound.isChecked());
			}
		});
		
		msgVibrate = ((CheckBox) findViewById(R.id.setting_msg_vibrate));
		msgVibrate.setChecked(UserHelper.isMsgVibrate());
		msgVibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserHelper.setMsgVibrate(isChecked);
			}
		});
		// Same toggle-and-store pattern, here for the message vibrate preference.
		findViewById(R.id.setting_msg_vibrate_v).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				msgVibrate.toggle();
				UserHelper.setMsgVibrate(msgVibrate.isChecked());
			}
		});
	}
}
