/*
 * Polls the server for new messages on a background thread while a user is logged in, stores each
 * one through MessageHelper and passes it to the main thread through a Handler. The Handler gives
 * each message to a registered callback, or posts a system notification when no callback is set.
 * onStart creates the polling thread, and onDestroy clears the field that the loop checks on each
 * pass. Bound clients use ServiceBinder to set or remove the callback, or to show the default
 * notification themselves.
 */
package com.syrolia.chengchebao.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.activity.MessageSendActivity;
import com.syrolia.chengchebao.cond.MessageGet;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.MessageHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.User;
import com.syrolia.ui.util.AutoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageService extends Service {
	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile because onDestroy writes it on the main thread while the worker reads it in its
	 * loop condition; without this the worker might never see the null and would keep polling.
	 */
	private volatile MessageThread messagethread = null;
	private boolean pause = false, isInited = false, isGettingMsg = false;
	private void startService() {
		if (messagethread == null) {
			messagethread = new MessageThread();
			messagethread.start();
		}
	}

	@Override
	public void onDestroy() {
		AutoLog.d("########### destroy messge service");
		if (messagethread != null) {
			// Interrupting cuts short a pending sleep, and the loop catches the
			// InterruptedException; clearing the field then makes the loop condition false at its
			// next check.
			messagethread.interrupt();
			messagethread = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AutoLog.d("########### start messge service");
		// Repeated start commands reuse the running thread, so at most one poller is created per
		// service instance.
		if (messagethread == null) {
			messagethread = new MessageThread();
			messagethread.start();
		}
		super.onStart(intent, startId);
	}

	class MessageThread extends Thread {

		public void run() {
			Thread.currentThread().setName("get_new_messages");
			// The loop ends once onDestroy has dropped this thread. An exception is printed and the
			// next pass starts at once. Waits are 2 s when logged out and 1 s when paused, on a null
			// response or on an empty batch.
			while (messagethread == this) {
				try {
					AutoLog.d("################ message service alive");
					if (!UserHelper.isLogin()) {
						sleep(2000);
						continue;
					}
					if (pause) {
						ToastHelper.showMessage("pause");
						sleep(1000);
						continue;
					}
					// When the current user's id is 0, nothing is fetched and the next pass starts
					// with no wait.
					if (UserHelper.getCurrentUser().getUser_id() != 0) {

						AutoLog.e("getMessage from server");
						Message msg;
						ArrayList<com.syrolia.chengchebao.model.Message> umlist = new ArrayList<com.syrolia.chengchebao.model.Message>();
						DataService ds = new DataService();
						JSONObject json = ds.getmessages(new MessageGet());
						if (json == null) {
							sleep(1000);
							continue;
						}
						// When "success" is false, umlist stays empty and the else branch below
						// waits 1 s.
						if (json.getBoolean("success")) {
							isGettingMsg = true;
							JSONArray array = json.getJSONArray("msgs");
							com.syrolia.chengchebao.model.Message m;
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonMsg = (JSONObject) array.get(i);
								// Each user message takes its sender id, name and photo from the
								// nested "sender" object, and is given flag 1.
								m = JsonHelper.jsonToObject(jsonMsg,
										com.syrolia.chengchebao.model.Message.class);
								User u = JsonHelper.jsonToObject(
										jsonMsg.getJSONObject("sender"), User.class);
								m.setUser_id(u.getUser_id());
								m.setUser_name(u.getUsername());
								m.setPhoto_url(u.getPhoto_url());
								m.setFlag(1);
								umlist.add(m);
							}
							// "sys_msgs" is optional: org.json's getJSONArray throws when the key
							// is absent, and catching that here still delivers the user messages
							// already collected.
							try {
								JSONArray sysMsgArray = json.getJSONArray("sys_msgs");
								if (sysMsgArray != null) {
									for (int i = 0; i < sysMsgArray.length(); i++) {
										JSONObject jsonMsg = (JSONObject) sysMsgArray.get(i);
										m = JsonHelper.jsonToObject(jsonMsg,
												com.syrolia.chengchebao.model.Message.class);
										// System messages share sender id -999, which
										// noticeNewMessage uses as the notification id, so a newer
										// system notification replaces the older one.
										m.setUser_id(-999);
										m.setUser_name("乘车宝");
										m.setFlag(1);
										umlist.add(m);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (umlist != null && umlist.size() != 0) {
							for (com.syrolia.chengchebao.model.Message m : umlist) {
								// Each message is marked unread and stored before it is
								// dispatched; the 1 s sleep paces delivery, so a batch of 3 takes
								// about 3 s before the next poll.
								m.setIsread(0);
								MessageHelper.getInstance().putMessage(m, 1);
								msg = new Message();
								Bundle data = new Bundle();
								data.putSerializable("message", m);
								msg.setData(data);
								// The Handler was created on the thread that built the service, so
								// handleMessage runs there and not on this worker.
								handler.sendMessage(msg);
								sleep(1000);
							}
							isGettingMsg = false;
						} else {
							sleep(1000);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private NewMessageCallback callback;
	private ServiceBinder serviceBinder = new ServiceBinder();

	public class ServiceBinder extends Binder implements IMessageService {

		@Override
		public void setCallBack(NewMessageCallback callback) {
			// Written from the binder's caller and read in handleMessage; a null value routes
			// messages to noticeNewMessage.
			MessageService.this.callback = callback;
		}

		@Override
		public void removeCallBack() {
			MessageService.this.callback = null;
		}

		@Override
		public void callDefaultCallback(
				com.syrolia.chengchebao.model.Message m) {
			noticeNewMessage(m);
		}

	}

	public interface NewMessageCallback {
		public void afterGetNewMsg(com.syrolia.chengchebao.model.Message m);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			com.syrolia.chengchebao.model.Message m = (com.syrolia.chengchebao.model.Message) msg
					.getData().getSerializable("message");
			// Exactly one path handles each message: either the callback or the system
			// notification, never both.
			if (callback == null) {
				noticeNewMessage(m);
			} else {
				callback.afterGetNewMsg(m);
			}
		};
	};

	private void noticeNewMessage(com.syrolia.chengchebao.model.Message m) {
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		int icon = R.drawable.icon;
		// Content longer than 20 characters is cut to its first 19 plus "..."; for example, 25
		// characters give 19 + "...", while exactly 20 are shown whole.
		CharSequence tickerText = m.getUser_name()
				+ ":"
				+ (m.getContent().length() > 20 ? m.getContent().substring(0,
						19) + "..." : m.getContent());
		long when = System.currentTimeMillis();
		Notification notification = new Notification();
		notification.icon = icon;
		notification.tickerText = tickerText;
		// The sound and vibrate preferences choose the defaults; with neither set, only the lights
		// are used.
		if (UserHelper.isMsgSound() && UserHelper.isMsgVibrate()) {
			notification.defaults = Notification.DEFAULT_ALL;
		} else if (UserHelper.isMsgSound()) {
			notification.defaults = Notification.DEFAULT_SOUND;
		} else if (UserHelper.isMsgVibrate()) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		} else {
			notification.defaults = Notification.DEFAULT_LIGHTS;
		}
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.when = when;
		Intent notificationIntent = new Intent(this, MessageSendActivity.class);
		// A time-based action makes each Intent unequal to the earlier ones, so
		// FLAG_UPDATE_CURRENT with request code 0 creates a new PendingIntent instead of
		// overwriting the extras of an older notification.
		notificationIntent.setAction("com.syrolia.auto"
				+ System.currentTimeMillis());
		Bundle mBundle = new Bundle();
		mBundle.putLong(MessageSendActivity.KEY_OF_USER_ID, m.getUser_id());
		mBundle.putString(MessageSendActivity.KEY_OF_USER_NAME,m.getUser_name());
		mBundle.putString(MessageSendActivity.KEY_OF_USER_PHOTO,
				m.getPhoto_url());
		notificationIntent.putExtras(mBundle);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(this, m.getUser_name(), m.getContent(), contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The sender id is the notification id, so a new message from the same sender replaces its
		// earlier notification; an id outside int range makes Integer.valueOf throw
		// NumberFormatException.
		mNM.notify(Integer.valueOf(String.valueOf(m.getUser_id())),
				notification);
	}
}
