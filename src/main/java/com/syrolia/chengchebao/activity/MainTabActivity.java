package com.syrolia.chengchebao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.dialog.CityDialog;
import com.syrolia.chengchebao.helper.DialogHelper;
import com.syrolia.chengchebao.helper.MessageHelper;
import com.syrolia.chengchebao.helper.PhotoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Message;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.model.Weather;
import com.syrolia.chengchebao.service.IMessageService;
import com.syrolia.chengchebao.service.ISensorService;
import com.syrolia.chengchebao.service.MessageService;
import com.syrolia.chengchebao.task.GetCity;
import com.syrolia.chengchebao.task.GetWeather;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseActivityGroup;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.helper.WebImageViewHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.views.MarqueeTextView;
import com.mobclick.android.UmengUpdateListener;

public class MainTabActivity extends BaseActivityGroup
{

	FrameLayout container;

	TextView accountName;
	private ImageView photo;
	private Button loginBtn;
	private TextView currentCityName;
	private TextView msgCount;

	TextView mainTab;
	TextView commentTab;
	TextView guideTab;
	TextView moreTab;

	View mainV;
	View commentV;
	View guideV;
	View moreV;

	private Location location;
	private CityDialog dialog;
	private User user;
	private Status status;
	private ISensorService sensorService;
	private IMessageService messageService;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		AutoLog.i("WaitingActivity:onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.main_tab);

		// init business part
		bindServices();

		// init ui view part
		msgCount = (TextView) this.findViewById(R.id.new_msg_count);

		this.accountName = (TextView) this.findViewById(R.id.account_name);

		container = (FrameLayout) findViewById(R.id.MainView);

		mainTab = (TextView) findViewById(R.id.tab_main);
		commentTab = (TextView) findViewById(R.id.tab_comment);
		guideTab = (TextView) findViewById(R.id.tab_guide);
		moreTab = (TextView) findViewById(R.id.tab_more);

		mainTab.setOnClickListener(new ClickEvent());
		commentTab.setOnClickListener(new ClickEvent());
		guideTab.setOnClickListener(new ClickEvent());
		moreTab.setOnClickListener(new ClickEvent());

		mainV = findViewById(R.id.main_view);

		// 启动App的时候请检查更新
		UmengHelper.setUpdateOnlyWifi(true);
		UmengHelper.update(this);
		UmengHelper.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus)
			{
			}
		});

		location = LocationHelper.getInstance().getMostRecentLocation();

		loginBtn = (Button) findViewById(R.id.loginButton);
		loginBtn.setOnClickListener(new ClickEvent());
		photo = (ImageView) this.findViewById(R.id.account_photo);

		currentCityName = (TextView) this.findViewById(R.id.current_city);
		currentCityName.setText("" + UserHelper.getCurrentCityName());
		currentCityName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		currentCityName.setSingleLine(true);
		// -1 repeats the marquee without limit. Marquee scrolling also needs the single-line
		// setting above.
		currentCityName.setMarqueeRepeatLimit(-1);

		findViewById(R.id.sign_waiting).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// status is loaded in onResume, before any click can arrive. Status 0 is
						// waiting and 1 is riding. Tapping the state already active opens
						// WaitingActivity; otherwise SignActivity starts with the matching
						// sign_type.
						if(status.getCurrent_status() == 0)
						{
							redirect(WaitingActivity.class,null);
						}
						else
						{
							Bundle bundle = new Bundle();
							bundle.putInt("sign_type", 0);
							redirect(SignActivity.class,bundle);
						}
					}
				});

		findViewById(R.id.sign_driving).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						if(status.getCurrent_status() == 1)
						{
							redirect(WaitingActivity.class,null);
						}
						else
						{
							Bundle bundle = new Bundle();
							bundle.putInt("sign_type", 1);
							redirect(SignActivity.class,bundle);
						}
					}
				});

		findViewById(R.id.search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						redirect(SearchActivity.class,null);
					}
				});

		currentCityName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				dialog = new CityDialog(MainTabActivity.this,
						new CityDialog.OnCityChange() {

							@Override
							public void onCityChangeSubmit(City city)
							{
								currentCityName.setText(""
										+ UserHelper.getCurrentCityName());
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});

		((TextView) findViewById(R.id.current_weather))
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						redirect(WeatherActivity.class, null);
					}
				});

		GetCity getCity =  new GetCity(this, location, new GetCity.OnGetCity() {

					@Override
					public void onGetCityFinish(final City city)
					{
						// A city id of -1 means no city chosen. The switch is offered only when a
						// city is already set and the located city differs from it.
						if(UserHelper.getCityId() != -1
								&& city != null && city.getCity_id() != UserHelper.getCityId() && city.getCity_id() != -1)
						{
							AlertDialog switchCityDialog = new AlertDialog.Builder(
									MainTabActivity.this)
									.setTitle("提示")
									.setMessage(
											"乘车宝发现您现在所在的城市为["
													+ city.getName()
													+ "]与您设定的城市不符\n是否替换现有城市？")
									.setPositiveButton("好的",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													UserHelper
															.putCurrentCityName(city
																	.getName());
													UserHelper
															.putCurrentCityId(
																	city.getCity_id());
													UserHelper.putTelCode(city
															.getTel_code());
													currentCityName
															.setText(""
																	+ UserHelper
																			.getCurrentCityName());
												}
											})
									.setNegativeButton("不用了",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													// doNothing
												}
											}).create();// 创建
							// 显示对话框
							switchCityDialog.show();
						}
						// Weather is fetched for the located city whenever it is valid, whatever
						// the user answers to the prompt.
						if(city != null && city.getCity_id() != -1)
						{
							fillWeather(city.getName());
						}
					}
				});
		getCity.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press is handled; key repeats fall through. On the main tab the task
		// goes to the background instead of finishing, so the child tabs and bound services stay
		// alive. The guide tab steps back inside its own history, and any other tab returns to the
		// main tab.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if(findViewById(R.id.main_highlight).getVisibility() == View.VISIBLE)
			{
				moveTaskToBack(false);
				return true;
			}
			else if(findViewById(R.id.guide_highlight).getVisibility() == View.VISIBLE)
			{
				GuideActivity guide = (GuideActivity) getLocalActivityManager()
						.getActivity("tab_guide");
				guide.goBack();
				return false;
			}
			else
			{
				main();
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	class ClickEvent implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			if(loginBtn == v)
			{
				login();
			}
			else if(mainTab == v && findViewById(R.id.main_highlight).getVisibility() == View.INVISIBLE)
			{
				main();
			}
			else if(commentTab == v && findViewById(R.id.comment_highlight).getVisibility() == View.INVISIBLE)
			{
				comment();
			}
			else if(guideTab == v && findViewById(R.id.guide_highlight).getVisibility() == View.INVISIBLE)
			{
				if(mainV != null)
				{
					container.removeView(mainV);
				}
				if(commentV != null)
				{
					container.removeView(commentV);
					commentV = null;
				}
				if(moreV != null)
				{
					container.removeView(moreV);
					moreV = null;
				}
				findViewById(R.id.more_highlight)
						.setVisibility(View.INVISIBLE);
				findViewById(R.id.guide_highlight).setVisibility(View.VISIBLE);
				findViewById(R.id.comment_highlight).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.main_highlight).setVisibility(
						View.INVISIBLE);
				if(guideV == null)
				{
					// The guide child activity can outlive its view field (guideV is nulled when
					// leaving the tab). Its existing window is reused and reset to its first
					// child, unlike the more and comment tabs, which are reused as they were.
					if(getLocalActivityManager().getActivity("tab_guide") != null)
					{
						guideV = getLocalActivityManager()
								.getActivity("tab_guide").getWindow()
								.getDecorView();
						container.addView(guideV);
						((GuideActivity) getLocalActivityManager()
								.getActivity("tab_guide")).initChildAt0();
					}
					else
					{
						guideV = getLocalActivityManager()
								.startActivity(
										"tab_guide",
										new Intent(MainTabActivity.this,
												GuideActivity.class)
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
								.getDecorView();
						container.addView(guideV);
					}
				}
				else
				{
					guideV.setVisibility(View.VISIBLE);
				}
			}
			else if(moreTab == v && findViewById(R.id.more_highlight).getVisibility() == View.INVISIBLE)
			{
				if(mainV != null)
				{
					container.removeView(mainV);
				}
				if(guideV != null)
				{
					container.removeView(guideV);
					guideV = null;
				}
				if(commentV != null)
				{
					container.removeView(commentV);
					commentV = null;
				}
				findViewById(R.id.comment_highlight).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.guide_highlight).setVisibility(View.INVISIBLE);
				findViewById(R.id.more_highlight).setVisibility(View.VISIBLE);
				findViewById(R.id.main_highlight).setVisibility(
						View.INVISIBLE);
				if(moreV == null)
				{
					if(getLocalActivityManager().getActivity("tab_more") != null)
					{
						moreV = getLocalActivityManager()
								.getActivity("tab_more").getWindow()
								.getDecorView();
					}
					else
					{
						moreV = getLocalActivityManager()
								.startActivity(
										"tab_more",
										new Intent(MainTabActivity.this,
												MoreActivity.class)
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
								.getDecorView();
					}
					container.addView(moreV);
				}
				else
				{
					moreV.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void main()
	{
		if(commentV != null)
		{
			container.removeView(commentV);
			commentV = null;
		}
		if(guideV != null)
		{
			container.removeView(guideV);
			guideV = null;
		}
		if(moreV != null)
		{
			container.removeView(moreV);
			moreV = null;
		}
		findViewById(R.id.more_highlight).setVisibility(View.INVISIBLE);
		findViewById(R.id.guide_highlight).setVisibility(View.INVISIBLE);
		findViewById(R.id.comment_highlight).setVisibility(
				View.INVISIBLE);
		findViewById(R.id.main_highlight).setVisibility(View.VISIBLE);
		// mainV must be detached before this call, since a view cannot be added twice. Every tab
		// switch removes it before showing another tab.
		container.addView(mainV);
		setDefaultCallback();
	}

	/**
	 * 切换到消息页时，将未读消息数置为0
	 */
	public void comment()
	{
		if(UserHelper.isLogin())
		{
			// Opening the messages tab clears the badge and resets the counter text to "0", which
			// later increments start from.
			findViewById(R.id.new_msg_count_view).setVisibility(View.GONE);
			msgCount.setText("0");
			if(mainV != null)// avoid null-pointer exception
			{
				container.removeView(mainV);
			}
			if(guideV != null)
			{
				container.removeView(guideV);
				guideV = null;
			}
			if(moreV != null)
			{
				container.removeView(moreV);
				moreV = null;
			}
			findViewById(R.id.comment_highlight)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.guide_highlight).setVisibility(View.INVISIBLE);
			findViewById(R.id.more_highlight).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_highlight).setVisibility(View.INVISIBLE);

			if(commentV == null)
			{
				if(getLocalActivityManager().getActivity("tab_comment") != null)
				{
					commentV = getLocalActivityManager()
							.getActivity("tab_comment").getWindow()
							.getDecorView();
				}
				else
				{
					commentV = getLocalActivityManager()
							.startActivity(
									"tab_comment",
									new Intent(MainTabActivity.this,
											MessageListActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView();
				}
				container.addView(commentV);
			}
			else
			{
				commentV.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			ToastHelper.showError("登录后才能使用信息功能");
		}
	}

	private void login()
	{
		UserHelper.getInstance().LoginDialog(this,
				new UserHelper.LoginTaskCallback() {

					@Override
					public void onClickRegist()
					{
						// Request code 1 ties registration to onActivityResult, which closes the
						// login dialog and reloads the user on success.
						MainTabActivity.this.redirectForResult(
								RegisterActivity.class, null,
								1);
					}

					@Override
					public void beforeTaskExecute()
					{
						DialogHelper.showWaitDialog(MainTabActivity.this,
								getString(R.string.login_login_message));
					}

					@Override
					public void inPostExecuteCore(Integer ret, String result)
					{
						// 0 is success and reloads the header, 1 shows the server's message, and
						// any other code is reported as a network failure. The wait dialog is
						// dismissed in every case.
						if(ret == 0)
						{
							ToastHelper.showMessage("登录成功");
							loadUser();
						}
						else if(ret == 1)
						{
							ToastHelper.showMessage(result);
						}
						else
						{
							ToastHelper
									.showMessage(getString(R.string.err_network_disconnected));
						}
						DialogHelper.dismissTopAlertDialog();
					}
				});
	}

	private void bindServices()
	{
		// Starting the service before binding keeps it running after both bindings are released in
		// onDestroy. Bindings go through the application context, so they must be released through
		// the same context, as onDestroy does.
		startService(new Intent(this, MessageService.class));
		getApplicationContext().bindService(
				new Intent(
						"com.syrolia.chengchebao.service.MessageService"),
				messageConnection, BIND_AUTO_CREATE);
		getApplicationContext().bindService(
				new Intent(
						"com.syrolia.chengchebao.service.SensorService"),
				sensorConnection, BIND_AUTO_CREATE);
	}

	private ServiceConnection sensorConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			sensorService = (ISensorService) binder;
		}

		public void onServiceDisconnected(ComponentName className)
		{
			sensorService = null;
		}
	};

	@Override
	protected void onDestroy()
	{
		this.getApplicationContext().unbindService(sensorConnection);
		this.getApplicationContext().unbindService(messageConnection);
		super.onDestroy();
	}

	private ServiceConnection messageConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			messageService = (IMessageService) binder;
			// The binding may complete after onResume has already run loadUser(), which only sets
			// the callback when messageService is non-null. Setting it here covers that order.
			setDefaultCallback();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			messageService = null;
		}
	};

	@Override
	protected void onResume()
	{
		// mainV is detached on tab switches but never nulled. If no tab view is attached, it is
		// put back so the container is never left empty.
		if(container.getChildCount() == 0)
		{
			container.addView(mainV);
		}
		location = LocationHelper.getInstance().getMostRecentLocation();
		loadCity();
		loadUser();
		loadStatus();
		super.onResume();
	}

	private void loadCity()
	{
		// With no city chosen, the picker opens on every resume until one is saved.
		if(UserHelper.getCityId() == -1)
		{
			dialog = new CityDialog(this, new CityDialog.OnCityChange() {

				@Override
				public void onCityChangeSubmit(City city)
				{
					currentCityName.setText("" + UserHelper
							.getCurrentCityName());
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	private void fillWeather(final String cityName)
	{
		Weather weather = LocalMemory.getInstance().getWeather();
		if(weather != null && weather.getCondition() != null)
		{
			// When forecasts exist, the first one is treated as today and gives the low~high
			// range, e.g. 12~20℃. Otherwise the single current temperature is shown.
			if(weather.getForecasts().size() > 0)
			{
				((ImageView) findViewById(R.id.current_weather_icon))
						.setImageResource(Weather.typeToSmallResId(weather
								.getForecasts().get(0).getType()));
				((MarqueeTextView) findViewById(R.id.current_weather))
						.setText("今日 "
								+ cityName
								+ " 天气： "
								+ weather.getForecasts().get(0).getCondition()
								+ " "
								+ weather.getForecasts().get(0).getTempLow()
								+ "~"
								+ weather.getForecasts().get(0).getTempHigh()
								+ "℃    "
								+ weather.getHumidity()
								+ "   "
								+ weather.getWind());
			}
			else
			{
				((ImageView) findViewById(R.id.current_weather_icon))
						.setImageResource(Weather.typeToSmallResId(weather
								.getType()));
				((MarqueeTextView) findViewById(R.id.current_weather))
						.setText("今日 " + cityName + " 天气： "
								+ weather.getCondition() + " "
								+ weather.getTemp() + "℃    "
								+ weather.getHumidity() + "   "
								+ weather.getWind());
			}
		}
		else
		{
			// The panel stays hidden until a fetch returns weather with a condition, and stays
			// hidden if that fetch still has none.
			findViewById(R.id.weather_panel).setVisibility(View.GONE);
			GetWeather getWeather = new GetWeather(location,
					new GetWeather.OnGetWeather() {

						@Override
						public void onGetWeatherFinish()
						{
							Weather weather = LocalMemory.getInstance()
									.getWeather();
							if(weather != null && weather.getCondition() != null)
							{
								findViewById(R.id.weather_panel)
										.setVisibility(View.VISIBLE);
								((ImageView) findViewById(R.id.current_weather_icon))
										.setImageResource(Weather.typeToSmallResId(weather
												.getType()));
								if(weather.getForecasts().size() > 0)
								{
									((TextView) findViewById(R.id.current_weather))
											.setText("今日 "
													+ cityName
													+ " 天气： "
													+ weather.getCondition()
													+ " "
													+ weather.getForecasts()
															.get(0)
															.getTempLow()
													+ "~"
													+ weather.getForecasts()
															.get(0)
															.getTempHigh()
													+ "℃    "
													+ weather.getHumidity()
													+ "   " + weather.getWind());
								}
								else
								{
									((TextView) findViewById(R.id.current_weather))
											.setText("今日 "
													+ cityName
													+ " 天气： "
													+ weather.getCondition()
													+ " "
													+ weather.getTemp() + "℃    "
													+ weather.getHumidity()
													+ "   " + weather.getWind());
								}
							}
							else
							{
								findViewById(R.id.weather_panel)
										.setVisibility(View.GONE);
							}
						}
					});
			getWeather.execute();
		}
	}

	public void loadUser()
	{
		user = UserHelper.getCurrentUser();
		if(UserHelper.isLogin())
		{
			this.accountName.setText(user.getUsername());
			this.loginBtn.setVisibility(View.GONE);
			this.photo.setVisibility(View.VISIBLE);
			// A null or empty photo URL leaves the image view unchanged.
			if(user.getPhoto_url() != null && !"".equals(user.getPhoto_url()))
			{
				WebImageViewHelper.setUrlDrawable(photo,
						PhotoHelper.getPhotoURL_S(user.getPhoto_url()));
			}
			// The badge is shown only for a non-zero unread count.
			int unReadMsg = MessageHelper.getInstance().getUnReadCount();
			if(unReadMsg != 0)
			{
				findViewById(R.id.new_msg_count_view).setVisibility(
						View.VISIBLE);
				msgCount.setText(String.valueOf(unReadMsg));
			}
			else
			{
				findViewById(R.id.new_msg_count_view).setVisibility(View.GONE);
			}
			if(messageService != null)
			{
				this.setDefaultCallback();
			}

			this.accountName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					redirect(UserActivity.class, null);
				}
			});
			this.photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// Lets the user take or pick a photo; onActivityResult hands it to the crop screen,
					// which returns with request code 2 and reloads the user photo on success.
					PhotoHelper.takePictureThenCropIt(MainTabActivity.this,
							PhotoHelper.TAKE_PICTURE_OPEN_PICTURE);
				}
			});
		}
		else
		{
			this.accountName.setText(getString(R.string.account_anonymous));
			this.loginBtn.setVisibility(View.VISIBLE);
			this.photo.setVisibility(View.GONE);
			findViewById(R.id.new_msg_count_view).setVisibility(View.GONE);
		}
	}

	public void loadStatus()
	{
		AutoLog.d("##### get current Status");
		status = UserHelper.getCurrentStatus();
		if(status.getCurrent_status() == 0)
		{
			mainV.findViewById(R.id.on_wait_tick).setVisibility(
					View.VISIBLE);
			mainV.findViewById(R.id.on_wait_mystat).setVisibility(
					View.VISIBLE);
			((TextView) mainV.findViewById(R.id.on_wait_mystat))
					.setText("正在等待 " + status.getCurrent_busline());
		}
		else if(status.getCurrent_status() == 1)
		{
			mainV.findViewById(R.id.on_bus_mystat).setVisibility(
					View.VISIBLE);
			mainV.findViewById(R.id.on_bus_tick).setVisibility(View.VISIBLE);
			((TextView) mainV.findViewById(R.id.on_bus_mystat))
					.setText("正在乘坐 " + status.getCurrent_busline());
		}

		// Each state hides the other state's widgets. Any value other than 0 or 1 hides both sets.
		if(status.getCurrent_status() != 0)
		{
			mainV.findViewById(R.id.on_wait_tick).setVisibility(View.GONE);
			mainV.findViewById(R.id.on_wait_mystat).setVisibility(
					View.GONE);
		}
		if(status.getCurrent_status() != 1)
		{
			mainV.findViewById(R.id.on_bus_tick).setVisibility(View.GONE);
			mainV.findViewById(R.id.on_bus_mystat).setVisibility(
					View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.menu_exit:
			AlertDialog exitDialog = new AlertDialog.Builder(
					MainTabActivity.this)
					.setTitle("退出")
					.setMessage("您确认退出吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which)
								{
									// The service was started with startService, so unbinding
									// alone would not stop it. It is stopped explicitly before the
									// process exits.
									MainTabActivity.this.finish();
									Intent intent = new Intent();
									intent.setClass(MainTabActivity.this,
											MessageService.class);
									MainTabActivity.this.stopService(intent);
									System.exit(0);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which)
								{
									// doNothing
								}
							}).create();// 创建
			// 显示对话框
			exitDialog.show();

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 1)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				DialogHelper.dismissTopAlertDialog(); // 隐藏登录窗口
				loadUser();
			}
		}
		else if(requestCode == 2)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				loadUser();
			}
		}
		else
		{
			// Every other request code is treated as a camera or gallery result. On success it is
			// handed to the crop screen.
			PhotoHelper.afterGettingPhotoThenCrop(requestCode, resultCode, data,
					new PhotoHelper.GetPhotoCallback() {

						@Override
						public void onTakePhotoSuccess(int resultCode,
								Bitmap bm, String filename)
						{
						}

						@Override
						public void onTakePhotoSuccess(int requestCode,
								Intent data)
						{
							Intent intent = new Intent(MainTabActivity.this,
									CropImageActivity.class);
							if(data != null)
							{
								intent.setData(data.getData()); // Data contains
								// a URI for
								// the
								// full-size
								// image
							}
							intent.putExtra("photo_source",
									requestCode);
							// The crop result comes back as request code 2, which reloads the
							// header photo.
							startActivityForResult(intent, 2);
						}
					});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop()
	{
		// Tab view fields are nulled when their tab is left, so only the child activity of the
		// visible tab survives a stop. The others are rebuilt on their next selection.
		if(moreV == null)
		{
			clearChildActivity("tab_more");
		}
		if(guideV == null)
		{
			clearChildActivity("tab_guide");
		}
		if(commentV == null)
		{
			clearChildActivity("tab_comment");
		}
		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	public void setDefaultCallback()
	{
		if(messageService != null)
		{
			// This replaces any earlier callback. It is called from main(), loadUser() and the
			// service connection, so the badge counts from whichever screen set it last.
			messageService.setCallBack(new MessageService.NewMessageCallback() {

				@Override
				public void afterGetNewMsg(Message msg)
				{
					// The service's default handling runs first, so replacing the callback adds
					// the badge update without losing that handling.
					messageService.callDefaultCallback(msg);
					findViewById(R.id.new_msg_count_view).setVisibility(
							View.VISIBLE);
					// The unread counter lives only in this view's text, so everything written to
					// msgCount must stay a plain integer string ("0" from comment(), the count
					// from loadUser()); for example "3" becomes "4" here.
					msgCount.setText(String.valueOf(Integer.parseInt(msgCount
							.getText().toString()) + 1));
				}
			});
		}
	}

}
