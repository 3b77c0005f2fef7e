/*
 * Robolectric tests drive the trip screen's comment and evaluation boards, and the "my comments"
 * screen, against StubServer. Each test starts from wiped storage and a fresh database holding a
 * saved waiting status on 81路 in city 310000. It registers riders or posts for others through
 * DataService, then opens WaitingActivity on a tab and works with the tab's inner activity by
 * typing, tapping, pulling and scrolling. Loading is asynchronous and rows are bound only when the
 * main looper's clock runs, so every action is followed by awaitRows, draw or Host.settle before
 * anything is read.
 */
package com.syrolia.chengchebao;

import static com.syrolia.chengchebao.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.syrolia.chengchebao.activity.MessageSendActivity;
import com.syrolia.chengchebao.activity.UserActivity;
import com.syrolia.chengchebao.activity.UserCommentActivity;
import com.syrolia.chengchebao.activity.WaitingActivity;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.cond.UserRegister;
import com.syrolia.chengchebao.helper.DatabaseHelper;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.util.Utils;

import stubserver.StubServer;

/** The line's comments and evaluations in the trip screen, and "my comments". */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Both storage trees are removed so that no comment page cached by an earlier test can be
		// served from disk.
		Host.deleteTree(new File(DatabaseHelper.INTERNAL_STORAGE_PATH));
		Host.deleteTree(new File(DatabaseHelper.EXTERNAL_STORAGE_PATH, DatabaseHelper.APPNAME));
		// The database is created only after the deletions, so it is never wiped away again.
		DatabaseHelper.getInstance().create();
		// 310000 is the same city that register and othersPost use, so every post lands on the
		// board this status points at.
		UserHelper.putCurrentCityId(310000);
		// What SignActivity saves when a rider checks in as waiting at 张江高科站 for 81路.
		Status s = UserHelper.getCurrentStatus();
		s.setCurrent_busline("81路");
		s.setCurrent_stop("张江高科站");
		s.setCurrent_dest("陆家嘴站");
		// The status time is set to the current moment in the format Utils.dateToString is given.
		s.setUpdate_status_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
		UserHelper.saveCurrentStatus(s);
	}

	@Test
	public void commentsOfTwoRidersShowOnEachOthersScreenNewestFirst() {
		// register logs the rider in and saves them locally, so every screen opened afterwards
		// acts as 小张 until the next register.
		User zhang = register("小张");
		// tab opens a new WaitingActivity and returns the embedded activity of the chosen tab, not
		// the host.
		Activity screenA = tab(R.id.waiting_room, "tab_comment2");
		ListView listA = (ListView) screenA.findViewById(R.id.waiting_info_list);
		assertEquals("81路 上的留言", ((TextView) screenA.findViewById(R.id.NavigationTitle)).getText().toString());
		comment(screenA, "车怎么还没来");
		// awaitRows counts only data rows, so 1 here means the single comment, not the header and
		// footer.
		awaitRows(listA, 1);
		assertEquals(Arrays.asList("小张"), shown(listA, R.id.account_name));
		assertFalse(shown(listA, R.id.comment_date).get(0).isEmpty());

		register("小李");
		// A new trip screen is opened for 小李, and its first load already holds 小张's comment.
		Activity screenB = tab(R.id.waiting_room, "tab_comment2");
		ListView listB = (ListView) screenB.findViewById(R.id.waiting_info_list);
		assertEquals(Arrays.asList("车怎么还没来"), shown(listB, R.id.comment_content));
		comment(screenB, "刚过去一辆");
		awaitRows(listB, 2);
		// Rows are newest first: 小李's reply sits above 小张's.
		assertEquals(Arrays.asList("刚过去一辆", "车怎么还没来"), shown(listB, R.id.comment_content));
		assertEquals(Arrays.asList("小李", "小张"), shown(listB, R.id.account_name));

		// Screen A does not update by itself; it gets the second comment only through a
		// pull-to-refresh.
		pull(listA);
		awaitRows(listA, 2);
		assertEquals(Arrays.asList("刚过去一辆", "车怎么还没来"), shown(listA, R.id.comment_content));

		// A long press on one's own comment offers nothing; on another rider's, a message to them.
		ShadowAlertDialog.reset();
		// Position 0 is the refresh header, so position 1 is 小李's own newest comment and position
		// 2 is 小张's.
		longPress(listB, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		longPress(listB, 2);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the menu is the one that starts MessageSendActivity.
		shadowOf(menu).clickOnItem(0);
		Intent message = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MessageSendActivity.class.getName(), message.getComponent().getClassName());
		// The intent must carry the id and name of the comment's author, 小张, not those of the
		// viewer.
		assertEquals(zhang.getUser_id(), message.getLongExtra(MessageSendActivity.KEY_OF_USER_ID, 0));
		assertEquals("小张", message.getStringExtra(MessageSendActivity.KEY_OF_USER_NAME));
	}

	@Test
	public void evaluationPostedShowsInTheList() {
		register("小张");
		Activity screen = tab(R.id.evaluate, "tab_evaluate");
		ListView list = (ListView) screen.findViewById(R.id.evaluate_list);
		screen.findViewById(R.id.Write).performClick();
		// The tab activity's parent is WaitingActivity, which owns the tab bar that the compose
		// page hides.
		View tabs = screen.getParent().findViewById(R.id.MainTabs);
		assertEquals(View.GONE, tabs.getVisibility());
		((Spinner) screen.findViewById(R.id.evalute_waiting)).setSelection(2);
		((Spinner) screen.findViewById(R.id.evalute_crowded)).setSelection(3);
		((Spinner) screen.findViewById(R.id.evalute_comfort)).setSelection(1);
		((RatingBar) screen.findViewById(R.id.comment_score)).setRating(4);
		((EditText) screen.findViewById(R.id.evaluate_content)).setText("司机开得很稳");
		// Drawing lets posted work, such as the spinners' selection callbacks, run before the
		// pause and resume, so the choices are in place when the screen comes back.
		draw();
		// the screen goes off and on again before the rider sends it
		Instrumentation device = new Instrumentation();
		// The hosting activity is paused and resumed, and the evaluation sent afterwards must
		// still carry the choices made before.
		device.callActivityOnPause(screen.getParent());
		device.callActivityOnResume(screen.getParent());
		screen.findViewById(R.id.like).performClick();
		awaitRows(list, 1);

		// Child 0 is the header, so child 1 is the newest row.
		View row = list.getChildAt(1);
		assertEquals("司机开得很稳", text(row, R.id.comment_content));
		assertEquals("小张", text(row, R.id.account_name));
		// Spinner index 2 for waiting, 3 for crowded and 1 for comfort are expected to show these
		// three labels.
		assertEquals("5到10分钟", text(row, R.id.waiting));
		assertEquals("挤爆了", text(row, R.id.crowded));
		assertEquals("一般，像挤公交", text(row, R.id.comfort));
		// No choice was made that could set the thief label, so it stays hidden.
		assertEquals(View.GONE, row.findViewById(R.id.thief_view).getVisibility());
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.comment_score)).getRating(), 0);
		// Back on the list, the trip screen's tabs are there again.
		assertEquals(View.VISIBLE, tabs.getVisibility());

		// An evaluation with nothing chosen shows none of the labels, in whichever row it is drawn.
		screen.findViewById(R.id.Write).performClick();
		((Spinner) screen.findViewById(R.id.evalute_waiting)).setSelection(0);
		((Spinner) screen.findViewById(R.id.evalute_crowded)).setSelection(0);
		((Spinner) screen.findViewById(R.id.evalute_comfort)).setSelection(0);
		((EditText) screen.findViewById(R.id.evaluate_content)).setText("没什么可说");
		// Every spinner is at index 0, meaning nothing chosen.
		draw();
		screen.findViewById(R.id.like).performClick();
		awaitRows(list, 2);
		// The new evaluation is now the top row, and its view may be the one that drew the first
		// evaluation, so labels left over from that drawing must be hidden again.
		row = list.getChildAt(1);
		assertEquals("没什么可说", text(row, R.id.comment_content));
		// Each label view must be GONE, not only left empty.
		for (int label : new int[] { R.id.waiting_view, R.id.crowded_view, R.id.thief_view, R.id.comfort_view })
			assertEquals(View.GONE, row.findViewById(label).getVisibility());
	}

	@Test
	public void aLayoutWhileAPageLoadsMeetsTheListAsItsAdapterLastTold() throws Exception {
		final ListView list = (ListView) tab(R.id.evaluate, "tab_evaluate").findViewById(R.id.evaluate_list);
		// The first, empty page is allowed to finish before the other riders post.
		Host.settle();
		// The three evaluations are on the server but not yet in the list, so only the refresh
		// below can bring them.
		othersPost(2, 3);
		// Host.layoutAcross wraps the refresh click; as the test's name says, a layout runs while
		// the page loads, and the list must still end with three rows.
		Host.layoutAcross(list, new Runnable() {
			public void run() {
				list.getChildAt(0).performClick(); // the refresh header
			}
		});
		awaitRows(list, 3);
	}

	@Test
	public void theFooterStillAnswersAfterAWholePageFromTheCache() {
		// 45 comments (special 6) and 45 evaluations (special 2) make two full pages of 20 and a
		// last page of 5.
		othersPost(6, 45);
		othersPost(2, 45);
		// Each entry holds the tab button id, the tab tag and the list id of one board.
		for (Object[] board : new Object[][] { { R.id.waiting_room, "tab_comment2", R.id.waiting_info_list },
				{ R.id.evaluate, "tab_evaluate", R.id.evaluate_list } }) {
			ListView list = (ListView) tab((Integer) board[0], (String) board[1]).findViewById((Integer) board[2]);
			awaitRows(list, 20);
			// This second page of 20 comes from the server and is stored in the cache.
			more(list, 40); // from the server, which fills the cache
			// A fresh trip screen is opened so that its second page can be read from the cache.
			list = (ListView) tab((Integer) board[0], (String) board[1]).findViewById((Integer) board[2]);
			awaitRows(list, 20);
			View footer = more(list, 40); // a whole page from the cache
			// A page served from the cache must still end the footer's progress spinner.
			assertEquals(View.GONE, footer.findViewById(R.id.pull_to_refresh_more_progress).getVisibility());
			// The cache holds only 40, so the last five come from the server; this shows that the
			// footer still answers.
			more(list, 45); // the cache has no more: the server's last five
		}
	}

	@Test
	public void aRefreshWithAFewNewerKeepsTheFooterAndAnEmptyOlderPageEndsIt() {
		othersPost(6, 40);
		othersPost(2, 40);
		// The same check runs on the comment board and then on the evaluation board, each holding
		// 40 posts.
		fewNewerThenTheEnd(6, tab(R.id.waiting_room, "tab_comment2"), R.id.waiting_info_list);
		fewNewerThenTheEnd(2, tab(R.id.evaluate, "tab_evaluate"), R.id.evaluate_list);
	}

	/** 20 of 40 shown, one rider posts and the list is pulled; the footer brings the other 20, then an empty page. */
	private static void fewNewerThenTheEnd(int special, Activity screen, int listId) {
		final ListView list = (ListView) screen.findViewById(listId);
		awaitRows(list, 20);
		// One post newer than everything shown; the pull then brings the list to 21 rows.
		othersPost(special, 1);
		pull(list);
		awaitRows(list, 21);
		// The footer brings the 20 older rows: 21 + 20 = 41.
		more(list, 41);
		// The next page is empty, so the count stays at 41.
		more(list, 41); // the server has no older ones
		// An empty older page ends the list, and the footer is removed.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0;
			}
		});
	}

	@Test
	public void aRefreshAndAMoreThatFailWithTheNetworkDownLeaveTheRefreshButtonWorking() {
		// Only 20 posts, so the first page already holds them all.
		othersPost(6, 20);
		othersPost(2, 20);
		for (Object[] board : new Object[][] { { R.id.waiting_room, "tab_comment2", R.id.waiting_info_list, 6 },
				{ R.id.evaluate, "tab_evaluate", R.id.evaluate_list, 2 } }) {
			Activity screen = tab((Integer) board[0], (String) board[1]);
			ListView list = (ListView) screen.findViewById((Integer) board[2]);
			awaitRows(list, 20);
			// With the stub server offline, the Refresh tap fails.
			StubServer.setOffline(true);
			screen.findViewById(R.id.Refresh).performClick();
			Host.settle();
			// The header is fetched through the adapter at position 0, whatever the list currently
			// shows as its first child.
			View header = list.getAdapter().getView(0, null, list); // the pull header, done
			assertEquals(View.GONE, header.findViewById(R.id.pull_to_refresh_progress).getVisibility());
			// With the network down the count stays at 20.
			more(list, 20);
			// Two settles let the failed cache lookup and the failed server request both finish.
			Host.settle(); // the cache has no older page: the server is asked, and fails
			Host.settle();
			StubServer.setOffline(false);
			// Back online, one new post; Refresh must still work and bring 21 rows.
			othersPost((Integer) board[3], 1);
			screen.findViewById(R.id.Refresh).performClick();
			awaitRows(list, 21);
		}
	}

	@Test
	public void aReusedRowShowsNoOtherRidersPortrait() throws Exception {
		// No one is logged in yet, so these 12 posts on each board carry no rider and no portrait.
		othersPost(6, 12);
		othersPost(2, 12);
		register("小张");
		File picture = new File(Host.app().getCacheDir(), "portrait.jpg");
		// A blank 48×48 JPEG is written to the cache directory and uploaded as 小张's portrait; the
		// empty map adds no other parameters.
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		new DataService().uploadPhoto(picture.getPath(), new HashMap<String, String>());
		// These single posts are made while 小张 is logged in, so they become the newest row on each
		// board, the one noOtherPortrait expects to show his portrait.
		othersPost(6, 1);
		othersPost(2, 1);
		// 小李 views the boards, so 小张's portrait belongs to another rider.
		register("小李");
		noOtherPortrait(tab(R.id.waiting_room, "tab_comment2"), R.id.waiting_info_list);
		noOtherPortrait(tab(R.id.evaluate, "tab_evaluate"), R.id.evaluate_list);
	}

	/** 小张's row on top shows his portrait; scrolling down, the anonymous rows that reuse its view show none. */
	private static void noOtherPortrait(Activity screen, int listId) {
		final ListView list = (ListView) screen.findViewById(listId);
		// 12 anonymous rows plus 小张's one.
		awaitRows(list, 13);
		// The portrait loads asynchronously, so the test waits until the top row (child 1, below
		// the header) has a drawable.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) list.getChildAt(1).findViewById(R.id.account_portrait)).getDrawable() != null;
			}
		});
		// Each pass checks every bound row, then scrolls half a screen, so rows whose views were
		// reused are checked after rebinding.
		while (true) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				// Header and footer have no account_name and are skipped.
				if (row.findViewById(R.id.account_name) != null && !"小张".equals(text(row, R.id.account_name)))
					assertNull(((ImageView) row.findViewById(R.id.account_portrait)).getDrawable());
			}
			// getCount includes the header and footer, so the loop stops once the footer is in
			// view.
			if (list.getLastVisiblePosition() == list.getCount() - 1)
				break;
			list.scrollListBy(list.getHeight() / 2);
			draw();
		}
	}

	@Test
	public void myCommentsListOnlyMineAndTheFooterLoadsNewerOnes() {
		register("小张");
		Activity screenA = tab(R.id.waiting_room, "tab_comment2");
		comment(screenA, "车怎么还没来");
		awaitRows((ListView) screenA.findViewById(R.id.waiting_info_list), 1);
		register("小李");
		Activity screenB = tab(R.id.waiting_room, "tab_comment2");
		comment(screenB, "刚过去一辆");
		awaitRows((ListView) screenB.findViewById(R.id.waiting_info_list), 2);

		// Host.open starts the profile screen, and Host.follow takes the activity started by the
		// user_comment tap.
		UserActivity profile = Host.open(UserActivity.class, new Intent(Host.app(), UserActivity.class));
		profile.findViewById(R.id.user_comment).performClick();
		UserCommentActivity mine = Host.follow(UserCommentActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.comment_list);
		draw();
		assertEquals("我的乘论", ((TextView) mine.findViewById(R.id.NavigationTitle)).getText().toString());
		// Only the current rider's comments are listed, so 小张's comment is absent.
		assertEquals(Arrays.asList("刚过去一辆"), shown(list, R.id.comment_content));
		assertEquals(Arrays.asList("81路"), shown(list, R.id.line_name));
		// Each row also shows the line and the sign status that was saved in setUp.
		assertEquals(Arrays.asList("等候"), shown(list, R.id.sign_status));

		comment(screenB, "车来了");
		awaitRows((ListView) screenB.findViewById(R.id.waiting_info_list), 3);
		// The last child is the footer; on this screen it loads newer comments.
		list.getChildAt(list.getChildCount() - 1).performClick();
		awaitRows(list, 2);
		assertEquals(Arrays.asList("车来了", "刚过去一辆"), shown(list, R.id.comment_content));
		// No footer is left once the newer page has loaded.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void myCommentsFooterWithTheNetworkDownClosesItsWaitDialogAndSaysSo() {
		register("小张");
		UserActivity profile = Host.open(UserActivity.class, new Intent(Host.app(), UserActivity.class));
		// Going offline before the tap makes both the opening fetch and the footer's fetch fail.
		StubServer.setOffline(true);
		profile.findViewById(R.id.user_comment).performClick();
		UserCommentActivity mine = Host.follow(UserCommentActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.comment_list);
		Host.settle(); // the opening fetch fails too
		draw();
		ShadowToast.reset();
		list.getChildAt(list.getChildCount() - 1).performClick();
		Host.settle();
		// The wait dialog opened by the footer must be closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The toast is the network-disconnected string followed by a full-width "！".
		assertEquals(mine.getString(R.string.err_network_disconnected) + "！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCommentWithoutTextIsRefusedByTheScreenOrTheServer() {
		Activity screen = tab(R.id.waiting_room, "tab_comment2");
		// Empty text is refused by the screen itself, and no request is sent.
		comment(screen, "");
		assertEquals(screen.getString(R.string.driving_comment_err_content_empty) + "！", ShadowToast.getTextOfLatestToast());
		// The toast count is recorded so that the next step can prove exactly one more toast.
		int toasts = ShadowToast.shownToastCount();
		// Whitespace passes the screen's check and reaches the server, which refuses it.
		comment(screen, "   ");
		Host.settle();
		// the server's refusal in its own words, not the app's network failure
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse("网络连接失败，稍后系统会再次尝试！".equals(ShadowToast.getTextOfLatestToast()));
		// The flipper stays on the compose page (child 1) after a refused post.
		assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.drivingCommentFlipper)).getDisplayedChild());
	}

	@Test
	public void theFooterPagesOlderCommentsAndEvaluationsFromTheServerWhenTheCacheHasNoMore() {
		othersPost(6, 25);
		othersPost(2, 25);
		olderPage(tab(R.id.waiting_room, "tab_comment2"), R.id.waiting_info_list);
		olderPage(tab(R.id.evaluate, "tab_evaluate"), R.id.evaluate_list);
	}

	/** Opens with an empty cache: the newest 20 from the server; the footer then brings the 5 older ones. */
	private static void olderPage(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		awaitRows(list, 20);
		// Newest first: the 25th post heads the list.
		assertEquals(Arrays.asList("第25条"), shown(list, R.id.comment_content).subList(0, 1));
		View footer = more(list, 25);
		// shown reads only rows in view, so the list is scrolled to the end to bind the oldest
		// rows.
		scrollToEnd(list);
		List<String> bottom = shown(list, R.id.comment_content);
		assertEquals(Arrays.asList("第2条", "第1条"), bottom.subList(bottom.size() - 2, bottom.size()));
		// The request for more has ended.
		assertEquals(View.GONE, footer.findViewById(R.id.pull_to_refresh_more_progress).getVisibility());
	}

	/** Scrolls to the end, taps the "more" footer and waits for the list to hold that many rows. */
	private static View more(ListView list, int rows) {
		// The footer is bound only when it is in view, so the list scrolls first.
		scrollToEnd(list);
		// With the list at its end, the last child is the footer.
		View footer = list.getChildAt(list.getChildCount() - 1);
		footer.performClick();
		awaitRows(list, rows);
		return footer;
	}

	/** Signs a rider up as RegisterActivity's Register task does: user/register-j, then login and the saved user. */
	private static User register(String name) {
		UserRegister ur = new UserRegister();
		ur.setEmail(name.hashCode() + "@example.com");
		ur.setPwd("123456");
		ur.setUsername(name);
		ur.setCity_id(310000);
		// The JSON returned by register is parsed into the User that is saved as the logged-in
		// rider.
		User u = JsonHelper.jsonToObject(new DataService().register(ur), User.class);
		UserHelper.setLogin();
		UserHelper.saveUserToLocal(u);
		return u;
	}

	/** Other riders' posts on 81路, sent as the screens' PostSignAdv sends them (special 6 comment, 2 evaluation). */
	private static void othersPost(int special, int n) {
		// Contents run from "第1条" to "第n条", so the last one posted is the newest and shows on top.
		for (int i = 1; i <= n; i++) {
			SignAdvance s = new SignAdvance();
			s.setCity_id(310000);
			s.setLine("81路");
			s.setSpecial(special);
			s.setContent("第" + i + "条");
			new DataService().putsign(s);
		}
	}

	/** The trip screen, as SignActivity opens it (no extras), on one of its tabs. */
	private static Activity tab(int tabId, String tag) {
		// Every call opens a new trip screen, so it loads afresh from the cache or the server.
		WaitingActivity w = Host.open(WaitingActivity.class, new Intent(Host.app(), WaitingActivity.class));
		w.findViewById(tabId).performClick();
		draw();
		// The tab's activity is looked up by its tag in the host's LocalActivityManager.
		return w.getLocalActivityManager().getActivity(tag);
	}

	/** Writes a comment on the board's compose page and sends it. */
	private static void comment(Activity screen, String text) {
		ViewFlipper flipper = (ViewFlipper) screen.findViewById(R.id.drivingCommentFlipper);
		// Child 0 is the list page; if the compose page is already showing, as after a refused
		// post, Write is not tapped again.
		if (flipper.getDisplayedChild() == 0)
			screen.findViewById(R.id.Write).performClick();
		((EditText) flipper.getCurrentView().findViewById(R.id.comment_content)).setText(text);
		screen.findViewById(R.id.Post).performClick();
	}

	/** Lets the frame clock run, so the lists lay out and bind the rows in view, as on a screen. */
	private static void draw() {
		// The paused main looper's clock is advanced by 100 ms, which runs the posted layout and
		// binding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits until the list has been told of n rows, then draws it. */
	private static void awaitRows(final ListView list, final int n) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getCount includes the header and footer views, which are subtracted to count
				// data rows only.
				return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n;
			}
		});
		draw();
	}

	/** Scrolls the list to its end as a finger would, bringing each row into view on the way. */
	private static void scrollToEnd(ListView list) {
		// getCount includes the footer, so scrolling ends when the footer is visible.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(list.getHeight() / 2);
			draw();
		}
	}

	/** The given text of each row in view, top to bottom. */
	private static List<String> shown(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		// Only children in view are read, not the whole adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(id);
			// Headers, footers and rows without that id are skipped.
			if (t != null)
				texts.add(((TextView) t).getText().toString());
		}
		return texts;
	}

	/** Drags the top of the list down by three header heights and lets go. */
	private static void pull(ListView list) {
		// Child 0 is the refresh header; for a 60 px header the drag goes from y = 10 to y = 190.
		float h = list.getChildAt(0).getHeight();
		long t = SystemClock.uptimeMillis();
		// All three events share one down time, and the move and the release come 50 ms apart.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + 3 * h, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10 + 3 * h, 0));
	}

	/** A long press on the row at that list position, as the list reports it. */
	private static void longPress(ListView list, int position) {
		// A list position becomes a child index by subtracting the first visible position; with
		// position 0 on top, index equals position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The listener is called directly, with the position also passed as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
	}
}
