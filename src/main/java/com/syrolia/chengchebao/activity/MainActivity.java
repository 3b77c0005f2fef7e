/*
 * Drives the home tab inside a tab host. It shows the signed-in user, the unread-message badge,
 * the current city and the weather, and it sends taps to the waiting, riding, search, message,
 * setting, help and weather screens. onCreate binds the message service, reads the last known
 * location and starts a city lookup; that lookup may offer to replace the stored city and then
 * fills the weather panel. onResume reloads the user and the wait/ride status, and the sign
 * buttons read that status. Login, registration, photo picking and cropping all return through
 * onActivityResult.
 */
package com.syrolia.chengchebao.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils.TruncateAt;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.dialog.CityDialog;
import com.syrolia.chengchebao.dialog.CityDialog.OnCityChange;
import com.syrolia.chengchebao.helper.DialogHelper;
import com.syrolia.chengchebao.helper.MessageHelper;
import com.syrolia.chengchebao.helper.PhotoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.helper.UserHelper.LoginTaskCallback;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.model.Weather;
import com.syrolia.chengchebao.service.IMessageService;
import com.syrolia.chengchebao.service.MessageService;
import com.syrolia.chengchebao.task.GetCity;
import com.syrolia.chengchebao.task.GetWeather;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.helper.WebImageViewHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.views.MarqueeTextView;
import com.mobclick.android.UmengUpdateListener;

public class MainActivity extends BaseActivity {


	private ImageView photo;
	private TextView msgCount;
	/**
	 * Assigned only in loadStatus, which runs from onResume; the two sign-button listeners
	 * dereference it, so they depend on onResume having run first.
	 */
	private Status status;
	private Button loginBtn;
	private User user;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; onPause and loadUser
	 * check it before use.
	 */
	private IMessageService messageService;
	private TextView currentCityName;
	/**
	 * Holds the most recently shown city picker so its submit callback can dismiss it; each tap on
	 * the city name replaces it with a new dialog.
	 */
	private CityDialog dialog;
	/**
	 * Last known location, refreshed in onResume and passed to the city and weather lookups.
	 */
	private Location location;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Update checks are limited to Wi-Fi before the check starts.
		UmengHelper.setUpdateOnlyWifi(true);
		UmengHelper.update(this);
		
		UmengHelper.setUpdateListener(new UmengUpdateListener(){
			@Override
			public void onUpdateReturned(int updateStatus) {
				
			}
		});
		
		
		AutoLog.i("SignActivity:onCreate");
		
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		
		// Binding is asynchronous; the parent's default callback is installed only later, in
		// onServiceConnected.
		bindMessageService();
		
		location = LocationHelper.getInstance().getMostRecentLocation();
		
		loginBtn = (Button) findViewById(R.id.loginButton);
		loginBtn.setOnClickListener(new ClickEvent());
		
		photo = (ImageView) findViewById(R.id.account_photo);
		
		// The unread badge lives in the parent tab activity's layout, so it is found through
		// getParent(); this activity assumes it is hosted by that parent.
		msgCount = (TextView) getParent().findViewById(R.id.new_msg_count);
		

		currentCityName = (TextView) findViewById(R.id.current_city);
		currentCityName.setText(""+UserHelper.getCurrentCityName());
		currentCityName.setEllipsize(TruncateAt.MARQUEE);
		currentCityName.setSingleLine(true);
		// A repeat limit of -1 makes the marquee scroll indefinitely.
		currentCityName.setMarqueeRepeatLimit(-1);
		
