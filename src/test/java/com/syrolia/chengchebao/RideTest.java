/*
 * Robolectric tests that drive the check-in screen, the waiting room and the main page's ride
 * buttons, then compare what the screens show with the stored status and with what the server
 * lists. setUp gives every test the same location fix, and main() must run first so the lines are
 * loaded before anything else. Check-ins follow one path: a main-page button opens SignActivity,
 * complete and pick fill its fields, sign_post opens WaitingActivity, and room() returns its tab.
 * ride() writes a waiting status directly, so later tests can skip the check-in; a resume of the
 * main page is needed before it reads that status.
 */
package com.syrolia.chengchebao;

import static com.syrolia.chengchebao.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import com.syrolia.chengchebao.activity.LogoActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.activity.RoomActivity;
import com.syrolia.chengchebao.activity.SignActivity;
import com.syrolia.chengchebao.activity.WaitingActivity;
import com.syrolia.chengchebao.cond.Sign;
import com.syrolia.chengchebao.cond.SignList;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;

/** Check-in while waiting or on the bus, and the waiting room. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
	@Before
	public void setUp() {
		Host.prepare();
		// Every test starts from this one fix; the check-in's location text and the nearby stop
		// list are expected to come from it.
		Host.locate(31.212984, 121.593595);
	}

	@Test
	public void waitingCheckInPostsTheSignAndOpensTheWaitingScreen() throws Exception {
		// checkIn picks the third stop and the last destination, which these assertions expect to
		// be 张江高科站 and 陆家嘴站.
		final SignActivity sign = checkIn(main(), "81");
		// Posting before the location text is filled would send the sign without it, so the test
		// waits for the street name to appear first.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(sign, R.id.location_str).contains("张江路");
			}
		});
		click(sign, R.id.sign_post);

		RoomActivity room = room(Host.follow(WaitingActivity.class));
		assertTrue(sign.isFinishing());
		assertEquals("81路", text(room, R.id.line_name));
		assertEquals("上行", text(room, R.id.line_direction));
		final JSONObject posted = lastSignOnServer(0);
		assertEquals("81路|张江高科站|陆家嘴站", posted.getString("line") + "|" + posted.getString("cur_station") + "|"
				+ posted.getString("dst_station"));
		// The stored status can be updated after the room has opened, so the test polls until its
		// wait sign id matches the sign the server has.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return UserHelper.getCurrentStatus().getWait_sign_id() == posted.getLong("sign_id");
			}
		});
		Status status = UserHelper.getCurrentStatus();
		assertEquals(0, status.getCurrent_status());
		assertEquals("81路(上行)", status.getCurrent_busline_fullname());
		// Possible signs come back as a list, so the test scans it for the same line, stop and
		// destination that were just posted.
		boolean habit = false;
		for (Sign h : new DataService().getPossibleSign(UserHelper.getCityId(), 0, 0))
			habit |= "81路|张江高科站|陆家嘴站".equals(h.getLine() + "|" + h.getCur_station() + "|" + h.getDst_station());
		assertTrue(habit);
	}

	@Test
	public void onBusCheckInHidesTheStopRows() throws Exception {
		// This button opens the check-in with sign_type 1, as
		// rideButtonsChooseBetweenCheckInAndTheWaitingScreen asserts.
		click(main(), R.id.sign_driving);
		SignActivity sign = shown(Host.follow(SignActivity.class));
		assertEquals(View.GONE, sign.findViewById(R.id.sign_bus_stop_view).getVisibility());
		click(sign, R.id.nearby);
		// With the stop rows hidden, the current stop comes from the first row of the nearby list;
		// it appears below as cur_station.
		pick(R.id.nearby_list, 0);
		click(sign, R.id.sign_dst_intro_dropdown);
		pick(R.id.dialog_list, -1);
		click(sign, R.id.sign_post);

		RoomActivity room = room(Host.follow(WaitingActivity.class));
		assertEquals(View.VISIBLE, room.findViewById(R.id.on_bus).getVisibility());
		JSONObject posted = lastSignOnServer(1);
		assertEquals("碧波路高斯路", posted.getString("cur_station"));
		Status status = UserHelper.getCurrentStatus();
		assertEquals(1, status.getCurrent_status());
		// The status keeps the full name, such as "81路(上行)", while the sign keeps the short one,
		// so the full name is shortened before the two are compared.
		assertEquals(posted.getString("line"), Utils.toSimpleLineName(status.getCurrent_busline_fullname()));
	}

	@Test
	public void arrivingInTheRoomEndsTheRideAndStoresTheTrip() throws Exception {
		MainTabActivity main = main();
		ride("610路(上行)", 0);
		// The main page reads the status written by ride() only on resume; without this call the
		// waiting button would still open the check-in.
		new Instrumentation().callActivityOnResume(main);
		click(main, R.id.sign_waiting);
		WaitingActivity waiting = Host.follow(WaitingActivity.class);
		final RoomActivity room = room(waiting);
		// A price text and a waiting clock that has moved off "00" show that the room has loaded
		// the line and started counting.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "2元(空调车)".equals(text(room, R.id.line_prices)) && !"00".equals(text(room, R.id.waiting_seconds));
			}
		});

		click(room, R.id.line_panel);
		assertEquals("610路", text(waiting.getLocalActivityManager().getActivity("tab_line"), R.id.line_name));

		click(room, R.id.start_driving);
		assertEquals(View.VISIBLE, room.findViewById(R.id.on_bus).getVisibility());
		assertEquals("610路", lastSignOnServer(1).getString("line"));
		// Trips are counted before arriving, so the test can wait until exactly one more trip has
		// been stored.
		final int trips = new DataService().getRouteList().size();
		click(room, R.id.arrive);
		assertTrue(waiting.isFinishing());
		assertEquals(2, UserHelper.getCurrentStatus().getCurrent_status());
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new DataService().getRouteList().size() == trips + 1;
			}
		});
		// Index 0 is expected to be the newest trip, which is the one that just ended.
		Route trip = new DataService().getRouteList().get(0);
		assertEquals("610路", trip.getLineName());
		assertTrue(trip.getStartGetonTime() != null);
		assertEquals("610路", lastSignOnServer(2).getString("line"));

		// Back on the main page, the next ride's room shows its own line's fare, not the last one's.
		new Instrumentation().callActivityOnResume(main);
		// After arriving the status is 2, so the waiting line on the main page is hidden and the
		// waiting button leads to a new check-in.
		assertEquals(View.GONE, main.findViewById(R.id.on_wait_mystat).getVisibility());
		click(checkIn(main, "81"), R.id.sign_post);
		final RoomActivity next = room(Host.follow(WaitingActivity.class));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !"".equals(text(next, R.id.line_prices));
			}
		});
		// The first room showed "2元(空调车)" for 610路; this room must show its own line's fare
		// instead of keeping the old text.
		assertEquals("2元", text(next, R.id.line_prices));
	}

	@Test
	public void aClosedWaitingRoomsClockStops() throws Exception {
		MainTabActivity main = main();
		ride("81路(上行)", 0);
		new Instrumentation().callActivityOnResume(main);
		// Bound service connections are counted before the waiting screen opens; after it has been
		// destroyed the count must be back to this number.
		int bound = shadowOf(Host.app()).getBoundServiceConnections().size();
		click(main, R.id.sign_waiting);
		WaitingActivity waiting = Host.follow(WaitingActivity.class);
		final RoomActivity room = room(waiting);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !"00".equals(text(room, R.id.waiting_seconds));
			}
		});
		click(room, R.id.NavigationLeftButton);
		assertTrue(waiting.isFinishing());
		// The finished screen is destroyed by hand, as Android would do; only after that should
		// the room stop its clock and unbind.
		new Instrumentation().callActivityOnDestroy(waiting); // Android's part once a screen has finished
		// The short sleep and the idle let any pending clock update land before the text is read,
		// so the later comparison doesn't catch a late tick.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		String shown = text(room, R.id.waiting_seconds);
		Thread.sleep(2500); // the service goes on counting the wait
		shadowOf(Looper.getMainLooper()).idle();
		// The clock text must be the same after 2.5 seconds, which is more than two one-second
		// ticks, so a clock that was still running would fail here.
		assertEquals(shown, text(room, R.id.waiting_seconds));
		assertEquals(bound, shadowOf(Host.app()).getBoundServiceConnections().size());
	}

	@Test
	public void aCheckInWithoutALineIsRefused() {
		SignActivity sign = open(new Intent().putExtra("sign_type", 0));
		// Asking for stops before a line is set only shows a toast and opens no dialog.
		click(sign, R.id.sign_bus_stop_dropdown);
		assertEquals("请先输入线路名称！", ShadowToast.getTextOfLatestToast());
		click(sign, R.id.sign_post);
		assertEquals("请选择线路！", ShadowToast.getTextOfLatestToast());
		assertFalse(sign.isFinishing());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// A refused check-in leaves the stored status at 2, which it had before the test.
		assertEquals(2, UserHelper.getCurrentStatus().getCurrent_status());
	}

	@Test
	public void rideButtonsChooseBetweenCheckInAndTheWaitingScreen() {
		MainTabActivity main = main();
		ride("81路(上行)", 0);
		new Instrumentation().callActivityOnResume(main);
		assertEquals("正在等待 81路", text(main, R.id.on_wait_mystat));
		click(main, R.id.sign_waiting);
		assertEquals(WaitingActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		// The driving button opens a check-in even while the user is waiting; only sign_type 1
		// marks it as on the bus.
		click(main, R.id.sign_driving);
		assertEquals(1, shadowOf(Host.app()).getNextStartedActivity().getIntExtra("sign_type", -1));

		// A ride checked in over two hours ago counts as finished.
		ride("81路(上行)", 121);
		new Instrumentation().callActivityOnResume(main);
		assertEquals(View.GONE, main.findViewById(R.id.on_wait_mystat).getVisibility());
		click(main, R.id.sign_waiting);
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SignActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("sign_type", -1));
	}

	@Test
	public void aLineGivenByTheSenderCanStillBeChanged() {
		SignActivity sign = open(new Intent().putExtra("sign_type", 0).putExtra("sign_line", "81路(上行)"));
		// The extra holds the full name, but the field shows the short name.
		assertEquals("81路", text(sign, R.id.sign_bus_line));
		complete(sign, R.id.sign_bus_line, "92", 0);
		assertEquals("92路", text(sign, R.id.sign_bus_line));
	}

	@Test
	public void aDebugBuildShowsTheLocationDebugInfoOnMenuWithoutACellOrWifi() {
		SignActivity sign = open(new Intent().putExtra("sign_type", 0));
		AutoLog.debugMode = true; // a debug build, on a device without a SIM
		try {
			sign.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		} finally {
			// The flag is static, so it is reset even if the key event throws; otherwise later
			// tests would run in debug mode.
			AutoLog.debugMode = false;
		}
		String info = ShadowToast.getTextOfLatestToast();
		// The toast text is the assertion message, so a failure prints what was actually shown.
		assertTrue(info, info.contains("cid=-1,lac=-1") && info.contains("Wifi信息：已关闭"));
	}

	/**
	 * Starts the app from its logo screen and waits until LocalMemory holds at least one line; the
	 * line completion and the check-in both read from it.
	 */
	private static MainTabActivity main() {
		Host.open(LogoActivity.class, null);
		MainTabActivity tabs = Host.follow(MainTabActivity.class);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LocalMemory.getInstance().getLines() != null && LocalMemory.getInstance().getLines().size() > 0;
			}
		});
		return tabs;
	}

	/** Opens the check-in as the sender's Intent asks, after the app has started. */
	private static SignActivity open(Intent intent) {
		main();
		// main() runs first, so the app's data is loaded; setClass points the sender's Intent at
		// SignActivity while keeping its extras.
		return shown(Host.open(SignActivity.class, intent.setClass(Host.app(), SignActivity.class)));
	}

	/** From the main page's "waiting" button: completes the line, picks the third stop and the last one. */
	private static SignActivity checkIn(MainTabActivity main, String typed) {
		// With no current ride, this button opens the check-in with sign_type 0.
		click(main, R.id.sign_waiting);
		SignActivity sign = shown(Host.follow(SignActivity.class));
		complete(sign, R.id.sign_bus_line, typed, 0);
		click(sign, R.id.sign_bus_stop_dropdown);
		// Index 2 is the third stop of the line picked above, and -1 below stands for the last
		// destination.
		pick(R.id.dialog_list, 2);
		click(sign, R.id.sign_dst_intro_dropdown);
		pick(R.id.dialog_list, -1);
		return sign;
	}

	/** The user waits at 张江高科站 for this line since a check-in so many minutes ago. */
	private static void ride(String fullname, int minutesAgo) {
		Status s = UserHelper.getCurrentStatus();
		s.setCurrent_status(0);
		s.setCurrent_busline(Utils.toSimpleLineName(fullname));
		s.setCurrent_busline_fullname(fullname);
		s.setCurrent_stop("张江高科站");
		s.setCurrent_dest("龙阳路地铁站");
		// The minutes are multiplied as a long: 121 minutes gives 7,260,000 ms before current
		// time, and the status stores that time as a "yyyy-MM-dd HH:mm:ss" string.
		s.setUpdate_status_time(Utils.dateToString(new Date(System.currentTimeMillis() - minutesAgo * 60000L), "yyyy-MM-dd HH:mm:ss"));
		UserHelper.saveCurrentStatus(s);
	}

	private static RoomActivity room(WaitingActivity waiting) {
		// The room is a child activity that WaitingActivity hosts under the tab id "tab_room".
		return (RoomActivity) waiting.getLocalActivityManager().getActivity("tab_room");
	}

	/** The window of a started screen is visible and focused, as on a device (a completion list needs both). */
	private static <T extends Activity> T shown(T activity) {
		View decor = activity.getWindow().getDecorView();
		// The attach info is not public, so its window visibility is set through reflection.
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
		((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(true);
		return activity;
	}

	/** Types into a completion field (again, until the screen has loaded what it completes from) and taps a row of its list. */
	private static void complete(Activity screen, int id, final String typed, int row) {
		// The field takes focus first, because the completion popup is only shown for a focused
		// field.
		final AutoCompleteTextView field = (AutoCompleteTextView) screen.findViewById(id);
		field.requestFocus();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (field.isPopupShowing())
					return true;
				// Until the lines are loaded, typing opens no popup, so each round types the text
				// again to start a new filter.
				field.setText(typed);
				return false;
			}
		});
		// The popup list is private to AutoCompleteTextView, so it is read through reflection.
		ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
		shadowOf(list).performItemClick(row);
	}

	/** Taps a row (-1: the last) of the list in the dialog that the last click opened. */
	private static void pick(final int listId, int row) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(listId) != null;
			}
		});
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
		// -1 is turned into the last row: with 5 rows it taps row 4.
		shadowOf(list).performItemClick(row < 0 ? list.getAdapter().getCount() - 1 : row);
	}

	/**
	 * Clicks the view, then calls waitFor with a condition that is true at once, so the only
	 * effect is whatever waitFor does before its first check.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
	}

	/** The newest sign the server lists in this state (0 waiting, 1 on the bus, 2 arrived), once there is one. */
	private static JSONObject lastSignOnServer(int sign_status) throws Exception {
		final SignList cond = new SignList();
		cond.setCity_id(UserHelper.getCityId());
		cond.setSign_status(sign_status);
		// The callback cannot assign a local variable, so the result is kept in a one-element
		// array.
		final JSONArray[] signs = new JSONArray[1];
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				signs[0] = new DataService().listsign(cond).getJSONArray("signs");
				return signs[0].length() > 0;
			}
		});
		// Waits until the list has at least one sign, so index 0 always exists here.
		return signs[0].getJSONObject(0);
	}

}
