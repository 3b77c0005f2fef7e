/*
 * Shows live mood and energy readings from a bound sensor service, with a scrolling vibration line
 * and a combined score, and lets the user share the result. onCreate binds the service and wires
 * the buttons. Once the service connects with mood recording already on, or once Start is pressed,
 * initMood swaps the buttons and registers a listener that pushes mood and energy into the bars,
 * the score and the fields. It also starts a one-second timer whose messages make the handler
 * redraw the line from the service's points. share snapshots the result area and posts it with
 * text built from the latest values, and onDestroy releases the timer, the listener and the
 * binding.
 */
package com.syrolia.chengchebao.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.DialogHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Sina;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.model.Tencent;
import com.syrolia.chengchebao.service.ISensorService;
import com.syrolia.chengchebao.service.SensorService;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.ChartBarView;
import com.syrolia.ui.views.ChartLineView;
import com.tencent.weibo.api.T_API;
import com.tencent.weibo.beans.OAuth;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import weibo4android.Weibo;

public class MoodActivity extends BaseActivity {

	/**
	 * All three start at 1.0, so the bars and the share text fall in the top band until the
	 * service reports a change.
	 */
	float moodValue = (float) 1.0;
	float hpValue = (float) 1.0;
	float scoreValue = (float) 1.0;
	private ChartBarView mood;
	private ChartBarView hp;
	private TextView total_score;
	private ChartLineView shock;
	private Timer timer;
	/**
	 * Null until the service connects and again after it disconnects; the Start and Cancel clicks
	 * rely on Start being disabled until then.
	 */
	private ISensorService iss;
	private Status status;
	// Redraws the shock line with the latest points, left-padded when there are too few to fill the view
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Allows roughly one point per 4 pixels: a 400-pixel-wide view shows 100 points. With
			// 30 recorded, Utils.initList(70) fills the front and the 30 follow. With 250
			// recorded, only indexes 150 to 250 are kept, so the newest point sits at the right
			// edge.
			int maxPointNumber = shock.getWidth() / 4;
			List<Float> points = iss.getTotalPoints();
			List<Float> disPoints = new ArrayList<Float>();
			if (points.size() < maxPointNumber) {
				disPoints = Utils.initList(maxPointNumber - points.size());
				disPoints.addAll(points);
			} else {
				disPoints = Utils.sublist(points, points.size() - maxPointNumber, points.size());
			}
			shock.setPoints(disPoints);
			shock.invalidate();
			super.handleMessage(msg);
		}
	};
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only because the bound service hands back a binder that implements
			// ISensorService in this process.
			iss = (ISensorService) service;
			findViewById(R.id.app_mood_monitor_start).setEnabled(true);
			// If the service is already recording mood, for example when this screen is reopened,
			// the live view resumes without pressing Start again.
			if (iss.isRecordMood()) {
				initMood();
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
		setContentView(R.layout.app_mood_monitor);

		bindSensorService();

		shock = (ChartLineView) findViewById(R.id.app_mood_monitor_monitor_shock_line);
		mood = (ChartBarView) findViewById(R.id.app_mood_monitor_mood_bar);
		hp = (ChartBarView) findViewById(R.id.app_mood_monitor_hp_bar);
		total_score = (TextView) findViewById(R.id.app_mood_monitor_status);
		status = UserHelper.getCurrentStatus();
		((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Start calls the service, so it waits for the connection.
		findViewById(R.id.app_mood_monitor_start).setEnabled(false);
		findViewById(R.id.app_mood_monitor_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service starts recording first, and the score shows 100.00, which matches
				// mood and energy both at 1.0, before the live view is set up.
				iss.startRecordMood();
				total_score.setText("100.00");
				initMood();
			}
		});
		findViewById(R.id.app_mood_monitor_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		findViewById(R.id.app_mood_monitor_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the recording and restores the initial button set before leaving.
				iss.stopRecordMood();
				findViewById(R.id.app_mood_monitor_start).setVisibility(View.VISIBLE);
				findViewById(R.id.app_mood_monitor_share).setVisibility(View.GONE);
				findViewById(R.id.app_mood_monitor_cancel).setVisibility(View.GONE);
				finish();
			}
		});
	}

	/**
	 * Each of the four mappings uses the same bands: below 0.3, below 0.6, below 0.8, and the
	 * rest. A value of exactly 0.6 lands in the third band and 1 in the last. The Title methods
	 * label the bars, and the String methods supply the share text.
	 */
	private String getMoodTitle(float moodv) {
		return (moodv < (float) 0.3) ? "十分低落" : (moodv < (float) 0.6) ? "有点低落" : (moodv < (float) 0.8) ? "比较愉悦" : "十分愉悦";
	}

	private String getHpTitle(float hpv) {
		return (hpv < (float) 0.3) ? "极度疲惫" : (hpv < (float) 0.6) ? "略显疲惫" : (hpv < (float) 0.8) ? "比较充沛" : "十分充沛";
	}

	private String getMoodString(float moodv) {
		return (moodv < (float) 0.3) ? "心情低落到极点，俺就只能以微博洗面了！" : (moodv < (float) 0.6) ? "晃晃悠悠快睡着，愁情烦事莫找我！" : (moodv < (float) 0.8) ? "即使工作让头疼，依旧保持好心情！" : "俺的心情特别棒，感觉就像高富帅！";
	}

	private String getHpString(float hpv) {
		return (hpv < (float) 0.3) ? "感觉在坐过山车，飞天入地就是我！" : (hpv < (float) 0.6) ? "摇来摇去，头晕脑胀。" : (hpv < (float) 0.8) ? "晃来晃去，略显疲倦" : "稳如泰山，看来开车的师傅是个高手！";
	}

	private void initMood() {

		// While recording, only Share and Cancel are offered.
		findViewById(R.id.app_mood_monitor_start).setVisibility(View.GONE);
		findViewById(R.id.app_mood_monitor_share).setVisibility(View.VISIBLE);
		findViewById(R.id.app_mood_monitor_cancel).setVisibility(View.VISIBLE);

		mood.setTextString(getMoodTitle(1));
		hp.setTextString(getHpTitle(1));
		// Only mood changes matter here, and sensor readings are ignored. The values are stored in
		// the fields so that share uses the latest ones.
		iss.setSensorListener(new SensorService.SensorListener() {
			@Override
			public void onSensorChange(float sensorValue, double distance, double speed, int second) {
			}

			@Override
			public void onMoodChange(float moodValue, float hpValue) {

				MoodActivity.this.moodValue = moodValue;
				MoodActivity.this.hpValue = hpValue;
				mood.percent(moodValue);
				mood.setTextString(getMoodTitle(moodValue));
				mood.invalidate();
				hp.percent(hpValue);
				hp.setTextString(getHpTitle(hpValue));
				hp.invalidate();
				// The score is the mean of the two values as a percentage: mood 0.8 and energy 0.6
				// give (0.8 + 0.6) / 2 * 100 = 70, shown as "70.00".
				scoreValue = (moodValue + hpValue) / (float) 2.0 * (float) 100.0;
				total_score.setText(Utils.formatDecimal(scoreValue, "#0.00"));
			}
		});
		if(iss != null){
			// Shows the service's current score at once instead of waiting for the first change.
			scoreValue = (iss.getHp() + iss.getMood()) / (float) 2.0 * (float) 100.0;
			total_score.setText(Utils.formatDecimal(scoreValue, "#0.00"));
		}
		timer = new Timer();
		// The first tick comes immediately, then one every 1000 ms until onDestroy cancels the
		// timer.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// The timer runs on its own thread, so it only posts a message. The handler,
				// created with the activity on the main thread, does the view work there.
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 0, 1000);
	}
	
	private void share() {
		UmengHelper.onEvent(this, "event_share");
		// The share_content area is rendered to a bitmap and saved under the name "tmp". A failed
		// save is only logged, and the dialog still opens.
		Bitmap b = Utils.getBitmapFromView(findViewById(R.id.share_content));
		try {
			Utils.saveBitmap("tmp", b);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.share_content, null);
		final AlertDialog dialog = DialogHelper.getAlertDialog(this, true);
		// Combines the current bus line from the user's status with the energy and mood phrases
		// for the latest values.
		final String say = "我正在乘坐公交" + status.getCurrent_busline() + "。[" + getHpString(hpValue) + "] [" + getMoodString(moodValue) + "] 本微博来源于乘车宝 http://bus.example。 ";
		((TextView) view.findViewById(R.id.share_string)).setText(say);
		ImageView iv = (ImageView) view.findViewById(R.id.share_pic);
		// The preview and both uploads read tmp.png from the app's files directory by this fixed
		// path.
		final Uri uri = Uri.parse("data/data/com.syrolia.chengchebao/files/tmp.png");
		iv.setImageURI(uri);
		Button doshare = (Button) view.findViewById(R.id.doshare);
		doshare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set when at least one account is configured and its upload returns without
				// throwing.
				boolean hasShared = false;
				waitDialog("", "分享中...");
				// Each account is tried in its own try block, so a failure with the first does not
				// stop the second. A null account or an empty token skips that service.
				try {
					Weibo weibo = new Weibo();
					Sina sina = UserHelper.getSinaInfo();
					if (sina != null && !"".equals(sina.getSina_access_token())) {
						weibo.setToken(sina.getSina_access_token(), sina.getSina_access_secret());
						File f = new File("data/data/com.syrolia.chengchebao/files/tmp.png");
						weibo.uploadStatus(say, f);
						hasShared = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					OAuth oauth = new OAuth();
					Tencent tencent = UserHelper.getTencentInfo();
					if (tencent != null && !"".equals(tencent.getTencent_access_token())) {
						oauth.setOauth_token(tencent.getTencent_access_token());
						oauth.setOauth_token_secret(tencent.getTencent_access_secret());
						T_API tapi = new T_API();
						tapi.add_pic(oauth, "json", say, "", "data/data/com.syrolia.chengchebao/files/tmp.png");
						hasShared = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeWaitDialog();
				// If neither upload went through, whether from missing tokens or from errors, the
				// user is offered the share settings screen instead.
				if (hasShared) {
					ToastHelper.showMessage("已同步到您授权的微博");
				} else {
					AlertDialog setShare = new AlertDialog.Builder(MoodActivity.this).setTitle("提示").setMessage("您还没有进行过微博的授权,是否现在进行授权？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							redirect(SettingShareActivity.class, null);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
					setShare.show();
				}
				DialogHelper.getAlertDialog().dismiss();
			}
		});
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	private void bindSensorService() {
		// The action string names the service, and BIND_AUTO_CREATE starts it if it is not
		// running. Binding through the application context is why onDestroy unbinds through that
		// same context.
		this.getApplicationContext().bindService(new Intent("com.syrolia.chengchebao.service.SensorService"), serviceConnection, Service.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The redraw timer, the service's listener and the binding would keep this screen alive.
		if (timer != null) {
			timer.cancel();
		}
		if (iss != null) {
			iss.setSensorListener(null);
		}
		this.getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
}
