/*
 * Base ActivityGroup that adds intent navigation, shortcuts to show and hide views, a waiting
 * dialog, accelerometer shake detection and removal of hosted child activities. startShakeListener
 * registers one reusable listener that calls the overridable onShake, and onStop and onDestroy
 * unregister it. On creation it installs a LocationHelper prompt listener that shows each prompt
 * through ToastHelper. Unlike the other base classes, it builds its intents on this group rather
 * than on the application context.
 */
package com.syrolia.ui.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.AutoLog;

import java.lang.reflect.Field;
import java.util.Map;

public class BaseActivityGroup extends ActivityGroup {
	protected AlertDialog waitDialog;

	/**
	 * 跳转
	 */
	protected void redirect(Class<?> cls, Bundle bundle) {
		redirect(cls, bundle, null);
	}

	protected void redirect(Class<?> cls, Bundle bundle, String action) {
		Intent intent = new Intent(this, cls);

		if (action != null)
			intent.setAction(action);
		if (bundle != null)
			intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * 跳转并接收返回结果
	 */
	public void redirectForResult(Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent(this, cls);

		if (bundle != null)
			intent.putExtras(bundle);

		startActivityForResult(intent, requestCode);
	}

	/**
	 * The id must resolve in the current content view, because findViewById returns null otherwise
	 * and setVisibility would then throw.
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
	
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private SensorEventListener mSensorListener;
	/**
	 * Zero means no shake has happened yet; otherwise it holds the wall-clock time, in
	 * milliseconds, of the last onShake call.
	 */
	private long lastShakeTime = 0;

	/**
	 * Listens to the accelerometer and calls onShake() on a shake,
	 * at most once per second.
	 */
	protected void startShakeListener() {
		// The SensorManager and the sensor are fetched again on each call, but the listener is
		// built only once and reused, so repeated calls register the same object.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (mSensorListener == null) {
			mSensorListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					float[] values = event.values;
					long curTime = System.currentTimeMillis();
					if (lastShakeTime == 0
							|| (curTime - lastShakeTime) > 1000) {
						// A reading above 14 on any axis counts as a shake. For example, values
						// (2, 3, 15) fire onShake, and a second such reading 600 ms later is
						// ignored because 600 is not above 1000.
						if (Math.abs(values[0]) > 14
								|| Math.abs(values[1]) > 14
								|| Math.abs(values[2]) > 14) {
							onShake();
							// The time is updated only when onShake fires, so quiet readings never
							// push the window back.
							lastShakeTime = curTime;
						}
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					
				}
			};
		}

		// SENSOR_DELAY_GAME asks for frequent updates, so short jolts are sampled.
		mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);

	}
	
	/**
	 * Empty hook that runs on the sensor callback when a reading passes the threshold after the
	 * one-second gap; override it to react to shakes.
	 */
	protected void onShake() {

	}

	/*
	 * onCreate
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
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
		// The listener is not registered again on restart unless startShakeListener is called again.
		if(mSensorManager != null)
			mSensorManager.unregisterListener(mSensorListener);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Skipped when startShakeListener was never called, since mSensorManager is set only
		// there.
		if(mSensorManager != null){
			mSensorManager.unregisterListener(mSensorListener);
			mSensorManager = null;
			mSensor = null;
		}
		System.gc();
		AutoLog.d("########## destroy "+this.getClass().getName());
		super.onDestroy();
	}
	
	/**
	 * Destroys a child activity and also drops it from the
	 * LocalActivityManager's internal map via reflection.
	 */
	protected void clearChildActivity(String id) {
		// An id with no live child activity leads to no action at all.
		Activity ac = getLocalActivityManager().getActivity(id);
		if (ac != null) {
			// After destroyActivity with finish set to true, the reflective step below removes the
			// id's entry from the manager's private mActivities map.
			getLocalActivityManager().destroyActivity(id, true);
			// Any reflection failure, such as a missing field, is printed and swallowed; by then
			// the child has already been destroyed.
			try {
				Field f = getLocalActivityManager().getClass().getDeclaredField(
						"mActivities");
				f.setAccessible(true);
				((Map<String, Object>) f.get(getLocalActivityManager()))
						.remove(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
