/*
 * Works as the start screen. If LocalMemory reports the app already running, it goes straight to
 * MainTabActivity. Otherwise it resets the user status and runs a Loading task with the most
 * recent location, moving the progress bar as loading goes on. When progress reaches exactly 100,
 * it switches to the main tabs. When a location is known, a weather fetch also starts; its finish
 * callback does nothing.
 */
package com.syrolia.chengchebao.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.task.GetWeather;
import com.syrolia.chengchebao.task.Loading;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.helper.LocationHelper;

public class LogoActivity extends BaseActivity {
	ProgressBar progressBar;
	Location location;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.logo);
        progressBar=(ProgressBar) findViewById(R.id.AppStartProgress);
        
        if ( LocalMemory.getInstance().isRunning()){
        	
        	redirect(MainTabActivity.class, null);
        	finish();
        } else {
        	//重置所有状态
        	UserHelper.clearCurrentStatus();
        	
        	Location location=LocationHelper.getInstance().getMostRecentLocation();
        	
        	//get start data
        	Loading loading=new Loading(location,new Loading.LoadingListener() {
				
				@Override
				public void onProgressChange(int progress) {
					progressBar.setProgress(progress);
					// Set on every progress update, so a later start of this screen skips loading
					// once any progress has been reported.
					LocalMemory.getInstance().setRunning(true);
					if (progress==100) {
						LogoActivity.this.redirect(MainTabActivity.class, null);
						LogoActivity.this.finish();
					}
				}
			});
			loading.execute();
			
			// The weather fetch needs a location, but the loading task runs even when the location
			// is null.
			if (location!=null) {
		        new GetWeather(location,new GetWeather.OnGetWeather() {
					@Override
					public void onGetWeatherFinish() {
					}
				}).execute();
			}
        }
    }

}
