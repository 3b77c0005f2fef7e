/*
 * Drives the guide, more, settings, account-binding and help screens end to end under Robolectric,
 * through the tab host that StartTest.start() opens. Each test begins from Host.prepare(), a fresh
 * device and stub server, with the device placed at one fix. Helpers then play the user's taps and
 * feed compass readings and new fixes. They wait on the main looper for toasts, alerts, dialogs
 * and distance text to appear. The guide screen's page is read from its ViewFlipper index, and
 * stored state is read back through UserHelper. Sensors must be registered before a screen opens,
 * and each new fix needs the clock moved on first (move).
 */
package com.syrolia.chengchebao;

import static com.syrolia.chengchebao.Host.waitToast;
import static com.syrolia.chengchebao.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.syrolia.chengchebao.activity.AppGuideActivity;
import com.syrolia.chengchebao.activity.GuideActivity;
import com.syrolia.chengchebao.activity.HelpActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.activity.MapShowActivity;
import com.syrolia.chengchebao.activity.MoreActivity;
import com.syrolia.chengchebao.activity.SettingActivity;
import com.syrolia.chengchebao.activity.SettingShareActivity;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Status;

/** The guide tab, the station compass guide, the more tab, settings, share binding, help. */
@RunWith(RobolectricTestRunner.class)
public class GuideMoreTest {
	@Before
	public void setUp() {
		Host.prepare();
		// Every test starts at this fix. The distances the tests expect are measured from it or
		// from later move() calls, and every fix carries 20 m accuracy.
		Host.locate(31.212984, 121.593595);
	}

	@Test
	public void placeSearchGuidesTowardsThePlaceAsTheDeviceMoves() {
		// Registered first, because the guide screen looks its sensors up when the tab creates it.
		Sensor[] sensors = compass();
		GuideActivity guide = guideTab(StartTest.start());
		// Only this test leaves the guide policy unagreed, so the notice shows as the tab opens.
		// The other tests set the flag beforehand and skip it.
		answer(DialogInterface.BUTTON_POSITIVE); // the usage notice
		assertTrue(UserHelper.isAgreeGuidePolicy());
		guide.findViewById(R.id.new_guide_address).performClick();
		((TextView) guide.findViewById(R.id.guide_address)).setText("东方明珠");
		guide.findViewById(R.id.new_guide_start2).performClick();
		// The search answers in a dialog holding the result list. The adapter's first row is built
		// on its own to read its address line.
		ListView places = (ListView) dialogWith(R.id.ListView_nav_search_list_poi).findViewById(R.id.ListView_nav_search_list_poi);
		assertEquals("地址:世纪大道1号", text(places.getAdapter().getView(0, null, places), R.id.poiAddress));
		shadowOf(places).performItemClick(0);
		// Flipper child 3 is the guiding page. As the other tests assert, 2 is the place search, 1
		// the bus line and 0 the first page.
		assertEquals(3, child(guide));
		assertEquals("东方明珠广播电视塔", text(guide, R.id.guide_target_name));

		// facing north, the dial stays and the pointer turns west-north-west, towards the place
		turn(sensors);
		// Both angles are the end angles of the views' animations (degrees), checked with 0.1 and
		// 1 degree tolerance.
		assertEquals(0, degrees(guide, R.id.compass_bg), 0.1);
		assertEquals(288, degrees(guide, R.id.compass_pt), 1);

		// Each move first runs two seconds of looper time, so consecutive fixes are not dropped as
		// too frequent.
		move(31.2388, 121.5005);
		assertDistance(guide, "120 米");
		move(31.2392, 121.5000);
		assertDistance(guide, "50 米");
		// The latitude line follows the device's latest fix. The accuracy is the 20 m that
		// Host.locate gives every fix.
		assertEquals("31.2392", text(guide, R.id.guide_target_lat));
		assertEquals("20 米", text(guide, R.id.guide_target_accuracy));

		// The right button hands the target to the map screen, which Host.follow creates from the
		// recorded intent.
		guide.findViewById(R.id.NavigationRightButton).performClick();
		MapShowActivity map = Host.follow(MapShowActivity.class);
		assertEquals("东方明珠广播电视塔", text(map, R.id.PoiAddress));
	}

