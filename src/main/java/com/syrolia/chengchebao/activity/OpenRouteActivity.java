/*
 * Toggles route recording in the sensor service from one button. The button stays disabled until
 * the service binds, then its text shows stop or start according to the service's current state. A
 * click flips the state, returns RESULT_OK and closes the screen.
 */
package com.syrolia.chengchebao.activity;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.service.ISensorService;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.helper.UmengHelper;

public class OpenRouteActivity extends BaseActivity {
	
	Button btn;
	private ISensorService iss;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iss = (ISensorService) service;
            // Enabled only now, because the click handler needs the service.
            OpenRouteActivity.this.btn.setEnabled(true);
            if (iss.isRecord()) {
			    btn.setText("停止记录");
			} else {
			    btn.setText("开始记录");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			iss = null;
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.open_route);
        btn = (Button) findViewById(R.id.open);
        btn.setEnabled(false);
        bindSensorService();
        findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// If the service is not bound, the click leaves recording untouched but still
            	// returns RESULT_OK and closes. Starting a new recording also logs an analytics
            	// event.
            	if (iss != null) {
            	    if (iss.isRecord()) {
            	        iss.stopRecord();
                    } else {
                        UmengHelper.onEvent(OpenRouteActivity.this, "event_route_record");
                        iss.startRecord();
                    }
                }
            	
            	setResult(Activity.RESULT_OK, null);
            	finish();
            }
        });
	}
	
    private void bindSensorService()
    {
        // Binds through the application context with the action string, so onDestroy must unbind
        // through the same context. BIND_AUTO_CREATE starts the service if needed.
        getApplicationContext().bindService(new Intent("com.syrolia.chengchebao.service.SensorService"), serviceConnection, 
                Service.BIND_AUTO_CREATE);
    }
	
	@Override
	protected void onDestroy() {
		this.getApplicationContext().unbindService(serviceConnection);
        super.onDestroy();
	}

}
