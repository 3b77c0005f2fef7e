/*
 * Shows the signed-in user's message conversations, one row each with name, count, latest content,
 * time and photo, and lets the user open, start or clear one. Every onStart rebuilds the list and
 * adapter, and GetUserMessageTask fills them from MessageHelper. A bound MessageService pushes new
 * messages through a callback that merges them into the same datalist and refreshes the adapter.
 * Tapping a row, or picking a user in UserListActivity, opens MessageSendActivity. A long press
 * offers clearing, which CleanMessagesTask sends to the server before dropping the row.
 */
package com.syrolia.chengchebao.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.MessageHelper;
import com.syrolia.chengchebao.helper.PhotoHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Message;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.model.UserMessage;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.IMessageService;
import com.syrolia.chengchebao.service.MessageService;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.SoundHelper;
import com.syrolia.ui.helper.VibratorHelper;
import com.syrolia.ui.helper.WebImageViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息
 */
public class MessageListActivity extends BaseActivity {

	/**
	 * Backing list shared by the adapter, both tasks and the new-message callback. Each init
	 * replaces it with a fresh empty list, so rows come only from the load task or the callback
	 * and leave only through CleanMessagesTask.
	 */
	private List<UserMessage> datalist;
	/**
	 * Set only when UserHelper reports a login; otherwise it keeps its previous value, which is
	 * null on a first start.
	 */
	User user;
	private ListView messageItemsList;
	private ListViewAdapter listAdapter;
	EditText msgContent;
	/**
	 * Request code given to startActivityForResult for picking a user, and matched in
	 * onActivityResult.
	 */
	public static int GET_USERS = 0;

