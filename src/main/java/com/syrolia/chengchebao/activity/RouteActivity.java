package com.syrolia.chengchebao.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.service.ISensorService;
import com.syrolia.ui.helper.UmengHelper;

/**
 * Dialog-like screen that toggles route recording in the sensor service, then closes.
 */
public class RouteActivity extends Activity {
	Button btn;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.open_route);
        
        btn = (Button)findViewById(R.id.open);
        // Disabled until the service connects, since the click acts through iss.
        btn.setEnabled(false);
        bindSensorService();
        findViewById(R.id.open).setOnClickListener(new OnClickListener(){
        	@Override
            public void onClick(View v) {
				if(iss!=null){
					if(iss.isRecord()){
						iss.stopRecord();
					}else{
						UmengHelper.onEvent(RouteActivity.this, "event_route_record");
						iss.startRecord();
					}
				}
				// Closes whether or not the service was reached.
				finish();
        	}
        });
	}
	private void bindSensorService() {
		getApplicationContext().bindService(
				new Intent("com.syrolia.chengchebao.service.SensorService"),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}
	private ISensorService iss;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			iss = (ISensorService) service;
			// Enabled only now, with the label set from the service's current recording state.
			btn.setEnabled(true);
			if(iss.isRecord()){
				btn.setText("停止记录");
			}else{
				btn.setText("开始记录");
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			iss = null;
		}
	};
	@Override
	protected void onDestroy(){
		// Unbinds through the application context, the same context used to bind.
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
}