		// A city id of -1 means no city is stored yet, so the picker opens at once. Its submit
		// callback re-reads the name from UserHelper instead of using the City it receives.
		if(UserHelper.getCityId() == -1){
			dialog = new CityDialog(MainActivity.this, new OnCityChange() {
				
				@Override
				public void onCityChangeSubmit(City city) {
					currentCityName.setText(""+UserHelper.getCurrentCityName());
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		
		findViewById(R.id.sign_waiting).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Status 0 means waiting: an active wait opens the waiting screen, and any other
				// status opens the sign screen with sign_type 0.
				if(status.getCurrent_status() == 0){
					redirect(WaitingActivity.class, null);
				}else{
					Bundle bundle = new Bundle();
					bundle.putInt("sign_type", 0);
					redirect(SignActivity.class, bundle);
				}
			}
		});
		
		findViewById(R.id.sign_driving).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern for riding: status 1 opens the waiting screen, otherwise the sign
				// screen opens with sign_type 1.
				if(status.getCurrent_status() == 1){
					redirect(WaitingActivity.class, null);
				}else{
					Bundle bundle = new Bundle();
					bundle.putInt("sign_type", 1);
					redirect(SignActivity.class, bundle);
				}
			}
		});
		
		findViewById(R.id.search).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				redirect(SearchActivity.class, null);
			}
		});
		
		findViewById(R.id.message).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Messages and settings need a login; otherwise the login dialog opens, and the
				// tap is not replayed after a successful login.
				if(UserHelper.isLogin()){
					redirect(MessageListActivity.class, null);
				}else{
					login();
				}
			}
		});
		
		findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(UserHelper.isLogin()){
					redirect(SettingActivity.class, null);
				}else{
					login();
				}
			}
		});
		
		findViewById(R.id.help).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				redirect(HelpActivity.class, null);
			}
		});
		
		currentCityName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog = new CityDialog(MainActivity.this, new OnCityChange() {
					
					@Override
					public void onCityChangeSubmit(City city) {
						currentCityName.setText(""+UserHelper.getCurrentCityName());	
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		
		((TextView)findViewById(R.id.current_weather)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				redirect(WeatherActivity.class, null);
			}
		});

		// Resolves the city for the current location in the background; the callback runs with the
		// result.
		new GetCity(this, location, new GetCity.OnGetCity() {
			
			@Override
			public void onGetCityFinish(final City city) {
				// A switch is offered only when a city is already stored and differs from the
				// located one. For example, stored 5 and located 7 shows the dialog, while stored
				// -1 does not, because the first-run picker covers that case. Accepting writes the
				// name, id and phone code, then refreshes the label.
				if(UserHelper.getCityId() != -1 && city.getCity_id() != UserHelper.getCityId()){
					AlertDialog switchCityDialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("提示")
					.setMessage("乘车宝发现您现在所在的城市为["+city.getName()+"]与您设定的城市不符\n是否替换现有城市？")
					.setPositiveButton("好的", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserHelper.putCurrentCityName(city.getName());
							UserHelper.putCurrentCityId(city.getCity_id());
							UserHelper.putTelCode(city.getTel_code());
							currentCityName.setText(""+UserHelper.getCurrentCityName());
						}
					})
					.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).create();
					switchCityDialog.show();
				}
				
				// A located id of -1 means no city was found, so the weather panel is not filled.
				if(city.getCity_id() != -1){
					fillWeather(city.getName());
				}
			}
		}).execute();
	}
	
	@Override
	protected void onResume() {
		// Refreshed on every resume so later weather lookups use a current fix.
		location = LocationHelper.getInstance().getMostRecentLocation();
		
		loadUser();
		
		loadStatus();
		
		super.onResume();
	}
	
	/**
	 * Result 0 is success and reloads the header, 1 shows the message returned by the login task,
	 * and any other value shows the network error. The wait dialog shown before the task is
	 * dismissed in all three branches. Registration returns through request code 1.
	 */
	private void login(){
		UserHelper.getInstance().LoginDialog(this, new LoginTaskCallback() {
			
				@Override
				public void onClickRegist() {
					redirectForResult(RegisterActivity.class, null, 1);
				}
				
				@Override
				public void beforeTaskExecute() {
					DialogHelper.showWaitDialog(MainActivity.this, getString(R.string.login_login_message));
				}
				
				@Override
				public void inPostExecuteCore(Integer result, String msg) {
						if (result.intValue() == 0) {
							ToastHelper.showMessage("登录成功");
							loadUser();
						} else if(result.intValue() == 1) {
							ToastHelper.showMessage(msg);
						} else{
							ToastHelper.showMessage(getString(R.string.err_network_disconnected));
						}
						DialogHelper.dismissTopAlertDialog();
				}
			});
	}
	
	/**
	 * Cached weather is used when it has a condition. Otherwise the panel is hidden while a fetch
	 * runs and shown again only if the fetched weather has a condition. With forecasts, the first
	 * forecast's low~high range is shown; without them, the current temperature is shown. The
	 * cached branch also takes the icon and condition from forecast 0, while the fetch branch
	 * takes them from the current weather.
	 */
	private void fillWeather(final String cityName){
		Weather w = LocalMemory.getInstance().getWeather();
		if(w != null && w.getCondition() != null){
			if(w.getForecasts().size() > 0){
				((ImageView)findViewById(R.id.current_weather_icon)).setImageResource(Weather.typeToSmallResId(w.getForecasts().get(0).getType()));
				((MarqueeTextView)findViewById(R.id.current_weather)).setText("今日 " +  cityName  + " 天气： " + w.getForecasts().get(0).getCondition() + " " +w.getForecasts().get(0).getTempLow()+"~"+ w.getForecasts().get(0).getTempHigh() + "℃    " 
						+ w.getHumidity()+"   "+w.getWind());
			}else{
				((ImageView)findViewById(R.id.current_weather_icon)).setImageResource(Weather.typeToSmallResId(w.getType()));
				((MarqueeTextView)findViewById(R.id.current_weather)).setText("今日 " +  cityName  + " 天气： " + w.getCondition() + " " +w.getTemp() + "℃    " 
						+ w.getHumidity()+"   "+w.getWind());
			}
		}else{
			findViewById(R.id.weather_panel).setVisibility(View.GONE);
			// The fetch is keyed by location; cityName only feeds the label text.
			new GetWeather(location, new GetWeather.OnGetWeather() {
				
				@Override
				public void onGetWeatherFinish() {
					Weather w = LocalMemory.getInstance().getWeather();
					if(w != null && w.getCondition() != null){
						findViewById(R.id.weather_panel).setVisibility(View.VISIBLE);
						((ImageView)findViewById(R.id.current_weather_icon)).setImageResource(Weather.typeToSmallResId(w.getType()));
						if(w.getForecasts().size() > 0){
							((TextView) findViewById(R.id.current_weather)).setText("今日 " +  cityName  + " 天气： "  + w.getCondition() + " " +w.getForecasts().get(0).getTempLow()+"~"+ w.getForecasts().get(0).getTempHigh() + "℃    " 
									+ w.getHumidity()+"   "+w.getWind());
						}else{
							((TextView) findViewById(R.id.current_weather)).setText("今日 " +  cityName  + " 天气： "  + w.getCondition() + " " +w.getTemp() + "℃    " 
									+ w.getHumidity()+"   "+w.getWind());
						}
					}else{
						findViewById(R.id.weather_panel).setVisibility(View.GONE);
					}
				}
			}).execute();
		}
	}
	
	
	/**
	 * Shared listener that reacts only to the login button and ignores any other view it is
	 * attached to.
	 */
	class ClickEvent implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (loginBtn == v) {
				login();
			}
		}

	}
	
	
	//binds longRunning service
	private ServiceConnection messageConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast directly, so the bound service must return an IMessageService
			// binder. Once connected, the parent installs its default callback.
			messageService = (IMessageService) service;
			((MainTabActivity)getParent()).setDefaultCallback();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so onPause and loadUser skip the service until it reconnects.
			messageService = null;
		}
	};
	
	private void bindMessageService(){
		// Bound through the application context; onDestroy must unbind with that same context, or
		// the platform rejects the unbind.
		getApplicationContext().bindService(new Intent(MainActivity.this, MessageService.class), messageConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(messageConnection);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if(messageService != null){
			// Removes the service callback while paused; on resume, loadUser reinstalls the
			// parent's default callback, but only when the user is logged in and the service is
			// connected.
			messageService.removeCallBack();
		}
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back key moves the task to the background instead of finishing
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only the first back press (repeat count 0) sends the task to the background, so the
			// activity is not finished.
			moveTaskToBack(false);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Logged in, the photo replaces the login button and gets its listeners; logged out, the login
	 * button and no photo or badge show. The photo is fetched only for a non-empty URL, and the
	 * badge is hidden when the unread count is 0.
	 */
	public void loadUser(){

		// Fetched before the login check; it is only dereferenced in the logged-in branch.
		user = UserHelper.getCurrentUser();

		if(UserHelper.isLogin()){
			((TextView)findViewById(R.id.account_name)).setText(user.getUsername());
			loginBtn.setVisibility(View.GONE);
			photo.setVisibility(View.VISIBLE);
			
			if(user.getPhoto_url() != null && !"".equals(user.getPhoto_url())){
				WebImageViewHelper.setUrlDrawable(photo, PhotoHelper.getPhotoURL_S(user.getPhoto_url()));
			}
			
			int unReadMsg = MessageHelper.getInstance().getUnReadCount();
			// A count of 0 hides the badge; any other value shows it with that number.
			if(unReadMsg != 0){
				getParent().findViewById(R.id.new_msg_count_view).setVisibility(View.VISIBLE);
				msgCount.setText(String.valueOf(unReadMsg));
			}else{
				getParent().findViewById(R.id.new_msg_count_view).setVisibility(View.GONE);
			}
			
			if(messageService != null){
				((MainTabActivity)getParent()).setDefaultCallback();
			}
			
			// These listeners are set on each logged-in load, so a later load replaces them.
			findViewById(R.id.account_name).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					redirect(UserActivity.class, null);
				}
			});
			
			photo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Lets the user take or pick a photo; onActivityResult hands it to the crop screen.
					PhotoHelper.takePictureThenCropIt(MainActivity.this, PhotoHelper.TAKE_PICTURE_OPEN_PICTURE);
				}
			});
		}else{
			((TextView)findViewById(R.id.account_name)).setText(getString(R.string.account_anonymous));
			loginBtn.setVisibility(View.VISIBLE);
			photo.setVisibility(View.GONE);
			getParent().findViewById(R.id.new_msg_count_view).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows at most one indicator: status 0 shows the waiting tick and line, and 1 shows the
	 * riding ones. The two checks below hide whichever pair does not match, so any other value
	 * hides both.
	 */
	public void loadStatus(){
		
		AutoLog.d("##### get current Status");
		
		status=UserHelper.getCurrentStatus();
		
		if(status.getCurrent_status() == 0){
			 findViewById(R.id.on_wait_tick).setVisibility(View.VISIBLE);
			 
			 findViewById(R.id.on_wait_mystat).setVisibility(View.VISIBLE);
			 ((TextView)findViewById(R.id.on_wait_mystat)).setText("正在等待 " + status.getCurrent_busline());
		}else if(status.getCurrent_status() == 1){
			findViewById(R.id.on_bus_tick).setVisibility(View.VISIBLE);
			 
			findViewById(R.id.on_bus_mystat).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.on_bus_mystat)).setText("正在乘坐 " + status.getCurrent_busline());
		}
		
		if(status.getCurrent_status() != 0){
			findViewById(R.id.on_wait_tick).setVisibility(View.GONE);
			 
			 findViewById(R.id.on_wait_mystat).setVisibility(View.GONE);
		}
		
		if(status.getCurrent_status() != 1){
			findViewById(R.id.on_bus_tick).setVisibility(View.GONE);
			 
			findViewById(R.id.on_bus_mystat).setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			// Exit asks for confirmation. It then finishes the activity, stops the message service
			// and ends the process, so nothing after System.exit runs.
			case R.id.menu_exit:
				AlertDialog exitDialog = new AlertDialog.Builder(this)
					.setTitle("退出")
					.setMessage("您确认退出吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
							Intent i = new Intent();
							i.setClass(MainActivity.this, MessageService.class);
							MainActivity.this.stopService(i);
							System.exit(0);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).create();
					exitDialog.show();
					break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 登录成功后重新加载用户信息
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				DialogHelper.dismissTopAlertDialog();
				loadUser();
			}
		} else if(requestCode == 2){
			if(resultCode == RESULT_OK){
				loadUser();
			}
		}else {
			// Any other code is treated as a photo pick or capture result. The chosen image's URI
			// goes to the crop screen, tagged with the source request code, and comes back as code
			// 2.
			PhotoHelper.afterGettingPhotoThenCrop(requestCode, resultCode, data, new PhotoHelper.GetPhotoCallback(){

				@Override
				public void onTakePhotoSuccess(int resultCode, Bitmap bm,
						String filename) {
				}

				@Override
				public void onTakePhotoSuccess(int requestCode, Intent _data) {
					Intent intent = new Intent(MainActivity.this, CropImageActivity.class);
					intent.setData(_data.getData());
					intent.putExtra("photo_source", requestCode);
					startActivityForResult(intent,2);
				}
				
			});
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