	@Test
	public void noPlaceFoundSaysSo() {
		// Agreeing beforehand keeps the usage notice from opening over the guide tab.
		UserHelper.setAgreeGuidePolicy(true);
		GuideActivity guide = guideTab(StartTest.start());
		guide.findViewById(R.id.new_guide_address).performClick();
		((TextView) guide.findViewById(R.id.guide_address)).setText("火星基地");
		guide.findViewById(R.id.new_guide_start2).performClick();
		waitToast("附近没什么可去之处...！");
		// Nothing was found, so the screen stays on the place-search page instead of turning to 3.
		assertEquals(2, child(guide));
	}

	@Test
	public void aLineWithoutAStationIsRefusedAndANearbyStopIsGuidedTo() {
		UserHelper.setAgreeGuidePolicy(true);
		GuideActivity guide = guideTab(StartTest.start());
		guide.findViewById(R.id.new_guide_bus).performClick();
		((TextView) guide.findViewById(R.id.guide_bus_line)).setText("81路");
		guide.findViewById(R.id.new_guide_start1).performClick();
		// Read at once rather than waited for: the refusal toast is already there when the click
		// returns.
		assertEquals("请先选择线路和站点！", ShadowToast.getTextOfLatestToast());
		// Page 1, the bus-line page, stays shown.
		assertEquals(1, child(guide));

		// the search takes the next fix: where the user has walked to since the tab opened
		guide.findViewById(R.id.guide_bus_line_nearby).performClick();
		move(31.2386, 121.5008);
		// The first row of the nearby list is read from an adapter view built on its own.
		ListView nearby = (ListView) dialogWith(R.id.nearby_list).findViewById(R.id.nearby_list);
		assertEquals("陆家嘴站", text(nearby.getAdapter().getView(0, null, nearby), R.id.station));
		// Picking the stop fills the line and station fields, so the start click below succeeds.
		// The settle lets the pick's background work land first.
		shadowOf(nearby).performItemClick(0);
		Host.settle();
		assertEquals("81路", text(guide, R.id.guide_bus_line));
		guide.findViewById(R.id.new_guide_start1).performClick();
		Host.settle();
		assertEquals("81路 陆家嘴站", text(guide, R.id.guide_target_name));
		move(31.2400, 121.5000);
		// assertDistance polls until the screen shows 140 m for this fix.
		assertDistance(guide, "140 米");
	}

	@Test
	public void aTypedStationNotOnTheLineIsRefused() {
		UserHelper.setAgreeGuidePolicy(true);
		GuideActivity guide = guideTab(StartTest.start());
		guide.findViewById(R.id.new_guide_bus).performClick();
		guide.findViewById(R.id.guide_bus_line_nearby).performClick();
		move(31.2386, 121.5008);
		ListView nearby = (ListView) dialogWith(R.id.nearby_list).findViewById(R.id.nearby_list);
		shadowOf(nearby).performItemClick(0);
		Host.settle();
		((TextView) guide.findViewById(R.id.guide_bus_station)).setText("火星站");
		guide.findViewById(R.id.new_guide_start1).performClick();
		waitAlert("系统无法定位您指定的站点,请重新指定");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming the refusal returns to page 0 and leaves no guide point stored.
		assertEquals(0, child(guide));
		assertNull(UserHelper.getCurrentStatus().getGuidePoint());
	}

	@Test
	public void aSecondGuideWarnsNearAndAtItsTargetAgain() {
		UserHelper.setAgreeGuidePolicy(true);
		GuideActivity guide = guideTab(StartTest.start());
		guideToPlace(guide, "东方明珠");
		move(31.23898, 121.4998); // 80 m south of it
		waitAlert("您快要到达目标站点附近");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Stopping asks for confirmation. After it, the second guide must warn afresh, which the
		// near and at alerts below check.
		guide.findViewById(R.id.guide_stop).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);

