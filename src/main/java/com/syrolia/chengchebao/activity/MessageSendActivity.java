/*
 * Shows a one-to-one conversation with the user named in the launching intent and lets the current
 * user send, resend and delete messages in it. onCreate binds the message service and creates the
 * first MessageSend, and onStart runs init, which reads the receiver from the intent, builds the
 * list and adapter over datalist, and starts GetMessageTask to load stored messages for that
 * receiver. A send appends a pending entry to datalist, stores it through MessageHelper and starts
 * SendMessage, which takes the activity's current ms and that list entry when it is constructed.
 * Incoming messages from the bound service are appended when they come from this receiver and
 * passed to the service's default callback otherwise. Entry status is kept in msg_id: -1 while
 * sending, -2 after a failed send, and the server id after success.
 */
package com.syrolia.chengchebao.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.MessageSend;
import com.syrolia.chengchebao.helper.MenuHelper;
import com.syrolia.chengchebao.helper.MessageHelper;
import com.syrolia.chengchebao.helper.PhotoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Message;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.IMessageService;
import com.syrolia.chengchebao.service.MessageService;
import com.syrolia.chengchebao.util.Constants;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.SoundHelper;
import com.syrolia.ui.helper.VibratorHelper;
import com.syrolia.ui.helper.WebImageViewHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendActivity extends BaseActivity{
	/**
	 * Read from the KEY_OF_USER_ID extra in init; it is 0 when the extra is absent.
	 */
	long receiver_id;
	String receiver_name;
	String receiver_photo;
	EditText msgContent;
	TextView retainText;
	User currentUser;
	/**
	 * Intent extra keys that callers use to pass the receiver's name, id and photo into this
	 * activity.
	 */
	public static String KEY_OF_USER_NAME="user_name";
	public static String KEY_OF_USER_ID="user_id";
	public static String KEY_OF_USER_PHOTO="user_photo";
	/**
	 * The send request handed to the next SendMessage; each send or resend replaces it before the
	 * task is built.
	 */
	private MessageSend ms;
	/**
	 * Set when the service connects and cleared on disconnect, so it is null until the binding
	 * completes.
	 */
	private IMessageService ims;
	public MessageSendActivity() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagesend);
		bindService();
		// This first MessageSend only gets its receiver id in init; the send and resend paths each
		// build their own.
		ms=new MessageSend();
	}
	/**
	 * Runs on every onStart, so each restart builds a new datalist and adapter and reloads the
	 * conversation from MessageHelper.
	 */
	public void init(){
		currentUser=UserHelper.getCurrentUser();
		Intent intent=getIntent();
		receiver_id=intent.getLongExtra(KEY_OF_USER_ID, 0);
		receiver_name=intent.getStringExtra(KEY_OF_USER_NAME);
		receiver_photo=intent.getStringExtra(KEY_OF_USER_PHOTO);
		retainText=(TextView) findViewById(R.id.message_send_retain);
		NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification for this receiver, using the receiver id, converted to int
		// through its decimal string, as the notification id.
		nm.cancel(Integer.valueOf(String.valueOf(receiver_id)));
		ms.setReceiver_id(receiver_id);
		((TextView) findViewById(R.id.NavigationTitle)).setText("与  "+receiver_name+" 的会话");
		((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A receiver id of -999 hides the send panel, so the conversation can only be read, and
		// msgContent is not looked up.
		if(receiver_id==-999){
			findViewById(R.id.send_panel).setVisibility(View.GONE);
		}else{
			msgContent=(EditText)findViewById(R.id.message_content_edt);
			msgContent.requestFocus();
			msgContent.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start,int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					// With a limit of, say, 140 and 142 typed characters this shows 剩-2字, then
					// cuts the text to 140, and that setText runs this watcher again, showing 剩0字.
					retainText.setText("剩"+(Constants.MAX_MESSAGE_LENGTH-s.length())+"字");
					if((Constants.MAX_MESSAGE_LENGTH-s.length())<0){
						Toast.makeText(MessageSendActivity.this, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
						msgContent.setText(s.toString().substring(0, Constants.MAX_MESSAGE_LENGTH));
					}
				}
			});
			// Asks for the soft keyboard once, 300 ms after init, on the Timer's own thread.
			Timer timer = new Timer();
		    timer.schedule(new TimerTask() {  
		      public void run() {  
		        InputMethodManager inputManager = (InputMethodManager) MessageSendActivity.this  
		                          .getSystemService(Context.INPUT_METHOD_SERVICE);  
		        inputManager.showSoftInput(msgContent, 0);  
		      }  
		    }, 300);  
		    
		}
		Button send=(Button)findViewById(R.id.message_send);
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an exactly empty field is refused; text made only of spaces is sent.
				if("".equals(msgContent.getText().toString())){
					ToastHelper.showMessage("请输入消息内容");
				}else{
					ms=new MessageSend();
					ms.setReceiver_id(receiver_id);
					ms.setContent(msgContent.getText().toString());
					ms.setResend(false);
					Message msg=new Message();
					// msg_id -1 marks the entry as pending, which the adapter shows as 发送中, and
					// flag 0 makes the row use the current user's name and photo.
					msg.setMsg_id(-1l);
					msg.setContent(ms.getContent());
					msg.setUser_id(ms.getReceiver_id());
					msg.setIsread(1);
					msg.setType(0);
					msg.setFlag(0);
					msg.setUser_name(receiver_name);
					msg.setPhoto_url(receiver_photo);
					msg.setCreated_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
					datalist.add(msg);
					listAdapter.notifyDataSetChanged();
					// The sending task takes this ms, the list entry at this index and the stored
					// row with the id from putMessage. Each send starts a new ms, so a later send
					// does not change them.
					ms.setIdx(datalist.size()-1);
					// putMessage returns the local row id that SendMessage later passes to
					// updateMessage or updateMessageToFailed.
					ms.setId(MessageHelper.getInstance().putMessage(msg,0));
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(msgContent.getWindowToken(), 0) ;
					// Clearing the field runs the text watcher, which resets the remaining-count
					// text to the full limit.
					msgContent.setText("");
					// SendMessage reads ms and datalist.get(ms.getIdx()) in its field
					// initializers, so ms and its idx must be set before this constructor runs.
					SendMessage sm=new SendMessage();
					sm.execute();
				}
			}
		});
		EditText selectReceiver=(EditText)findViewById(R.id.message_select_receiver);
		selectReceiver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectUser();
			}
		});
		messageItemsList=(ListView)findViewById(R.id.message_list);
		datalist=new ArrayList<Message>();
		this.listAdapter = new ListViewAdapter(datalist);
		messageItemsList.setAdapter(this.listAdapter);
		messageItemsList.setSelection(messageItemsList.getAdapter().getCount()-1);
		GetMessageTask getmsg=new GetMessageTask();
		getmsg.execute();
		messageItemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int idx, long id) {
				// Entries with msg_id -2 come from a failed send and get a resend option next to
				// delete.
				final Message msg=datalist.get(idx);
				if(msg.getMsg_id()==-2){
					final String[] menu_title_array={"删除消息","重新发送"};
					MenuHelper.showListMenu(MessageSendActivity.this, "请选择", menu_title_array,new MenuHelper.ListMenuClickCallback() {
						
						@Override
						public void clickCallback(int which) {
							switch (which) {
							// The delete path passes the long-clicked position, which
							// RemoveMessagesTask resolves to an entry.
							case 0:
								waitDialog(null, "删除信息,请稍后..");
								RemoveMessagesTask rmmsg=new RemoveMessagesTask();
								rmmsg.execute(idx);
								break;
							case 1:
								ms=new MessageSend();
								ms.setContent(msg.getContent());
								ms.setReceiver_id(msg.getUser_id());
								// Resend drops the failed entry and its stored copy and appends a new
								// pending one, so the message moves to the bottom of the list and is
								// sent again through the same path as a new message.
								datalist.remove(msg);
								// The stored copy is removed by its local id, not by the server
								// msg_id.
								MessageHelper.getInstance().removeLocalMessage(msg.getId());
								Message resent=new Message();
								resent.setMsg_id(-1l);
								resent.setContent(ms.getContent());
								resent.setUser_id(ms.getReceiver_id());
								resent.setIsread(1);
								resent.setType(0);
								resent.setFlag(0);
								resent.setUser_name(receiver_name);
								resent.setPhoto_url(receiver_photo);
								resent.setCreated_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
								datalist.add(resent);
								listAdapter.notifyDataSetChanged();
								ms.setIdx(datalist.size()-1);
								ms.setContent(resent.getContent());
								// The re-stored entry gets a new local id, which SendMessage uses
								// to update its status.
								ms.setId(MessageHelper.getInstance().putMessage(resent,0));
								// Scrolls to the bottom, where the resent entry was appended.
								messageItemsList.setSelection(messageItemsList.getAdapter().getCount()-1);
								SendMessage sm=new SendMessage();
								sm.execute();
								break;
							default:
								break;
							}
						}
					});
				}else{
					final String[] menu_title_array={"删除消息"};
					MenuHelper.showListMenu(MessageSendActivity.this, "请选择", menu_title_array,new MenuHelper.ListMenuClickCallback() {
						
						@Override
						public void clickCallback(int which) {
							switch (which) {
							case 0:
								waitDialog(null, "删除信息,请稍后..");
								RemoveMessagesTask rmmsg=new RemoveMessagesTask();
								rmmsg.execute(idx);
								break;

							default:
								break;
							}
						}
					});
				}

			return true;
		}
		});
	}
	private ListView messageItemsList;
	private List<Message> datalist;
	private ListViewAdapter listAdapter;
	String[] item_click_menu_title_array={"删除消息"};
	private void selectUser() {
	}
	/**
	 * Once bound, replaces the service callback so that new messages are routed through this
	 * screen while the connection lasts.
	 */
	private ServiceConnection messageConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ims=(IMessageService)service;
			ims.setCallBack(new MessageService.NewMessageCallback() {
				@Override
				public void afterGetNewMsg(Message msg) {
					// Only messages whose user id matches the open conversation go into this list,
					// with sound and vibration depending on the user's settings.
					if(msg.getUser_id()==receiver_id){
						datalist.add(msg);
						if(UserHelper.isMsgSound())
							SoundHelper.notifySound();
						if(UserHelper.isMsgVibrate()){
							VibratorHelper.vibrate();
						}
						listAdapter.notifyDataSetChanged();
						AutoLog.e("use new callback in MessageSendActivity");
					}else{
						// Messages for other users go back to the service's default handling.
						if(ims!=null)
							ims.callDefaultCallback(msg);
					}
				}
			});
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			ims=null;
		}
	};

	class ListViewAdapter extends BaseAdapter{
		private List<Message> dataList;
		public ListViewAdapter(List<Message> datalist){
			this.dataList=datalist;
		}
		@Override
		public int getCount() {
			return dataList.size();
		}
		@Override
		public Object getItem(int pos) {
			return dataList.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			// The position doubles as the item id, so ids change when entries are removed.
			return pos;
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			Message msg=dataList.get(pos);
			// Rows are recycled through convertView. Only msg id -1 and -2 set the status text,
			// and the photo is only set when a URL is present, so a reused row first drops the one
			// it showed or still awaited.
			View view=convertView!=null?convertView:getLayoutInflater().inflate(R.layout.message, null);
			ImageView photo=(ImageView) view.findViewById(R.id.message_sender_photo);
			// Clearing both the drawable and the pending URL keeps a recycled row from showing the
			// previous message's photo.
			photo.setImageDrawable(null);
			WebImageViewHelper.setUrlDrawable(photo,null);
			((TextView) view.findViewById(R.id.message_content)).setText((msg.getFlag()==0?currentUser.getUsername():msg.getUser_name())+" : "+msg.getContent());
			((TextView) view.findViewById(R.id.message_create_time)).setText(msg.getCreated_time());
			// The status text is chosen from msg_id: -2 failed, -1 sending, anything else hidden.
			if(msg.getMsg_id()==-2){
				((TextView) view.findViewById(R.id.message_failed)).setText("发送失败");
				view.findViewById(R.id.message_failed).setVisibility(View.VISIBLE);
			}
			else if(msg.getMsg_id()==-1){
				((TextView) view.findViewById(R.id.message_failed)).setText("发送中");
				view.findViewById(R.id.message_failed).setVisibility(View.VISIBLE);
			}else
				view.findViewById(R.id.message_failed).setVisibility(View.INVISIBLE);
			// Flag 0 marks the current user's own message, so the photo comes from currentUser
			// rather than from the message.
			if(msg.getFlag()==0){
				if(currentUser.getPhoto_url()!=null&&!"".equals(currentUser.getPhoto_url())){
					WebImageViewHelper.setUrlDrawable(photo,PhotoHelper.getPhotoURL_S(currentUser.getPhoto_url()));
				}
			}else{
				if(msg.getPhoto_url()!=null&&!"".equals(msg.getPhoto_url())){
					WebImageViewHelper.setUrlDrawable(photo,PhotoHelper.getPhotoURL_S(msg.getPhoto_url()));
				}
				// For user id -999 the app icon is set after any URL request, so it replaces the
				// web photo.
				if(msg.getUser_id()==-999){
					photo.setImageResource(R.drawable.icon);
				}
			}
			return view;
		}
		
	}
	/**
	 * isEnd becomes true when a load returns fewer than 20 messages.
	 */
	boolean isGettingData,isEnd;
	public class GetMessageTask extends BaseAsyncTask<Void, Void, Integer>{

		private List<Message> tmpList;
		@Override
		protected Integer doInBackground(Void... params) {
			isGettingData=true;
			// Reads every message stored for receiver_id through MessageHelper off the UI thread;
			// the list is applied in onPostExecuteCore.
			tmpList=MessageHelper.getInstance().getMessages(receiver_id);
			return 0;
		}
		@Override
		protected void onCancelled() {
			isGettingData=false;
			waitDialog.dismiss();
		}
		@Override
		protected void onPostExecuteCore(Integer result) {
			super.onPostExecuteCore(result);
			// A null result leaves the list unchanged and leaves isGettingData set.
			if(tmpList!=null){
				if(tmpList.size()!=0)
					datalist.addAll(tmpList);
				if(tmpList.size()<20)
					isEnd=true;
				isGettingData=false;
				listAdapter.notifyDataSetChanged();
				if(waitDialog!=null){
					waitDialog.dismiss();
				}
			}
			
		}
	
	}
	/**
	 * Asks the server to delete by msgid and, only when its reply has success true, removes the
	 * local row by id; a JSON error returns false and keeps the local row. It runs network calls
	 * on the calling thread, so it is called from doInBackground.
	 */
	public boolean removeMessage(long msgid,long id){
		boolean result=false;
		DataService ds=new DataService();
		try {
			if(ds.removemessage(msgid).getBoolean("success")){
				MessageHelper.getInstance().removeLocalMessage(id);
				result=true;
			}
		} catch (JSONException e) {
			Log.e("auto", e.getMessage());
			e.printStackTrace();
		}
		return result;
		
	}
	public class RemoveMessagesTask extends BaseAsyncTask<Integer, Void, Integer>{
		private Message message;
		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result;
			// params[0] is the list position chosen in the menu. The entry is looked up here and
			// removed from datalist on the UI thread, where the adapter is told.
			message=datalist.get(params[0]);
			if(removeMessage(message.getMsg_id(),message.getId())){
				result=0;
			}else{
				result=1;
			}
			return result;
		}
		@Override
		protected void onPostExecuteCore(Integer result) {
			// Result 0 means both server and local deletion succeeded; any other result keeps the
			// entry and shows a network error alert.
			if(result==0){
				datalist.remove(message);
				listAdapter.notifyDataSetChanged();
				closeWaitDialog();
			}else{
				closeWaitDialogAndShowAlert(getString(R.string.err_network_disconnected));
			}
		}

	}
	/**
	 * Result codes: 0 on success, 1 when the server reply is missing or not successful, 4 when the
	 * reply cannot be parsed.
	 */
	public class SendMessage extends BaseAsyncTask<Void, Void, Integer>{
		/**
		 * Field initializers run on the UI thread at construction, so this task keeps the ms and
		 * list entry of the send that created it even if another send starts.
		 */
		private MessageSend ms=MessageSendActivity.this.ms;
		private Message message=datalist.get(ms.getIdx());
		
		@Override
		protected Integer doInBackground(Void... params) {
				DataService ds=new DataService();
				Integer result;
				try {
					JSONObject json=ds.sendmessage(ms);
					if(json!=null&&json.getBoolean("success")){
						// On success the stored row and the list entry both take the server's
						// msg_id and created_time, so the row's status text is hidden on the next
						// redraw.
						MessageHelper.getInstance().updateMessage(ms.getId(), json.getLong("msg_id"), json.getString("created_time"));
						message.setMsg_id(json.getLong("msg_id"));
						message.setCreated_time(json.getString("created_time"));
						result=0;
					}else{
						// A failed send is marked in storage and the entry gets msg_id -2, which
						// enables the resend menu.
						MessageHelper.getInstance().updateMessageToFailed(ms.getId());
						message.setMsg_id(-2);
						result=1;
					}
				} catch (JSONException e) {
					// On a parse error the entry's msg_id stays -1 and its stored row is not
					// updated.
					Log.e("auto", e.getMessage());
					result=4;
				}
				return result;
		}
		@Override
		protected void onPostExecuteCore(Integer result) {
			// The status is updated on the row that shows this message, if it is on screen.
			View v=messageItemsList.getChildAt(datalist.indexOf(message)-messageItemsList.getFirstVisiblePosition());
			// Only the visible row is updated here; rows off screen take their status from msg_id
			// when they are next drawn.
			switch (result) {
			case 0:
				if(v!=null)
				v.findViewById(R.id.message_failed).setVisibility(View.INVISIBLE);
				break;
			default:
				// Recomputes the same visible child position before setting the failure text.
				v=messageItemsList.getChildAt(datalist.indexOf(message)-messageItemsList.getFirstVisiblePosition());
				if(v!=null)
				((TextView)v.findViewById(R.id.message_failed)).setText("发送失败");
				break;
			}
		}
	
	}
	/**
	 * Builds a dialog whose first item deletes the entry at listidx through RemoveMessagesTask;
	 * other items do nothing.
	 */
	public void showListMenu(String title,String[] itemTitleList,final int listidx){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(itemTitleList, new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				waitDialog(null, "删除信息,请稍后..");
				RemoveMessagesTask rmmsg=new RemoveMessagesTask();
				rmmsg.execute(listidx);
				break;

			default:
				break;
			}
		}
	});
	builder.show();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Setup runs here rather than in onCreate, so the views and message list are rebuilt on
		// each return to the foreground.
		init();
	}
	private void bindService() {
		// Binds by action string through the application context; onDestroy must unbind through
		// the same context.
		Intent intent = new Intent("com.syrolia.chengchebao.service.MessageService");
		getApplicationContext().bindService(intent, messageConnection,Context.BIND_AUTO_CREATE);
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
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Unbinds before the activity is torn down, ending the callback routing set in
		// onServiceConnected.
		getApplicationContext().unbindService(messageConnection);
		super.onDestroy();
	}
}