	/**
	 * 定义item菜单项
	 */
	String[] item_click_menu_title_array = { "清空会话" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagelist);
		// Binding once per creation pairs with the single unbind in onDestroy; the callback is
		// registered only when the connection arrives.
		this.bindService();
		// 设置标题
		TextView title = (TextView) findViewById(R.id.NavigationTitle);
		title.setText("消息列表");
	}

	@Override
	public void onStart() {
		super.onStart();
		// init runs on every start, including returns from MessageSendActivity, so the list is
		// reloaded from MessageHelper each time the screen becomes visible.
		this.init();
	}

	/**
	 * 初始化
	 */
	public void init() {
		// 获得当前用户
		if (UserHelper.isLogin()) {
			user = UserHelper.getCurrentUser();
		}

		// initialzie the datalist
		datalist = new ArrayList<UserMessage>();
		// initialize the listview adapter
		listAdapter = new ListViewAdapter(datalist);

		// do initialization
		messageItemsList = (ListView) findViewById(R.id.message_list);
		// The adapter holds the same datalist reference, so adds and removes on datalist appear
		// after notifyDataSetChanged.
		messageItemsList.setAdapter(listAdapter);

		GetUserMessageTask getmsg = new GetUserMessageTask();
		// Loads asynchronously; the list shows empty until onPostExecuteCore appends the results.
		getmsg.execute();

		// set the listview item click event
		messageItemsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						// The position indexes datalist directly, because the adapter shows
						// datalist in order.
						UserMessage um = datalist.get(position);
						Bundle mBundle = new Bundle();
						// These are the same three extras that onActivityResult builds for a newly
						// picked user.
						mBundle.putLong(MessageSendActivity.KEY_OF_USER_ID,
								um.getUser_id());
						mBundle.putString(MessageSendActivity.KEY_OF_USER_NAME,
								um.getUser_name());
						mBundle.putString(
								MessageSendActivity.KEY_OF_USER_PHOTO,
								um.getPhoto_url());
						redirect(MessageSendActivity.class, mBundle);
					}
				});

		// set the long click item click event
		messageItemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position is captured now; CleanMessagesTask uses it later to look up the
				// row.
				showListMenu("消息选项", item_click_menu_title_array, position);

				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}

		});

		Button addnew = (Button) findViewById(R.id.NavigationRightButton);
		addnew.setText("新消息");
		addnew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MessageListActivity.this,
						UserListActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt(UserListActivity.KEY_OF_TYPE,
						UserListActivity.TYPE_GET_OTHERS);
				intent.putExtras(mBundle);
				// TYPE_GET_OTHERS selects the list type, and the result comes back to
				// onActivityResult under GET_USERS.
				startActivityForResult(intent, GET_USERS);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == GET_USERS && resultCode == RESULT_OK) {
			// A missing id extra falls back to 0.
			long user_id = data.getLongExtra(UserListActivity.KEY_OF_USER_ID,
					0L);
			String username = data
					.getStringExtra(UserListActivity.KEY_OF_USER_NAME);
			String userphoto = data
					.getStringExtra(UserListActivity.KEY_OF_USER_PHOTO);
			Bundle mBundle = new Bundle();
			mBundle.putLong(MessageSendActivity.KEY_OF_USER_ID, user_id);
			mBundle.putString(MessageSendActivity.KEY_OF_USER_NAME, username);
			mBundle.putString(MessageSendActivity.KEY_OF_USER_PHOTO, userphoto);
			redirect(MessageSendActivity.class, mBundle);
		}
		// Other request codes pass straight to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 清空聊天会话的消息
	 * 
	 * @param fuserid
	 * @return
	 */
	public boolean clearMsgSession(long fuserid) {
		// Stays false when the server answers with success false, or when the success key is
		// missing or not a boolean (JSONException).
		boolean success = false;
		DataService ds = new DataService();
		try {
			// The server call runs on the caller's thread; CleanMessagesTask calls this from
			// doInBackground.
			JSONObject joMsg = ds.clearmessage(fuserid);
			if (joMsg.getBoolean("success")) {
				// Local messages are cleaned only after the server confirms, so a failed request
				// leaves them in place.
				MessageHelper.getInstance().cleanMessages(fuserid);
				success = true;
			}
		} catch (JSONException e) {
			Log.e("auto", e.getMessage());
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * 长按消息条目显示列表菜单
	 * 
	 * @param title
	 */
	public void showListMenu(String title, String[] itemTitleList,
			final int listidx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);

		builder.setItems(itemTitleList, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into itemTitleList; only index 0, the clear item, has an
				// action.
				switch (which) {
				case 0:
					// CleanMessagesTask closes this wait dialog on both success and failure.
					waitDialog(null, "清空会话,请稍后..");
					CleanMessagesTask cleanmsg = new CleanMessagesTask();
					cleanmsg.execute(listidx);
					break;
				}

			}
		});

		builder.show();
	}

	class ListViewAdapter extends BaseAdapter {

		private List<UserMessage> dataList;

		public ListViewAdapter(List<UserMessage> dataList) {
			this.dataList = dataList;
		}

		public int getCount() {
			return this.dataList.size();
		}

		public Object getItem(int pos) {
			return this.dataList.get(pos);
		}

		public long getItemId(int pos) {
			// The position doubles as the id, matching how the click listeners use position.
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			UserMessage msg = dataList.get(pos);
			// convert the xml layout into a view
			LayoutInflater inflater = LayoutInflater
					.from(MessageListActivity.this);
			View view = inflater.inflate(R.layout.messageuser, null);

			// set the user name and message count
			TextView name = (TextView) view
					.findViewById(R.id.message_usermsg_username);
			// For example, user name A with count 3 shows "A (3)".
			name.setText(msg.getUser_name() + " (" + msg.getCount() + ")");

			TextView content = (TextView) view
					.findViewById(R.id.message_usermsg_content);
			content.setText(msg.getContent());

			// the sending time
			TextView created_time = (TextView) view
					.findViewById(R.id.message_usermsg_time);
			created_time.setText(msg.getCreated_time());

			// The photo loads only for a non-empty URL, through PhotoHelper's small-size URL;
			// otherwise the layout's default image remains.
			if (msg.getPhoto_url() != null && !"".equals(msg.getPhoto_url())) {
				ImageView icon = (ImageView) view
						.findViewById(R.id.message_sender_photo);
				WebImageViewHelper.setUrlDrawable(icon,
						PhotoHelper.getPhotoURL_S(msg.getPhoto_url()));
			}

			// system messages use the app icon
			if (msg.getUser_id() == -999) {
				// This runs after the photo step, so for id -999 the app icon replaces any photo
				// set above.
				ImageView sysicon = (ImageView) view
						.findViewById(R.id.message_sender_photo);
				sysicon.setImageResource(R.drawable.icon);
			}

			return view;
		}
	}

	/**
	 * 获取消息
	 * 
	 */
	public class GetUserMessageTask extends
			BaseAsyncTask<Void, Void, Integer> {
		/**
		 * Filled in doInBackground and read in onPostExecuteCore.
		 */
		private List<UserMessage> tmpList;

		@Override
		protected Integer doInBackground(Void... args) {
			// May return null, which onPostExecuteCore treats as nothing to show.
			tmpList = MessageHelper.getInstance().getUserMessages();
			return 0;
		}

		@Override
		protected void onCancelled() {
			waitDialog.dismiss();
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			super.onPostExecuteCore(result);
			if (tmpList == null) {
				return;
			} else {
				if((tmpList.size()!=0)){
					// Appends to the datalist that init emptied before starting this task.
					datalist.addAll(tmpList);
				}
				listAdapter.notifyDataSetChanged();
				if (waitDialog != null) {
					waitDialog.dismiss();
				}
			}

		}

	}

	public class CleanMessagesTask extends BaseAsyncTask<Integer, Void, Integer> {
		/**
		 * Holds the row found in doInBackground, so onPostExecuteCore removes that object rather
		 * than an index.
		 */
		private UserMessage conversation;
		@Override
		protected Integer doInBackground(Integer... args) {
			Integer result = 0;
			// args[0] is the list position captured at long-press time. The row is removed only
			// after the server confirmed the clear, on the UI thread in onPostExecuteCore, where
			// the adapter is told. A result of 0 means cleared and 1 means the clear failed.
			conversation = datalist.get(args[0]);
			if (!clearMsgSession(conversation.getUser_id())) {
				result = 1;
			}
			return result;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			if (result == 0) {
				// Removing by object targets the cleared conversation even if the callback
				// appended rows in the meantime.
				datalist.remove(conversation);
				listAdapter.notifyDataSetChanged();
				closeWaitDialog();
			} else {
				// Any failure, including a JSON error inside clearMsgSession, is shown as the
				// network-disconnected alert.
				closeWaitDialogAndShowAlert(getString(R.string.err_network_disconnected));
			}
		}

	}

	/**
	 * Set when the service connects and cleared on disconnect; onRestart and onDestroy check it
	 * for null.
	 */
	private IMessageService ims;
	private ServiceConnection messageConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 当Service连接建立成功时调用
			ims = (IMessageService) service;
			// 注册回调函数，用于监听消息到来
			ims.setCallBack(new MessageService.NewMessageCallback() {
				@Override
				public void afterGetNewMsg(Message msg) { // 收到新消息时，对数据列表刷新
					// Each row whose user id matches gets the new content and time, and its count
					// goes up by one. With no match, a new unread row with count 1 is appended.
					// For example, if user 7 has a row with count 2, a message from 7 makes it 3;
					// a message from user 9 adds a row for 9 with count 1.
					boolean isnewSender = true;
					for (UserMessage um : datalist) {
						if (um.getUser_id() == msg.getUser_id()) {
							um.setContent(msg.getContent());
							um.setCreated_time(msg.getCreated_time());
							um.setCount(um.getCount() + 1);
							isnewSender = false;
						}
					}
					if (isnewSender) {
						UserMessage um = new UserMessage();
						um.setContent(msg.getContent());
						um.setCount(1);
						um.setCreated_time(msg.getCreated_time());
						um.setIsread(0);
						um.setUser_id(msg.getUser_id());
						um.setUser_name(msg.getUser_name());
						um.setPhoto_url(msg.getPhoto_url());
						datalist.add(um);
					}
					// 消息提醒
					if (UserHelper.isMsgSound()) {
						// Sound and vibration follow the user's settings and fire for every
						// incoming message, whether or not the sender is new.
						SoundHelper.notifySound();
					}
					// 震动
					if (UserHelper.isMsgVibrate()) {
						VibratorHelper.vibrate();
					}
					// 更新ui
					listAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes onRestart and onDestroy skip their callback calls.
			ims = null;
		}

	};

	/**
	 * 绑定消息Service
	 */
	private void bindService() {
		// Bound through the application context, with BIND_AUTO_CREATE so the service is created
		// if it is not running. The unbind in onDestroy uses the same context.
		getApplicationContext().bindService(
				new Intent("com.syrolia.chengchebao.service.MessageService"),
				messageConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	protected void onRestart() {
		if (ims != null) {
			// Registers again the same merge-and-notify callback as onServiceConnected when the
			// activity returns from being stopped, so incoming messages once more update this
			// list.
			ims.setCallBack(new MessageService.NewMessageCallback() {
				@Override
				public void afterGetNewMsg(Message msg) {
					// 收到新消息时，对数据列表刷新
					boolean isnewSender = true;
					for (UserMessage um : datalist) {
						if (um.getUser_id() == msg.getUser_id()) {
							um.setContent(msg.getContent());
							um.setCreated_time(msg.getCreated_time());
							um.setCount(um.getCount() + 1);
							isnewSender = false;
						}
					}
					if (isnewSender) {
						UserMessage um = new UserMessage();
						um.setContent(msg.getContent());
						um.setCount(1);
						um.setCreated_time(msg.getCreated_time());
						um.setIsread(0);
						um.setUser_id(msg.getUser_id());
						um.setUser_name(msg.getUser_name());
						um.setPhoto_url(msg.getPhoto_url());
						datalist.add(um);
					}
					// 消息提醒
					if (UserHelper.isMsgSound()) {
						SoundHelper.notifySound();
					}
					// 震动
					if (UserHelper.isMsgVibrate()) {
						VibratorHelper.vibrate();
					}
					// 更新ui
					listAdapter.notifyDataSetChanged();
				}
			});
		}
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The callback is removed before unbinding, so the service stops calling into this
		// activity's list once the activity is gone.
		if (ims != null) {
			// 解除监听
			ims.removeCallBack();
		}
		// Unbind service
		getApplicationContext().unbindService(messageConnection);
		super.onDestroy();
	}

	/**
	 * Back is routed to main() on the parent MainTabActivity instead of finishing this activity,
	 * so the activity has to be hosted inside that tab activity.
	 */
	@Override
	public void onBackPressed() {
		((MainTabActivity) getParent()).main();
	}

}