		guideToPlace(guide, "外滩");
		// Near enough for the near alert only. The next move, 0.00045 degrees (about 50 m) further
		// north, brings the at alert.
		move(31.23928, 121.4906);
		waitAlert("您快要到达目标站点附近");
		move(31.23973, 121.4906); // 30 m
		waitAlert("您已经接近目标站点");
	}

	@Test
	public void theGuideToTheWaitingStopStartsWithTheRideAndStopsWhenItMovesOn() {
		UserHelper.setAgreeGuidePolicy(true);
		MainTabActivity tabs = StartTest.start();
		// Checked in as waiting before the tab opens, so the guide tab offers to guide to that
		// stop and the answer below accepts.
		waitAt("碧波路高斯路");
		GuideActivity guide = guideTab(tabs);
		answer(DialogInterface.BUTTON_POSITIVE); // guide to the stop
		assertEquals("92路 碧波路高斯路", text(guide, R.id.guide_target_name));
		move(31.2125, 121.5935);
		assertDistance(guide, "50 米");
		// A guide started from the check-in is marked automatic; the status change below must end
		// it.
		assertTrue(UserHelper.getCurrentStatus().getIsAutoGuide());

		Status riding = UserHelper.getCurrentStatus();
		// Status 1 is riding, against the 0 that waitAt stores for waiting.
		riding.setCurrent_status(1);
		UserHelper.saveCurrentStatus(riding);
		// Leaving and re-entering the guide tab makes it read the status again. With the ride
		// under way, the test expects the automatic guide dropped.
		tabs.findViewById(R.id.tab_main).performClick();
		tabs.findViewById(R.id.tab_guide).performClick();
		assertEquals(0, child(guide));
		assertNull(UserHelper.getCurrentStatus().getGuidePoint());
		assertFalse(UserHelper.getCurrentStatus().getIsAutoGuide());
	}

	@Test
	public void theStationCompassGuidesToTheRidesStop() {
		Sensor[] sensors = compass();
		StartTest.start();
		waitAt("碧波路高斯路");
		// Opened directly with an explicit intent rather than through a tap. The settle lets its
		// target lookup finish before the text is read.
		AppGuideActivity guide = Host.open(AppGuideActivity.class, new Intent(Host.app(), AppGuideActivity.class));
		Host.settle();
		assertEquals("碧波路高斯路", text(guide, R.id.guide_target_name));
		// 100 m from the set-up fix, before any move.
		assertEquals("100 米", text(guide, R.id.guide_target_distance));
		turn(sensors);
		// Only the pointer is checked here; the dial angle is not asserted.
		assertEquals(206, degrees(guide, R.id.compass_pt), 1);
		move(31.2125, 121.5935);
		assertDistance(guide, "50 米");
		guide.findViewById(R.id.NavigationRightButton).performClick();
		MapShowActivity map = Host.follow(MapShowActivity.class);
		assertEquals("碧波路高斯路", text(map, R.id.PoiAddress));
	}

	@Test
	public void theStationCompassOffersNoTargetForAStopNotOnTheLine() {
		compass();
		StartTest.start();
		// A stop name not on 92路: the screen shows no distance and hides the map button.
		waitAt("不存在站");
		AppGuideActivity guide = Host.open(AppGuideActivity.class, new Intent(Host.app(), AppGuideActivity.class));
		Host.settle();
		assertEquals("", text(guide, R.id.guide_target_distance));
		assertFalse(guide.findViewById(R.id.NavigationRightButton).getVisibility() == View.VISIBLE);
	}

	@Test
	public void withLocationOffTheGuidesShowNoDistance() {
		Sensor[] sensors = compass();
		UserHelper.setAgreeGuidePolicy(true);
		StartTest.start();
		// the user turns location off; the app's next start has no fix
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// Both providers go off before the restart, so the renewed location singletons start with
		// no last known fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Host.restart();
		GuideActivity guide = guideTab(StartTest.start());
		guideToPlace(guide, "东方明珠");
		// Readings are sent so the screen updates. With no fix, the distance stays empty.
		turn(sensors);
		assertEquals("", text(guide, R.id.guide_target_distance));

		waitAt("碧波路高斯路");
		AppGuideActivity station = Host.open(AppGuideActivity.class, new Intent(Host.app(), AppGuideActivity.class));
		Host.settle();
		turn(sensors);
		assertEquals("", text(station, R.id.guide_target_distance));
	}

	@Test
	public void theMoreTabsEntriesOpenTheirScreens() {
		MoreActivity more = moreTab();
		assertEquals("关于    乘车宝 1.0 版", text(more, R.id.help_about_version));
		more.findViewById(R.id.check_version).performClick();
		// Waited for rather than read at once, since the answer may come only after background
		// work.
		waitToast("当前已经为最新版本！");
		more.findViewById(R.id.setting).performClick();
		Host.follow(SettingActivity.class);
		more.findViewById(R.id.help).performClick();
		HelpActivity help = Host.follow(HelpActivity.class);
		assertEquals("关于    乘车宝 1.0 版", text(help, R.id.help_about_version));
	}

	@Test
	public void settingsAreStoredAndReadBack() {
		MoreActivity more = moreTab();
		more.findViewById(R.id.setting).performClick();
		SettingActivity settings = Host.follow(SettingActivity.class);
		// Defaults on a fresh device: auto record off, message sound on.
		assertFalse(checked(settings, R.id.setting_auto_record));
		assertTrue(checked(settings, R.id.setting_msg_sound));
		// Two options are clicked through their _v rows and two directly. All four must toggle and
		// store at once, as the UserHelper reads right after show.
		settings.findViewById(R.id.setting_auto_record_v).performClick();
		settings.findViewById(R.id.setting_auto_alert).performClick();
		settings.findViewById(R.id.setting_msg_sound_v).performClick();
		settings.findViewById(R.id.setting_msg_vibrate).performClick();
		assertTrue(UserHelper.isAutoRecord());
		assertTrue(UserHelper.isAutoAlert());
		assertFalse(UserHelper.isMsgSound());
		assertFalse(UserHelper.isMsgVibrate());
		// Opened again from the more tab, the new screen must read back the stored values rather
		// than defaults.
		more.findViewById(R.id.setting).performClick();
		SettingActivity again = Host.follow(SettingActivity.class);
		assertTrue(checked(again, R.id.setting_auto_record));
		assertTrue(checked(again, R.id.setting_auto_alert));
		assertFalse(checked(again, R.id.setting_msg_sound));
		assertFalse(checked(again, R.id.setting_msg_vibrate));
	}

	@Test
	public void accountsAreBoundThroughTheirSignInAndUnbound() {
		moreTab().findViewById(R.id.setting).performClick();
		Host.follow(SettingActivity.class).findViewById(R.id.setting_share).performClick();
		Intent open = shadowOf(Host.app()).getNextStartedActivity();
		// Built with its own controller, not Host.open, so the sign-in callbacks below reach this
		// same instance through newIntent.
		ActivityController<SettingShareActivity> c = Robolectric.buildActivity(SettingShareActivity.class, open).setup();
		SettingShareActivity share = c.get();
		share.findViewById(R.id.bind_sina).performClick();
		// The first bind starts a browser on the sign-in page, whose token is copied into the
		// callback.
		Uri page = shadowOf(Host.app()).getNextStartedActivity().getData();
		// the sign-in page sends the browser to the app's callback, which reaches this screen
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("chengchebao://SettingShareActivity?oauth_token="
				+ page.getQueryParameter("oauth_token") + "&oauth_verifier=8861"));
		// Checks that the manifest routes the callback's scheme and host to this screen.
		assertEquals(SettingShareActivity.class.getName(), Host.app().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		c.newIntent(callback);
		assertEquals(View.VISIBLE, share.findViewById(R.id.sina_tick).getVisibility());

		share.findViewById(R.id.bind_tencent).performClick();
		page = shadowOf(Host.app()).getNextStartedActivity().getData();
		// The second account's sign-in page is on its own host.
		assertEquals("open.t.qq.com", page.getHost());
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("chengchebao://SettingShareActivity?oauth_token="
				+ page.getQueryParameter("oauth_token") + "&oauth_verifier=5317")));
		assertEquals(View.VISIBLE, share.findViewById(R.id.tencent_tick).getVisibility());

		// A fresh instance from the same intent shows both ticks, so the bindings are stored, not
		// only kept on screen.
		SettingShareActivity again = Host.open(SettingShareActivity.class, open);
		assertEquals(View.VISIBLE, again.findViewById(R.id.sina_tick).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.tencent_tick).getVisibility());
		// Tapping a bound account unbinds it after a confirmation; the other account stays bound.
		again.findViewById(R.id.bind_sina).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, again.findViewById(R.id.sina_tick).getVisibility());
		again = Host.open(SettingShareActivity.class, open);
		assertEquals(View.GONE, again.findViewById(R.id.sina_tick).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.tencent_tick).getVisibility());
	}

	/** A place search from the guide tab's first page, guiding to the first place found. */
	private static void guideToPlace(GuideActivity guide, String place) {
		guide.findViewById(R.id.new_guide_address).performClick();
		((TextView) guide.findViewById(R.id.guide_address)).setText(place);
		guide.findViewById(R.id.new_guide_start2).performClick();
		ListView places = (ListView) dialogWith(R.id.ListView_nav_search_list_poi).findViewById(R.id.ListView_nav_search_list_poi);
		shadowOf(places).performItemClick(0);
		// Fails the test at once if picking the first place did not start a guide.
		assertEquals(3, child(guide));
	}

	private static void waitAlert(final String message) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a null or non-String message into a string before it is
				// compared.
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
	}

	/** The user has checked in as waiting for 92路(上行) at this stop, as the check-in screen stores it. */
	private static void waitAt(String stop) {
		// Read, changed and saved, so the status's other fields stay as they were.
		Status waiting = UserHelper.getCurrentStatus();
		waiting.setCurrent_status(0);
		waiting.setCurrent_busline("92路");
		waiting.setCurrent_busline_fullname("92路(上行)");
		waiting.setCurrent_stop(stop);
		UserHelper.saveCurrentStatus(waiting);
	}

	private static void answer(int button) {
		// Always the latest alert dialog, so call it only once the intended one has shown. The
		// settle lets the click's listener and any background work it starts finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.settle();
	}

	/** The device's accelerometer and magnetic sensor, before the screens look them up. */
	private static Sensor[] compass() {
		SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		// These two types are the ones turn() sends readings for.
		Sensor[] s = { ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD) };
		shadowOf(sm).addSensor(s[0]);
		shadowOf(sm).addSensor(s[1]);
		return s;
	}

	/** The phone lies flat, its top pointing north. */
	private static void turn(Sensor[] sensors) {
		SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		// Gravity straight along z means lying face up. A field with a positive y part and a
		// downward z part puts the top towards north.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[0], new float[] { 0, 0, 9.81f }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[1], new float[] { 0, 20, -40 }).build());
	}

	private static float degrees(Activity a, int id) {
		// The views are turned by a RotateAnimation, so the angle they end at is read from its
		// private mToDegrees field.
		return (Float) ReflectionHelpers.getField((RotateAnimation) a.findViewById(id).getAnimation(), "mToDegrees");
	}

	private static MoreActivity moreTab() {
		MainTabActivity tabs = StartTest.start();
		tabs.findViewById(R.id.tab_more).performClick();
		// Tabs are embedded activities, fetched from the tab host's LocalActivityManager by their
		// tab id.
		return (MoreActivity) tabs.getLocalActivityManager().getActivity("tab_more");
	}

	private static int child(GuideActivity guide) {
		return ((ViewFlipper) guide.findViewById(R.id.guideFlipper)).getDisplayedChild();
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static GuideActivity guideTab(MainTabActivity tabs) {
		tabs.findViewById(R.id.tab_guide).performClick();
		return (GuideActivity) tabs.getLocalActivityManager().getActivity("tab_guide");
	}

	/** The distance line shows this once the device's new fix has reached the screen. */
	private static void assertDistance(final Activity screen, final String expected) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text(screen, R.id.guide_target_distance));
			}
		});
	}

	/** The device walks to a point; the location providers pass on one fix a second at most. */
	private static void move(double lat, double lon) {
		// Advances the main looper's clock by two seconds, past that one-second limit, before the
		// next fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.locate(lat, lon);
		// Lets the screens' fix handlers and the background work they start run.
		Host.settle();
	}

	private static Dialog dialogWith(final int id) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Only the latest dialog counts, so an older dialog with the id still showing does
				// not.
				return d != null && d.isShowing() && d.findViewById(id) != null;
			}
		});
		// Taken again after the wait: the same dialog, unless a newer one opened meanwhile.
		return ShadowDialog.getLatestDialog();
	}
}
