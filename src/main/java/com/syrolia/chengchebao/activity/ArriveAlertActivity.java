/*
 * Lets the user pick a destination stop on the current line and start or stop an arrival alert run
 * by the bound sensor service. onCreate fills in the line name and direction from the saved travel
 * status and starts binding. Once the service connects, the start and stop buttons follow its
 * alert state, a distance listener is registered and the line's stations are loaded. The shared
 * stations list is filled by getStations and read by the connect handler, selectDest and the start
 * button. With a destination already saved and the device inside the alert radius, the alert
 * dialog activity is opened.
 */
package com.syrolia.chengchebao.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.dialog.StationDialog;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.service.ISensorService;
import com.syrolia.chengchebao.service.SensorService;
import com.syrolia.chengchebao.task.GetStations;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ArriveAlertActivity extends BaseActivity {

	/**
	 * Filled in place by getStations (cleared, then refilled) and never reassigned, so
	 * selectDest's dialog and startAlert both receive this same list object.
	 */
	private ArrayList<Station> stations = new ArrayList<Station>();

	/**
	 * Null until onServiceConnected runs and null again after a disconnect; onResume and the
	 * station picker check it before use.
	 */
	private ISensorService iss;

	/**
	 * Saved travel status, read once in onCreate; the start button writes a newly chosen
	 * destination back into it and persists it.
	 */
	private Status status;

	private AutoCompleteTextView dest;

	private TextView distance;

	private TextView opengps;

	private TextView opennetwork;

	private TextView subway;

	/**
	 * Binding is asynchronous, so all work that needs the service, the stations or the destination
	 * distance happens here rather than in onCreate.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iss = (ISensorService) service;
			// Shows stop while an alert is running and start otherwise; onCreate left start
			// disabled, so the else branch enables it again.
			if (iss.isAlert()) {
				findViewById(R.id.app_arrive_alert_start).setVisibility(
						View.GONE);
				findViewById(R.id.app_arrive_alert_stop).setVisibility(
						View.VISIBLE);

			} else {
				findViewById(R.id.app_arrive_alert_start).setVisibility(
						View.VISIBLE);
				findViewById(R.id.app_arrive_alert_start).setEnabled(true);
				findViewById(R.id.app_arrive_alert_stop).setVisibility(
						View.GONE);
			}
			// Live distance updates from the service replace the placeholder text with the
			// distance followed by the metre suffix.
			iss.setAlertListener(new SensorService.AlertListener(){

				@Override
				public void onDestPassed(Station preStation, int preDistance) {
				}

				@Override
				public void onDestAlert(Station destStation, int destDistance) {
				}

				@Override
				public void onDestDistanceChange(Station destStation, int destDistance,
						String provider) {
					distance.setText(destDistance + "米");
				}
				
			});
			// Loads the line's stations; the listener below reads the shared list once the task
			// has finished.
			getStations(new BaseAsyncTask.BaseAsyncTaskListener() {

				@Override
				public void doOnPostExecuteCore() {
					// With no stations no alert can be set, so the distance, start and destination
					// controls are hidden and a message is shown instead.
					if (stations == null || stations.size() == 0) {
						ToastHelper.showMessage("无法获得当前线路信息，无法启用到站提醒。");
						distance.setVisibility(View.GONE);
						findViewById(R.id.app_arrive_alert_distance_label)
								.setVisibility(View.GONE);
						findViewById(R.id.app_arrive_alert_start)
								.setVisibility(View.GONE);
						findViewById(R.id.app_arrive_alert_dest_label)
						.setVisibility(View.GONE);
						findViewById(R.id.app_arrive_alert_dest_dropdown)
								.setVisibility(View.GONE);
					} else {
						// With no saved destination, start stays disabled until a stop is picked
						// through selectDest.
						if (status.getCurrent_dest() == null
								|| "".equals(status.getCurrent_dest())) {
							// 用户还没有设置目的站点
						} else {
							findViewById(R.id.app_arrive_alert_start)
									.setEnabled(true);
							Station station = Utils.getStationByName(stations,
									status.getCurrent_dest());
							if (station.getG_lat_e6() == 0)
								return; // the empty Station of an unmatched name: no distance to latitude 0
							Location location = LocationHelper.getInstance()
									.getMostRecentLocation();
							// Distance from the latest known fix to the stop, with both points
							// given as E6 integer coordinates.
							int dis = LocationHelper.distance(
									new GeoPoint(Utils.toE6(location
											.getLatitude()), Utils.toE6(location
											.getLongitude())),
									new GeoPoint(station.getG_lat_e6(), station
											.getG_lon_e6()));
							distance.setText(dis + "米");
							// Alert radius is 500 by default, 200 when positions come from GPS,
							// and halved once the alert has been delayed; e.g. GPS plus a delay
							// gives 200 / 2 = 100, network plus a delay gives 250.
							int alertDis = 500;

							if (LocationHelper.getInstance().getCoordType() == LocationHelper.COORD_TYPE_GPS) {
								alertDis = 200;
							}

							if (iss.isDelayAlert()) {
								alertDis = alertDis / 2;
							}

							// Opens the dialog only when an alert is running and the user is
							// already inside the radius, e.g. 180 against a GPS radius of 200; the
							// service is then told that an alert has been shown.
							if (dis < alertDis && iss.isAlert()) {
								Intent intent = new Intent(
										ArriveAlertActivity.this,
										ArriveAlertDialogActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								if (iss != null) {
									iss.setHasAlert(true);
								}
							}
						}
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later button presses and the onResume checks see null until the service connects
			// again.
			iss = null;
		}
	};

	/**
	 * Builds the static part of the screen from the saved status and starts binding; anything that
	 * needs the service is set later in onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_arrive_alert);
		// 绑定传感器服务
		bindSensorService();
		((Button) findViewById(R.id.NavigationLeftButton))
				.setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		dest = (AutoCompleteTextView) findViewById(R.id.app_arrive_alert_dest);
		distance = (TextView) findViewById(R.id.app_arrive_alert_distance);
		opengps = (TextView) findViewById(R.id.app_arrive_alert_gps);
		opennetwork = (TextView) findViewById(R.id.app_arrive_alert_network);
		subway = (TextView) findViewById(R.id.app_arrive_alert_subway);
		// 获得当前行驶状态
		status = UserHelper.getCurrentStatus();
		// 获得线路名称
		((TextView) findViewById(R.id.app_arrive_alert_line_name))
				.setText(Utils.formatSimpleName(Utils.toSimpleLineName(status
						.getCurrent_busline_fullname())));
		// The direction label is filled only for full line names from which a direction can be
		// read.
		if (Utils.isFullLineName(status.getCurrent_busline_fullname())) {
			((TextView) findViewById(R.id.app_arrive_alert_line_direction))
					.setText(Utils.getDirectionFromFullLineName(status
							.getCurrent_busline_fullname()));
		}
		distance.setText("正在计算距离...");
		// 是地铁线路
		if (Utils.toSimpleLineName(status.getCurrent_busline_fullname())
				.contains("地铁")) {
			subway.setVisibility(View.VISIBLE);
		}
		// 初始化时界面上的开启按钮无效
		findViewById(R.id.app_arrive_alert_start).setEnabled(false);
	}

	/**
	 * Rewires the buttons and refreshes the location prompts and destination area every time the
	 * screen returns, e.g. after the user comes back from the location settings page.
	 */
	@Override
	protected void onResume() {
		findViewById(R.id.app_arrive_alert_start).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A destination typed or picked on this screen is saved into the status
						// before the alert starts, so the service and later screens see it.
						if (status.getCurrent_dest() == null
								|| "".equals(status.getCurrent_dest())) {
							// 用户还没有设置目的站点
							if ("".equals(dest.getText().toString())) {
								ToastHelper.showError("您还没有设置目的站点");
								return;
							} else {
								status.setCurrent_dest(dest.getText()
										.toString());
								UserHelper.saveCurrentStatus(status);
							}

						}
						// Hands the stations loaded so far and the destination name to the
						// service, logs the event and closes this screen.
						iss.startAlert(stations, status.getCurrent_dest());
						UmengHelper.onEvent(ArriveAlertActivity.this,
								"event_arrive_alert");
						finish();
					}

				});

		findViewById(R.id.app_arrive_alert_stop).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						iss.stopAlert();
						finish();
					}

				});
		// 检查GPS是否开启
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Neither provider on: the distance is hidden and the prompt to enable location is shown.
		// Network only: the GPS prompt is shown along with the distance. GPS on, with or without
		// network: both prompts are hidden.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			distance.setVisibility(View.GONE);
			findViewById(R.id.app_arrive_alert_distance_label).setVisibility(
					View.GONE);
			opennetwork.setVisibility(View.VISIBLE);
		} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			opennetwork.setVisibility(View.GONE);
			opengps.setVisibility(View.VISIBLE);
			distance.setVisibility(View.VISIBLE);
			findViewById(R.id.app_arrive_alert_distance_label).setVisibility(
					View.VISIBLE);
		} else {
			opennetwork.setVisibility(View.GONE);
			opengps.setVisibility(View.GONE);
			distance.setVisibility(View.VISIBLE);
			findViewById(R.id.app_arrive_alert_distance_label).setVisibility(
					View.VISIBLE);
		}

		opengps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent); // 打开系统设置
			}

		});
		opennetwork.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent); // 打开系统设置
			}

		});

		// Without a saved destination the picker area is used and the distance hidden, and tapping
		// the field or the dropdown opens the station list; with one, its name is shown and the
		// picker area is hidden.
		if (status.getCurrent_dest() == null
				|| "".equals(status.getCurrent_dest())) {
			// 用户还没有设置目的站点
			findViewById(R.id.app_arrive_alert_dest_name).setVisibility(
					View.GONE);
			findViewById(R.id.app_arrive_alert_dest_label).setVisibility(
					View.GONE);
			distance.setVisibility(View.GONE);
			findViewById(R.id.app_arrive_alert_distance_label).setVisibility(
					View.GONE);
			findViewById(R.id.app_arrive_alert_dest_dropdown).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							selectDest();
						}

					});
			dest.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectDest();
				}

			});

		} else {
			((TextView) findViewById(R.id.app_arrive_alert_dest_name))
					.setText(status.getCurrent_dest());
			dest.setText(status.getCurrent_dest());
			findViewById(R.id.app_arrive_alert_set_dest).setVisibility(View.GONE);
		}
		// iss is set here only when the service connected earlier, e.g. on returning to this
		// screen; on first launch onServiceConnected does this work instead.
		if (iss != null) {
			if (iss.isAlert()) {
				findViewById(R.id.app_arrive_alert_start).setVisibility(
						View.GONE);
				findViewById(R.id.app_arrive_alert_stop).setVisibility(
						View.VISIBLE);
			} else {
				findViewById(R.id.app_arrive_alert_start).setVisibility(
						View.VISIBLE);
				findViewById(R.id.app_arrive_alert_stop).setVisibility(
						View.GONE);
			}

		}
		// Registers this screen's distance listener again, since the alert dialog activity also
		// calls setAlertListener while it is open.
		if (iss != null) {
			iss.setAlertListener(new SensorService.AlertListener() {

				@Override
				public void onDestPassed(Station preStation, int preDistance) {
				}

				@Override
				public void onDestAlert(Station destStation, int destDistance) {
				}

				@Override
				public void onDestDistanceChange(Station destStation, int destDistance,
						String provider) {
					distance.setText(destDistance + "米");
				}

			});
		}
		super.onResume();
	}

	/**
	 * Fetches the stations again behind a wait dialog, then offers them in a StationDialog. The
	 * picked name only goes into the text field and is saved when start is pressed; start is
	 * enabled only if the service is already connected.
	 */
	private void selectDest() {
		waitDialog(null, "请稍候..");
		getStations(new BaseAsyncTask.BaseAsyncTaskListener() {

			@Override
			public void doOnPostExecuteCore() {
				closeWaitDialog();
				if (stations == null || stations.size() == 0) {
					ToastHelper.showMessage("无法获得当前线路信息，无法启用到站提醒。");
				} else {
					StationDialog dialog = new StationDialog(ArriveAlertActivity.this, stations);
					dialog.setTitle("请选择站点");
					dialog.show();
					dialog.setOnListClickListener(new StationDialog.OnListItemClick(){

						@Override
						public void onListItemClick(StationDialog dialog, Station item) {
							dest.setText(item.getStation());
							findViewById(R.id.app_arrive_alert_start)
									.setEnabled(iss != null);
						}
						
					});
				}
			}
		});
	}

	/**
	 * Runs GetStations for the current full line name. On result 0, the stations of the detail
	 * whose full name matches replace the shared list, while a match with no stations leaves the
	 * list as it was. Any other result empties the list. The optional listener is attached before
	 * execute so callers can act on the list when the task ends.
	 */
	private void getStations(BaseAsyncTask.BaseAsyncTaskListener listener) {
		GetStations task = new GetStations(
				status.getCurrent_busline_fullname(),new GetStations.OnGetStations() {
					
					@Override
					public void onGetStationsFinish(int result, List<LineDetail> lds) {
						if (result == 0) {
							for (int i = 0; i < lds.size(); i++) {
								LineDetail ld = lds.get(i);
								if (ld.getFullname().equals(
										status.getCurrent_busline_fullname())) {
									List<Station> stationList = ld
											.getStations();
									if (stationList != null
											&& stationList.size() > 0) {
										stations.clear();
										stations.addAll(stationList);
									}
								}
							}
						} else {
							stations.clear();
						}
					}

				});
		if (listener != null) {
			task.setListener(listener);
		}
		task.execute();
	}

	/**
	 * Binds through the application context with an action intent, and BIND_AUTO_CREATE creates
	 * the service if needed; onDestroy unbinds through the same context, as the binding requires.
	 */
	private void bindSensorService() {
		getApplicationContext().bindService(
				new Intent("com.syrolia.chengchebao.service.SensorService"), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Clears the service's listener first so that no distance update reaches this screen's
		// views after it is gone, then unbinds.
		if (iss != null) {
			iss.setAlertListener(null);
		}
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

}
