/*
 * Robolectric tests of the app's messaging, run against StubServer. setUp registers 小明 and 小红 and
 * opens the main page. login runs the app's own UserHelper.Login task and then reloads the main
 * page, and loginAndStartService also starts the message poller, which tearDown stops. A second
 * phone is played by a separate DefaultHttpClient posting forms to the same server, so its
 * messages reach the app only through the poller. Sending, polling and list redraws finish in the
 * background, so every check polls with Host.waitFor.
 */
package com.syrolia.chengchebao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.syrolia.chengchebao.activity.LogoActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.activity.MessageListActivity;
import com.syrolia.chengchebao.activity.MessageSendActivity;
import com.syrolia.chengchebao.activity.UserListActivity;
import com.syrolia.chengchebao.cond.UserLogin;
import com.syrolia.chengchebao.helper.DialogHelper;
import com.syrolia.chengchebao.helper.MessageHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Message;
import com.syrolia.chengchebao.service.DataService;

import stubserver.StubServer;

/** Conversations, sending and receiving messages, from the main page's messages tab. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * The main page from setUp. Tests read its badge and tab host, and login calls its loadUser.
	 */
	private MainTabActivity tabs;

	@Before
	public void setUp() {
		Host.prepare();
		Host.locate(31.212984, 121.593595);
		// The dialog stack is static, so dialogs left by an earlier test would otherwise still be
		// on it.
		DialogHelper.alertDialogStack.clear();
		// Both accounts use the password 123456 that login and the other phone send. In the posts
		// below, 小红 is user 2 and 小明 user 1.
		Host.account("xm@example.com", "小明", "123456");
		Host.account("xh@example.com", "小红", "123456");
		Host.open(LogoActivity.class, null);
		tabs = Host.follow(MainTabActivity.class);
	}

	/** The poller loops for ever: stop it, as the app's exit does. */
	@After
	public void tearDown() {
		Host.messageService.onDestroy();
	}

	/** Logs this app in as the login dialog does, and reloads the main page as its callback does. */
	private void login(String name) {
		// The one-element array lets the anonymous callback hand its code back. null means the
		// task has not finished yet.
		final Integer[] result = new Integer[1];
		UserLogin cond = new UserLogin();
		cond.setEmail(name);
		cond.setPwd("123456");
		// Login is an inner class of UserHelper, so it is built on the shared instance.
		UserHelper.getInstance().new Login(cond, new UserHelper.LoginTaskCallback() {
			public void inPostExecuteCore(Integer r, String messageFromServer) {
				result[0] = r;
			}

			public void onClickRegist() {
			}

			public void beforeTaskExecute() {
			}
		}).execute();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		});
		// 0 is the code the callback gets on success.
		assertEquals(Integer.valueOf(0), result[0]);
		tabs.loadUser();
	}

	/** Logs this app in and plays Android's part in the main page's startService. */
	private void loginAndStartService(String name) {
		login(name);
		Host.startRequestedServices();
	}

	/** 小明 on another phone sends one message to 小红 (user 2). */
	private static void sendFromOtherPhone(String content) throws Exception {
		// A client of its own keeps its own cookies, so this login does not touch the app's
		// session.
		DefaultHttpClient phone = new DefaultHttpClient();
		post(phone, "user/login-j/", "email", "小明", "pwd", "123456");
		assertTrue(post(phone, "msg/send-j/", "receiver_id", "2", "content", content).getBoolean("success"));
	}

	private static JSONObject post(DefaultHttpClient client, String path, String... form) throws Exception {
		// Paths are appended to the app's auto_server string, so these posts reach the same server
		// the app talks to.
		HttpPost post = new HttpPost(Host.app().getString(R.string.auto_server) + path);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		// form alternates names and values: {"email", "小明", "pwd", "123456"} gives two pairs.
		for (int i = 0; i < form.length; i += 2)
			pairs.add(new BasicNameValuePair(form[i], form[i + 1]));
		// Both the form and the answer are read as UTF-8, so the Chinese names and contents
		// survive.
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return new JSONObject(EntityUtils.toString(client.execute(post).getEntity(), "UTF-8"));
	}

	private static void waitForRows(final ListView list, final int rows) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter may still be null before the screen has set it.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
	}

	private static String rowText(ListView list, int position, int id) {
		// Builds a fresh row view for the position and reads one TextView from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String[] menuItems() {
		// The latest alert dialog's items as strings, for comparing the long-press menus.
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		String[] s = new String[items.length];
		for (int i = 0; i < items.length; i++)
			s[i] = items[i].toString();
		return s;
	}

	private MessageListActivity messagesTab() {
		tabs.findViewById(R.id.tab_comment).performClick();
		// Clicking the tab button creates the tab's activity, which is then looked up by its id.
		return (MessageListActivity) tabs.getLocalActivityManager().getActivity("tab_comment");
	}

	private static Message message(ListView list, int position) {
		return (Message) list.getAdapter().getItem(position);
	}

	/** Opens the conversation with 小红 as another screen (CommentActivity) builds it. */
	private static MessageSendActivity conversationWithXiaohong() {
		Intent intent = new Intent(Host.app(), MessageSendActivity.class);
		intent.putExtra(MessageSendActivity.KEY_OF_USER_ID, 2L);
		intent.putExtra(MessageSendActivity.KEY_OF_USER_NAME, "小红");
		// The empty photo string opens the conversation with no portrait.
		intent.putExtra(MessageSendActivity.KEY_OF_USER_PHOTO, "");
		return Host.open(MessageSendActivity.class, intent);
	}

	private static void send(MessageSendActivity chat, String text) {
		((EditText) chat.findViewById(R.id.message_content_edt)).setText(text);
		chat.findViewById(R.id.message_send).performClick();
	}

	@Test
	public void messageFromOneUserReachesTheOthersConversation() throws Exception {
		login("小明");
		MessageListActivity conversations = messagesTab();
		conversations.findViewById(R.id.NavigationRightButton).performClick();
		Intent pick = shadowOf(Host.app()).getNextStartedActivity();
		// The picker is built from the very intent the tab started, so its result can be handed
		// back for that same intent.
		UserListActivity picker = Host.open(UserListActivity.class, pick);
		final ListView users = (ListView) picker.findViewById(R.id.user_list);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the one-user page has landed once the "more" footer, the only row before it, is gone
				return users.getFooterViewsCount() == 0;
			}
		});
		// Only 小红 is listed, which shows the logged-in user is left out.
		assertEquals(1, users.getAdapter().getCount());
		assertEquals("小红", rowText(users, 0, R.id.account_name));
		users.performItemClick(null, 0, 0);
		// The picker's result is handed back by hand to the tab that started it. The tab then
		// starts the conversation, which Host.follow picks up.
		shadowOf(conversations).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		MessageSendActivity chat = Host.follow(MessageSendActivity.class);
		// The title has two spaces before the name.
		assertEquals("与  小红 的会话", ((TextView) chat.findViewById(R.id.NavigationTitle)).getText().toString());
		send(chat, "明天一起坐81路");
		final ListView sent = (ListView) chat.findViewById(R.id.message_list);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the row is marked sent once the list has drawn the answer
				return message(sent, 0).getMsg_id() > 0 && sent.getChildCount() == 1 && sent.getChildAt(0).findViewById(R.id.message_failed).getVisibility() == View.INVISIBLE;
			}
		});
		chat.findViewById(R.id.NavigationLeftButton).performClick();
		// Leaving the chat and the tab before switching to the other user.
		conversations.onBackPressed();

		// The same app, now 小红's: the poller fetches the message, the main page notifies.
		loginAndStartService("小红");
		final TextView badge = (TextView) tabs.findViewById(R.id.new_msg_count);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(badge.getText().toString());
			}
		});
		// The poller's notification is posted with id 1, and its ticker reads sender:content.
		Notification n = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("小明:明天一起坐81路", n.tickerText.toString());
		// Opening the intent saved in the notification's PendingIntent shows the received message
		// as "name : content".
		MessageSendActivity received = Host.open(MessageSendActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		assertEquals("小明 : 明天一起坐81路", rowText((ListView) received.findViewById(R.id.message_list), 0, R.id.message_content));
	}

	@Test
	public void theUserListPagesAndFilters() throws Exception {
		// Accounts 乘客10 to 乘客61 are added, so with 小红 there are 53 users besides 小明: a page of 50,
		// then 3.
		for (int i = 10; i < 62; i++)
			Host.account("u" + i + "@example.com", "乘客" + i, "123456");
		login("小明");
		messagesTab().findViewById(R.id.NavigationRightButton).performClick();
		UserListActivity picker = Host.follow(UserListActivity.class);
		ListView users = (ListView) picker.findViewById(R.id.user_list);
		waitForRows(users, 51); // 50 and the "more" footer
		users.getAdapter().getView(50, null, users).performClick();
		waitForRows(users, 53); // all 53 others, no footer
		// The last row of the second page is the last account added.
		assertEquals("乘客61", rowText(users, 52, R.id.account_name));

		picker.findViewById(R.id.NavigationRightButton).performClick();
		// The right navigation button opens the search panel on the picker.
		assertEquals(View.VISIBLE, picker.findViewById(R.id.user_search_panel).getVisibility());
		((EditText) picker.findViewById(R.id.user_name)).setText("乘客5");
		final UserListActivity screen = picker;
		Host.layoutAcross(users, new Runnable() {
			public void run() {
				screen.findViewById(R.id.imagebtn_user_search).performClick();
			}
		});
		// "乘客5" matches 乘客50 to 乘客59, ten names. The count includes any footer, so 10 also shows
		// the paging footer is gone.
		waitForRows(users, 10);
		assertEquals("乘客50", rowText(users, 0, R.id.account_name));
		assertEquals("乘客59", rowText(users, 9, R.id.account_name));
	}

	@Test
	public void anOpenListShowsANewMessageAndALongPressClearsTheConversation() throws Exception {
		// The device's notification sound, which Robolectric lacks.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
		// The poller must already run when the other phone sends.
		loginAndStartService("小红");
		final ListView rows = (ListView) messagesTab().findViewById(R.id.message_list);
		sendFromOtherPhone("到站了吗");
		waitForRows(rows, 1);
		// The conversation row shows the sender with the unread count in brackets.
		assertEquals("小明 (1)", rowText(rows, 0, R.id.message_usermsg_username));
		assertEquals("到站了吗", rowText(rows, 0, R.id.message_usermsg_content));
		// A message arriving while the list is open makes the phone vibrate for 200 ms.
		assertEquals(200, shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// The long-press listener is called directly with the first drawn row.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		assertArrayEquals(new String[] { "清空会话" }, menuItems());
		Host.layoutAcross(rows, new Runnable() {
			public void run() {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			}
		});
		waitForRows(rows, 0);
		// Clearing the only conversation leaves getUserMessages returning null, not an empty list.
		assertNull(MessageHelper.getInstance().getUserMessages());
	}

	/** Waits until the list has drawn this many rows and the last one's status reads so. */
	private static void waitForStatus(final ListView list, final int rows, final String status) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The last drawn child is rows - 1, and its status TextView is the one compared.
				return list.getChildCount() == rows && status.equals(((TextView) list.getChildAt(rows - 1).findViewById(R.id.message_failed)).getText().toString());
			}
		});
	}

	@Test
	public void aFailedSendIsOfferedForResendAndASentMessageForDeletion() throws Exception {
		login("小明");
		MessageSendActivity chat = conversationWithXiaohong();
		StubServer.reset(); // the server has lost the session
		final ListView list = (ListView) chat.findViewById(R.id.message_list);
		send(chat, "我在车上");
		// With the session lost, each send fails on its own, giving three rows marked 发送失败.
		waitForStatus(list, 1, "发送失败");
		send(chat, "快到了");
		waitForStatus(list, 2, "发送失败");
		send(chat, "在哪下车");
		waitForStatus(list, 3, "发送失败");

		// Both accounts are registered anew and 小明 logs in again, so the resend can succeed.
		Host.account("xm@example.com", "小明", "123456");
		Host.account("xh@example.com", "小红", "123456");
		login("小明");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// A failed message offers delete at item 0 and resend at item 1.
		assertArrayEquals(new String[] { "删除消息", "重新发送" }, menuItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The resent message moves to the end, row 2, and gets a server id. The two failed ones
		// stay at rows 0 and 1.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3 && message(list, 2).getMsg_id() > 0;
			}
		});
		assertEquals("小明 : 我在车上", rowText(list, 2, R.id.message_content));
		// the resent message's failed copy is gone, the other two failed ones stay
		assertEquals(3, MessageHelper.getInstance().getMessages(2).size());

		// deleting one failed message keeps the other
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// Deleting row 0, the failed 快到了, leaves 在哪下车 at row 0 and the sent message at row 1.
		Host.layoutAcross(list, new Runnable() {
			public void run() {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			}
		});
		waitForStatus(list, 2, "发送失败");
		assertEquals(2, MessageHelper.getInstance().getMessages(2).size());
		// the sent message, now drawn in the row that showed a failed one, shows no status
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.message_failed).getVisibility());

		// A sent message offers only deletion.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		assertArrayEquals(new String[] { "删除消息" }, menuItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Deleting the sent message leaves only the failed 在哪下车.
		waitForRows(list, 1);
		assertEquals("小明 : 在哪下车", rowText(list, 0, R.id.message_content));
	}

	@Test
	public void twoMessagesSentInQuickSuccessionAreEachSentAndMarkedOnTheirOwnRow() throws Exception {
		login("小明");
		MessageSendActivity chat = conversationWithXiaohong();
		final ListView list = (ListView) chat.findViewById(R.id.message_list);
		// the app's background work is still busy, as on a slow network, so both sends wait their turn
		final CountDownLatch busy = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time, so this latch wait holds back whatever is
		// queued after it until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			}
		});
		send(chat, "我在车上");
		send(chat, "快到了");
		// Both rows are drawn and marked 发送中 while the executor is held.
		waitForStatus(list, 2, "发送中");
		busy.countDown();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both messages need a server id and a hidden status, each on its own row.
				for (int i = 0; i < 2; i++)
					if (message(list, i).getMsg_id() <= 0 || list.getChildAt(i).findViewById(R.id.message_failed).getVisibility() != View.INVISIBLE)
						return false;
				return true;
			}
		});
		List<Message> stored = MessageHelper.getInstance().getMessages(2);
		// Two stored, each with a server id, so neither send was stored twice or left unsent.
		assertEquals(2, stored.size());
		assertTrue(stored.get(0).getMsg_id() > 0 && stored.get(1).getMsg_id() > 0);
	}

	@Test
	public void aReusedRowShowsNoOtherUsersPortrait() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
		login("小明");
		File picture = new File(Host.app().getCacheDir(), "portrait.jpg");
		// A black 48×48 JPEG in the cache directory is uploaded as 小明's portrait.
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		new DataService().uploadPhoto(picture.getPath(), new HashMap<String, String>());
		// Logging in again after the upload and starting the poller, so that 小红's reply reaches
		// the open conversation.
		loginAndStartService("小明");
		MessageSendActivity chat = conversationWithXiaohong();
		final ListView list = (ListView) chat.findViewById(R.id.message_list);
		send(chat, "我在车上");
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until 小明's own row has drawn his portrait.
				return list.getChildCount() == 1 && ((ImageView) list.getChildAt(0).findViewById(R.id.message_sender_photo)).getDrawable() != null;
			}
		});
		DefaultHttpClient phone = new DefaultHttpClient();
		post(phone, "user/login-j/", "email", "小红", "pwd", "123456");
		// Receiver 1 is 小明, whose conversation with 小红 is open.
		post(phone, "msg/send-j/", "receiver_id", "1", "content", "快到了");
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		});
		// deleting mine draws 小红's, who has no photo, in the row that showed my portrait
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Host.layoutAcross(list, new Runnable() {
			public void run() {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			}
		});
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1 && "小红 : 快到了".equals(Host.text(list.getChildAt(0), R.id.message_content));
			}
		});
		// The reused row must have dropped 小明's portrait, since 小红 has none.
		assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.message_sender_photo)).getDrawable());
	}

	@Test
	public void eachMessageIsStoredOnceAndTheBadgeCountsThemUntilTheTabOpens() throws Exception {
		loginAndStartService("小红");
		final TextView badge = (TextView) tabs.findViewById(R.id.new_msg_count);
		sendFromOtherPhone("你好");
		sendFromOtherPhone("在吗");
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two messages have arrived, and the badge counts both.
				return "2".equals(badge.getText().toString());
			}
		});
		// A later poll brings the third message and nothing twice.
		sendFromOtherPhone("我到了");
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "3".equals(badge.getText().toString());
			}
		});
		// The stored unread count agrees with the badge: no message was stored twice.
		assertEquals(3, MessageHelper.getInstance().getUnReadCount());

		ListView rows = (ListView) messagesTab().findViewById(R.id.message_list);
		// Opening the messages tab hides the badge's view.
		assertEquals(View.GONE, tabs.findViewById(R.id.new_msg_count_view).getVisibility());
		waitForRows(rows, 1);
		// All three messages form one conversation row, counted 3 and showing the latest content.
		assertEquals("小明 (3)", rowText(rows, 0, R.id.message_usermsg_username));
		assertEquals("我到了", rowText(rows, 0, R.id.message_usermsg_content));
	}

	@Test
	public void aSystemNoticeArrivesAsTheAppsConversation() {
		loginAndStartService("小红");
		// A system notice posted on the server reaches the app through the same poller.
		StubServer.postNotice("81路今晚改道");
		final TextView badge = (TextView) tabs.findViewById(R.id.new_msg_count);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(badge.getText().toString());
			}
		});
		ListView rows = (ListView) messagesTab().findViewById(R.id.message_list);
		waitForRows(rows, 1);
		// The notice is listed as a conversation from 乘车宝.
		assertEquals("乘车宝 (1)", rowText(rows, 0, R.id.message_usermsg_username));
		assertEquals("81路今晚改道", rowText(rows, 0, R.id.message_usermsg_content));
	}
}
