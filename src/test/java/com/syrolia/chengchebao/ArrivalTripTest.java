/*
 * These tests run rides through the sensor service and the GPS and sensor shadows. setUp resets
 * the database, the city and a local user, gets the service's binder from Host.sensorService, and
 * puts the device at the first stop; tearDown stops the service. startRide writes a riding status
 * and opens the room, and move feeds one fix a second after the last. The stored trips are read
 * back through DataService. The later tests drive SensorEventSource directly with fixes and
 * readings and compare the events and stats it reports.
 */
package com.syrolia.chengchebao;

import static com.syrolia.chengchebao.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.After;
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

import com.syrolia.chengchebao.activity.ArriveAlertActivity;
import com.syrolia.chengchebao.activity.ArriveAlertDialogActivity;
import com.syrolia.chengchebao.activity.CostListActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.activity.MapShowActivity;
import com.syrolia.chengchebao.activity.MoodActivity;
import com.syrolia.chengchebao.activity.OpenRouteActivity;
import com.syrolia.chengchebao.activity.RoomActivity;
import com.syrolia.chengchebao.activity.RouteActivity;
import com.syrolia.chengchebao.activity.RouteListActivity;
import com.syrolia.chengchebao.activity.SettingShareActivity;
import com.syrolia.chengchebao.dialog.StationDialog;
import com.syrolia.chengchebao.helper.DatabaseHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Sina;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.ISensorService;
import com.syrolia.sensor.SensorEventHandler;
import com.syrolia.sensor.SensorEventSource;
import com.syrolia.ui.helper.SharedPreferencesHelper;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.Overlay;

/** The arrival alert, trip recording and history, the mood chart, driving events. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalTripTest {
	/** 陆家嘴站, the last stop of 81路 上行; 0.00045° of latitude is about 50 m. */
	private static final double DEST_LAT = 31.2388, DEST_LON = 121.5005, STEP = 0.00045;

	/**
	 * This is the service's binder, taken in setUp; tearDown stops it so no ride or alert carries
	 * over into the next test.
	 */
	private ISensorService iss;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// The database file is found through its path field and deleted, so each test starts with
		// no stored trips.
		new File((String) ReflectionHelpers.getField(DatabaseHelper.getInstance(), "path")).delete();
		DatabaseHelper.getInstance().create();
		// The history rows later show this city name.
		UserHelper.putCurrentCityId(310000);
		UserHelper.putCurrentCityName("上海市");
		User rider = new User();
		rider.setUser_id(7);
		rider.setUsername("rider");
		UserHelper.saveUserToLocal(rider);
		// Calling onBind directly gives the same service object whose fields the mood tests later
		// inspect.
		iss = (ISensorService) Host.sensorService.onBind(null);
		Host.locate(31.2021, 121.5874); // 张江高科站
	}

	@After
	public void tearDown() {
		iss.stop();
	}

	/** On the bus of 81路 上行 from 张江高科站 (to 陆家嘴站): the room starts the ride in the service. */
	private RoomActivity startRide() {
		return startRide("陆家嘴站");
	}

	private RoomActivity startRide(String dest) {
		com.syrolia.chengchebao.model.Status s = UserHelper.getCurrentStatus();
		s.setCurrent_busline("81路");
		s.setCurrent_busline_fullname("81路(上行)");
		s.setCurrent_stop("张江高科站");
		s.setCurrent_dest(dest);
		// Status 1 marks a ride in progress; arriving sets it to 2, as the first test checks.
		s.setCurrent_status(1);
		s.setUpdate_status_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
		UserHelper.saveCurrentStatus(s);
		return Host.open(RoomActivity.class, new Intent(Host.app(), RoomActivity.class));
	}

	/** The device's GPS reports a fix a second after the last one. */
	private static void move(double lat, double lon, float speed, float bearing) {
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// A second of main-looper time passes before each fix, so anything due within that second
		// runs first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		try {
			Thread.sleep(2); // the app stamps each fix with the wall clock: no two in one millisecond
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(lm).simulateLocation(fix(lat, lon, speed, bearing, 0));
		// This idles the looper so the work the fix posts to the main looper runs before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix taken this many seconds after now on the device's clock. */
	private static Location fix(double lat, double lon, float speed, float bearing, int seconds) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setAccuracy(10);
		// Both stamps move together: seconds = 1 puts the fix one second later on the wall clock
		// and on elapsed real time.
		l.setTime(System.currentTimeMillis() + seconds * 1000L);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + seconds * 1000000000L);
		return l;
	}

	private static void move(double lat, double lon) {
		move(lat, lon, 0, 0);
	}

	private static <T extends Activity> T open(Class<T> cls) {
		return Host.open(cls, new Intent(Host.app(), cls));
	}

	private static Intent nextStarted() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	private static List<Route> storedTrips() {
		return new DataService().getRouteList();
	}

	/** The room's "arrived" ends the ride; the trip is stored in the background. */
	private static void arrive(RoomActivity room, final int trips) {
		room.findViewById(R.id.arrive).performClick();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return storedTrips().size() == trips;
			}
		});
	}

	@Test
	public void nearingTheDestinationRaisesTheAlarmAndArrivedStoresTheTrip() {
		// The ride starts with no destination; it is picked from the stop dialog below.
		startRide(null);
		ArriveAlertActivity alert = open(ArriveAlertActivity.class);
		alert.findViewById(R.id.app_arrive_alert_dest_dropdown).performClick();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof StationDialog;
			}
		});
		ListView stops = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		// The line has nine stops here, and position 8, the last one, becomes the destination.
		assertEquals(9, stops.getCount());
		stops.performItemClick(stops.getAdapter().getView(8, null, stops), 8, 8);
		assertEquals("陆家嘴站", text(alert.getWindow().getDecorView(), R.id.app_arrive_alert_dest));
		alert.findViewById(R.id.app_arrive_alert_start).performClick();
		assertTrue(iss.isAlert());
		assertEquals("陆家嘴站", UserHelper.getCurrentStatus().getCurrent_dest());
		// These fixes are 5.5, 4.5 and 3.5 steps short, about 275, 225 and 175 m. Only the third
		// starts the alarm, so its radius lies between 175 and 225 m.
		move(DEST_LAT - STEP * 5.5, DEST_LON);
		move(DEST_LAT - STEP * 4.5, DEST_LON);
		assertNull(nextStarted());
		move(DEST_LAT - STEP * 3.5, DEST_LON);
		ArriveAlertDialogActivity dialog = Host.follow(ArriveAlertDialogActivity.class);
		assertEquals("陆家嘴站", text(dialog.getWindow().getDecorView(), R.id.alert_station));
		assertTrue(shadowOf((Vibrator) dialog.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		dialog.findViewById(R.id.alert_arrive).performClick();
		Intent main = nextStarted();
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP returns to the existing main tabs rather than stacking a new
		// one.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the trip is stored, then its distance is added to the user
				return storedTrips().size() == 1 && UserHelper.getCurrentUser().getTotal_mileage() > 0;
			}
		});
		Route trip = storedTrips().get(0);
		assertEquals("81路", trip.getLineName());
		// The trip spans the three fixes, from 5.5 to 3.5 steps short. That is two steps of about
		// 50 m, so about 100 m within 5 m.
		assertEquals(100, trip.getDistance(), 5);
		assertEquals(2, UserHelper.getCurrentStatus().getCurrent_status());
		assertFalse(iss.isAlert());
		// This settles the pending work so the totals reach shared preferences before the check
		// below.
		Host.settle();
		// the totals are stored for the app's next start
		assertEquals((int) trip.getDistance(), SharedPreferencesHelper.getInstance().getObjectValue(User.class).getTotal_mileage());
	}

	@Test
	public void aTypedDestinationOffTheLineGetsNoDistance() {
		startRide(null);
		ArriveAlertActivity alert = open(ArriveAlertActivity.class);
		((TextView) alert.findViewById(R.id.app_arrive_alert_dest)).setText("人民广场");
		alert.findViewById(R.id.app_arrive_alert_start).performClick();
		assertTrue(iss.isAlert());
		alert = open(ArriveAlertActivity.class);
		Host.settle();
		assertEquals("人民广场", text(alert.getWindow().getDecorView(), R.id.app_arrive_alert_dest_name));
		// With no matching stop there is no distance to work out, so the placeholder text stays.
		assertEquals("正在计算距离...", text(alert.getWindow().getDecorView(), R.id.app_arrive_alert_distance));
	}

	@Test
	public void startWaitsForTheServiceToConnect() {
		startRide(null);
		// The service's action is made unbindable, so the screens never connect and their start
		// buttons stay disabled even after a stop is picked.
		shadowOf(Host.app()).declareActionUnbindable("com.syrolia.chengchebao.service.SensorService");
		ArriveAlertActivity alert = open(ArriveAlertActivity.class);
		alert.findViewById(R.id.app_arrive_alert_dest_dropdown).performClick();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof StationDialog;
			}
		});
		ListView stops = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		stops.performItemClick(stops.getAdapter().getView(8, null, stops), 8, 8);
		assertEquals("陆家嘴站", text(alert.getWindow().getDecorView(), R.id.app_arrive_alert_dest));
		assertFalse(alert.findViewById(R.id.app_arrive_alert_start).isEnabled());
		assertFalse(open(MoodActivity.class).findViewById(R.id.app_mood_monitor_start).isEnabled());
	}

	@Test
	public void theAutomaticAlertWatchesTheNextRideToo() {
		// With the automatic alert on, opening the room starts the alert without the alert screen;
		// the wait covers that start.
		UserHelper.setAutoAlert(true);
		for (int ride = 0; ride < 2; ride++) {
			Host.locate(31.2021, 121.5874); // back at the first stop
			startRide();
			Host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return iss.isAlert();
				}
			});
			// Two steps, about 100 m, is inside the alarm radius, so a single fix raises the
			// dialog.
			move(DEST_LAT - STEP * 2, DEST_LON);
			Host.follow(ArriveAlertDialogActivity.class).findViewById(R.id.alert_arrive).performClick();
			assertFalse(iss.isAlert());
			// This takes the main-tabs Intent off the started-activity queue before the next ride
			// begins.
			nextStarted(); // back to the main tabs
		}
	}

	@Test
	public void recordingStartsAndStopsTheTrack() {
		startRide();
		RouteActivity on = open(RouteActivity.class);
		Button open = (Button) on.findViewById(R.id.open);
		assertEquals("开始记录", open.getText().toString());
		open.performClick();
		// Starting the recording also closes the screen at once.
		assertTrue(iss.isRecord() && on.isFinishing());
		move(DEST_LAT - STEP, DEST_LON);
		move(DEST_LAT, DEST_LON);

		open = (Button) open(RouteActivity.class).findViewById(R.id.open);
		assertEquals("停止记录", open.getText().toString());
		open.performClick();
		assertFalse(iss.isRecord());
		// The fix after stopping is not recorded. The track keeps the two recorded fixes as lat,
		// lon pairs, four numbers in all, and the second pair is the stop itself.
		move(DEST_LAT + STEP, DEST_LON);
		List<Double> track = iss.getRoute().getGeoData();
		assertEquals(4, track.size());
		assertEquals(DEST_LAT, track.get(2), 1e-6);
		assertEquals(DEST_LON, track.get(3), 1e-6);
	}

	@Test
	public void historyListsARecordedTripAndOpensItOnTheMap() {
		RoomActivity room = startRide();
		open(RouteActivity.class).findViewById(R.id.open).performClick();
		// The fixes run from three steps short to the stop, about 150 m, which the rows show as
		// 0.15公里.
		for (int i = 3; i >= 0; i--)
			move(DEST_LAT - STEP * i, DEST_LON);
		arrive(room, 1);
		Host.settle();
		// the trip's distance is added to the stored user's totals
		assertEquals((int) storedTrips().get(0).getDistance(), SharedPreferencesHelper.getInstance().getObjectValue(User.class).getTotal_mileage());
		final long id = storedTrips().get(0).getId();
		Intent map = null;

		// Both history screens list the same trip and differ only in the label of the cost field.
		for (Class<? extends Activity> screen : new Class[] { RouteListActivity.class, CostListActivity.class }) {
			final ListView list = (ListView) open(screen).findViewById(R.id.route_list);
			Host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter().getCount() == 1;
				}
			});
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("81路", text(row, R.id.title));
			assertEquals("0.15公里", text(row, R.id.distance));
			assertEquals(screen == RouteListActivity.class ? "票价 0.00元" : "花费 0.00元", text(row, R.id.cost));
			assertEquals("上海市", text(row, R.id.city));
			// Clicking the row opens the map for this trip's id, with map_type 2 on both screens.
			list.performItemClick(row, 0, id);
			map = nextStarted();
			assertEquals(MapShowActivity.class.getName(), map.getComponent().getClassName());
			assertEquals(2, map.getIntExtra("map_type", 0));
			assertEquals(id, map.getLongExtra("route_id", 0));
		}
		final MapView track = (MapView) Host.open(MapShowActivity.class, map).findViewById(R.id.mapView);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only overlays of class MyMarkerOverlay are counted, and three are expected once
				// the track is drawn.
				int segments = 0;
				for (Overlay o : track.getOverlays())
					segments += o.getClass().getSimpleName().equals("MyMarkerOverlay") ? 1 : 0;
				return segments == 3;
			}
		});
		// a trip whose track file is gone: the map still lets go of its wait dialog
		for (File f : Host.app().getFilesDir().listFiles())
			if (f.getName().endsWith(".rt"))
				f.delete();
		Host.open(MapShowActivity.class, map);
		Host.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void historySaysWhenATripHasNoTrackOrIsTooShort() {
		RoomActivity room = startRide();
		OpenRouteActivity on = open(OpenRouteActivity.class);
		// The first screen's click starts recording and returns RESULT_OK; the second, on a fresh
		// screen, stops it before any fix arrives.
		on.findViewById(R.id.open).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(on).getResultCode());
		open(OpenRouteActivity.class).findViewById(R.id.open).performClick();
		assertFalse(iss.isRecord()); // stopped before any fix
		arrive(room, 1);
		room = startRide();
		open(RouteActivity.class).findViewById(R.id.open).performClick();
		// A single fix this close to the start is too short to draw. The first trip has no track
		// at all.
		move(31.2021 + 0.00005, 121.5874); // 6 m
		arrive(room, 2);

		final ListView list = (ListView) open(RouteListActivity.class).findViewById(R.id.route_list);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		List<String> said = new ArrayList<String>();
		// The rows may come in either order, so the toasts are gathered and checked by content.
		for (int i = 0; i < 2; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			said.add(ShadowToast.getTextOfLatestToast());
		}
		assertTrue(said.contains("您在乘车过程中没有打开行程记录，无查显示行程轨迹！"));
		assertTrue(said.contains("您乘车的距离太短无法绘制行程轨迹！"));
		// Neither row starts the map.
		assertNull(nextStarted());
	}

	@Test
	public void anUpdateThatReplacesTheDatabaseRestoresTheStoredTrips() {
		arrive(startRide(), 1);
		Host.settle();
		DatabaseHelper.getInstance().getWritableDatabase().setVersion(0); // made by an older version of the app,
		DatabaseHelper.getInstance().close();
		UserHelper.putCurrentCityId(-1); // which had not stored the city yet
		// The restart and the full start-up flow find the older database and must bring its trip
		// into the new one.
		Host.restart();
		StartTest.start();
		List<Route> trips = storedTrips();
		assertEquals(1, trips.size());
		assertEquals("81路", trips.get(0).getLineName());
	}

	/**
	 * This creates a sensor of the type and registers it with the shadow SensorManager, so
	 * listeners asking for that type find it.
	 */
	private static Sensor sensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	private static void read(Sensor sensor, float x, float y, float z) {
		SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		// One x, y, z reading is sent to every listener of the sensor at once.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).build(), sensor);
	}

	@Test
	public void moodScreenDrawsTheServiceValues() {
		final Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER);
		startRide();
		final MoodActivity screen = open(MoodActivity.class);
		final View decor = screen.getWindow().getDecorView();
		screen.findViewById(R.id.app_mood_monitor_start).performClick();
		assertTrue(iss.isRecordMood());
		// 100.00 is (mood + HP) / 2 × 100 with both at 1, as the formula below uses.
		assertEquals("100.00", text(decor, R.id.app_mood_monitor_status));
		// Twelve readings with 9.8 on z only, a device lying still, come before any jolt.
		for (int i = 0; i < 12; i++)
			read(accel, 0, 0, 9.8f);
		// a jolt (not a pick-up) counts once in 0.9 s; a second that held one lowers the mood and HP
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll sends one sideways jolt and one rest reading, until the status text
				// moves off 100.00.
				read(accel, 0, 3.5f, 9.8f);
				read(accel, 0, 0, 9.8f);
				return !"100.00".equals(text(decor, R.id.app_mood_monitor_status));
			}
		});
		Route ride = iss.getRoute();
		assertEquals(Utils.formatDecimal((ride.getMood() + ride.getHp()) / 2 * 100, "#0.00"), text(decor, R.id.app_mood_monitor_status));
		assertTrue(ride.getMood() < 1 && ride.getHp() < 1);
		// lineView and its points are read by reflection; the wait ends when the drawn points end
		// with the service's current list.
		final Object line = ReflectionHelpers.getField(screen.findViewById(R.id.app_mood_monitor_monitor_shock_line), "lineView");
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Float> drawn = ReflectionHelpers.getField(line, "points");
				// The service's points are copied before comparing, since they may grow during the
				// check.
				List<Float> points = new ArrayList<Float>(iss.getTotalPoints());
				return drawn != null && drawn.size() >= points.size() && points.size() > 0
						&& drawn.subList(drawn.size() - points.size(), drawn.size()).equals(points);
			}
		});
		// the line with its y title leaves the canvas as it found it
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		screen.findViewById(R.id.app_mood_monitor_monitor_shock_line).draw(canvas);
		// A save count of 1 means every save made in draw was matched by a restore.
		assertEquals(1, canvas.getSaveCount());
	}

	@Test
	public void aClosedMoodScreenIsLetGo() {
		startRide();
		// These are the bound connections before the screen opens; closing the screen must return
		// to this count.
		int bound = shadowOf(Host.app()).getBoundServiceConnections().size();
		ActivityController<MoodActivity> c = Robolectric.buildActivity(MoodActivity.class, new Intent(Host.app(), MoodActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		c.get().findViewById(R.id.app_mood_monitor_start).performClick();
		// The redraw timer is taken before cancelling. Scheduling on a cancelled Timer throws
		// IllegalStateException, which the end of the test expects.
		Timer redraw = ReflectionHelpers.getField(c.get(), "timer");
		c.get().findViewById(R.id.app_mood_monitor_cancel).performClick();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals(bound, shadowOf(Host.app()).getBoundServiceConnections().size());
		// Closing the screen must also clear the service's sensor listener.
		assertNull(ReflectionHelpers.getField(Host.sensorService, "sensorListener"));
		try {
			redraw.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the redraw timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void sharePostsThroughABoundAccountAndOtherwiseOffersTheSettings() {
		sensor(Sensor.TYPE_ACCELEROMETER);
		startRide();
		MoodActivity screen = open(MoodActivity.class);
		screen.findViewById(R.id.app_mood_monitor_start).performClick();
		// On the first pass no account is bound, so sharing offers the settings; the second pass
		// binds one first and expects the posted toast.
		for (int bound = 0; bound < 2; bound++) {
			screen.findViewById(R.id.app_mood_monitor_share).performClick();
			AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(((TextView) share.findViewById(R.id.share_string)).getText().toString().startsWith("我正在乘坐公交81路。"));
			share.findViewById(R.id.doshare).performClick();
			if (bound == 0) {
				AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("您还没有进行过微博的授权,是否现在进行授权？", shadowOf(offer).getMessage().toString());
				offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(SettingShareActivity.class.getName(), nextStarted().getComponent().getClassName());
				Sina sina = new Sina();
				sina.setSina_userid(1);
				sina.setSina_access_token("token");
				sina.setSina_access_secret("secret");
				// Binding the account locally is enough for the second share to post.
				UserHelper.bindSina(sina);
			} else {
				assertEquals("已同步到您授权的微博！", ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void drivingEventsComeOutOfASequenceOfReadings() throws Exception {
		// The source is fed directly, without the service. Speeds go 10, 15, then 25 with a 90°
		// bearing change, then come a sideways jolt of 15 and a 90° orientation turn.
		Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER), orientation = sensor(Sensor.TYPE_ORIENTATION);
		final List<String> events = new ArrayList<String>();
		final List<Bundle> gps = new ArrayList<Bundle>(), accelerations = new ArrayList<Bundle>();
		SensorEventSource source = SensorEventSource.getInstance();
		source.setEventHandler(new SensorEventHandler() {
			public void onEvent(int type, float value, Bundle data) {
				events.add(type + " " + data.getString("comment"));
				if (type == SensorEventSource.EVENT_ACCELERATE)
					accelerations.add(data);
			}

			public void onShowStat(int type, long timestamp, Bundle data) {
				if (type == SensorEventSource.CATEGORY_GPS)
					gps.add(data);
			}
		});
		source.start(Host.app());
		try {
			move(31.2021 + STEP, 121.5874, 10, 0);
			move(31.2021 + 2 * STEP, 121.5874, 15, 0);
			move(31.2021 + 2 * STEP, 121.5874 + 0.0005, 25, 90);
			for (int i = 0; i < 12; i++)
				read(accel, 0, 0, 9.8f);
			read(accel, 0, 15, 9.8f);
			read(orientation, 0, 0, 0);
			read(orientation, 90, 0, 0);
		} finally {
			source.stop();
		}
		// Each kind counts from 1, and a turn is reported twice, once from the GPS bearing and
		// once from the orientation sensor.
		assertEquals(Arrays.asList(SensorEventSource.EVENT_ACCELERATE + " 第1次加速",
				SensorEventSource.EVENT_OVER_SPEED + " 第1次超速", SensorEventSource.EVENT_TURN + " GPS: 第1次转弯",
				SensorEventSource.EVENT_PICK_UP_PHONE + " 第1次拿起手机", SensorEventSource.EVENT_TURN + " 方向传感器：第1次转弯"), events);
		// the second fix has one earlier fix to measure against, so its shown acceleration is the event's
		assertEquals(gps.get(1).getFloat("acceleration"), accelerations.get(0).getDouble("acceleration"), 1e-3);
		Bundle last = gps.get(gps.size() - 1);
		assertEquals(31.2021 + 2 * STEP, last.getDouble("latitude"), 1e-6);
		assertEquals(121.5874 + 0.0005, last.getDouble("longitude"), 1e-6);
		// The distance runs from the position set in setUp: one step, another step, then 0.0005°
		// east. That is about 50 + 50 + 48 m, near 150.
		assertEquals(150, source.getDistance(), 5);
		assertEquals(6, source.getPath().size());
	}

	@Test
	public void overSpeedCountsOnceWithinItsTimeout() throws Exception {
		sensor(Sensor.TYPE_ACCELEROMETER);
		sensor(Sensor.TYPE_ORIENTATION);
		final List<String> events = new ArrayList<String>();
		SensorEventSource source = SensorEventSource.getInstance();
		source.setEventHandler(new SensorEventHandler() {
			public void onEvent(int type, float value, Bundle data) {
				if (type == SensorEventSource.EVENT_OVER_SPEED)
					events.add(data.getString("comment"));
			}

			public void onShowStat(int type, long timestamp, Bundle data) {
			}
		});
		source.start(Host.app());
		try {
			// Four fixes at 25, a second apart, are all above the default limit of 20 that the
			// settings test raises, yet they report one event.
			for (int i = 1; i <= 4; i++)
				move(31.2021 + i * STEP, 121.5874, 25, 0);
		} finally {
			source.stop();
		}
		assertEquals(Arrays.asList("第1次超速"), events);
	}

	@Test
	public void aStartWithoutAFixMeasuresTheFirstDeceleration() throws Exception {
		sensor(Sensor.TYPE_ACCELEROMETER);
		sensor(Sensor.TYPE_ORIENTATION);
		// a new process, and a device that has no fix yet
		ReflectionHelpers.setStaticField(SensorEventSource.class, "_global_instance", ReflectionHelpers.callConstructor(SensorEventSource.class));
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// Neither provider has a last position, so the first fix has nothing to measure from.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		final List<Bundle> gps = new ArrayList<Bundle>(), decelerations = new ArrayList<Bundle>();
		SensorEventSource source = SensorEventSource.getInstance();
		source.setEventHandler(new SensorEventHandler() {
			public void onEvent(int type, float value, Bundle data) {
				if (type == SensorEventSource.EVENT_DECELERATE)
					decelerations.add(data);
			}

			public void onShowStat(int type, long timestamp, Bundle data) {
				if (type == SensorEventSource.CATEGORY_GPS)
					gps.add(data);
			}
		});
		source.start(Host.app());
		try {
			move(31.2021 + STEP, 121.5874, 15, 0);
			move(31.2021 + 2 * STEP, 121.5874, 5, 0);
		} finally {
			source.stop();
		}
		assertEquals(1, decelerations.size());
		// Speed falls from 15 to 5 over one second, and the event carries the same figure the
		// second fix's stat shows.
		assertEquals(gps.get(1).getFloat("acceleration"), decelerations.get(0).getDouble("deceleration"), 1e-3);
		// Only the gap between the two fixes counts, one step of about 50 m.
		assertEquals(50, source.getDistance(), 5);
	}

	@Test
	public void twoFixesStampedInOneMillisecondRaiseNoError() throws Exception {
		sensor(Sensor.TYPE_ACCELEROMETER);
		sensor(Sensor.TYPE_ORIENTATION);
		final List<Long> stamps = new ArrayList<Long>();
		SensorEventSource source = SensorEventSource.getInstance();
		source.setEventHandler(new SensorEventHandler() {
			public void onEvent(int type, float value, Bundle data) {
			}

			public void onShowStat(int type, long timestamp, Bundle data) {
				if (type == SensorEventSource.CATEGORY_GPS)
					stamps.add(timestamp);
			}
		});
		LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// the device hands over the first two fixes of a ride, a second apart, at once; the app stamps
		// each with the wall clock as it takes it, until two share a millisecond
		int rides = 0;
		do {
			// The loop gives up after 200 tries. Each try restarts the source, delivers two fixes
			// together, and stops once both got the same timestamp.
			assertTrue(rides++ < 200);
			stamps.clear();
			source.start(Host.app());
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				shadowOf(lm).simulateLocation(LocationManager.GPS_PROVIDER, fix(31.2021 + STEP, 121.5874, 10, 0, 0),
						fix(31.2021 + 2 * STEP, 121.5874, 10, 0, 1));
				shadowOf(Looper.getMainLooper()).idle();
			} finally {
				source.stop();
			}
		} while (stamps.size() < 2 || !stamps.get(0).equals(stamps.get(1)));
	}

	@Test
	public void aSettingFileChangesTheThresholds() throws Exception {
		File file = new File(Host.app().getFilesDir(), "sensor.txt");
		SensorEventSource source = SensorEventSource.getInstance();
		// createSettingFile writes the defaults to the path set by initSetting, one key=value per
		// line.
		source.initSetting(file.getPath());
		source.createSettingFile();
		String defaults = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(defaults.contains("gpsSpeedUpMaxSpeed=20.0\n"));
		final List<Integer> events = new ArrayList<Integer>();
		source.setEventHandler(new SensorEventHandler() {
			public void onEvent(int type, float value, Bundle data) {
				events.add(type);
			}

			public void onShowStat(int type, long timestamp, Bundle data) {
			}
		});
		// Raising gpsSpeedUpMaxSpeed from 20 to 30 means a fix at 25 raises no event.
		Files.write(file.toPath(), defaults.replace("gpsSpeedUpMaxSpeed=20.0", "gpsSpeedUpMaxSpeed=30").getBytes("UTF-8"));
		source.initSetting(file.getPath());
		sensor(Sensor.TYPE_ACCELEROMETER);
		sensor(Sensor.TYPE_ORIENTATION);
		try {
			source.start(Host.app());
			move(31.2021 + STEP, 121.5874, 25, 0);
			assertTrue(events.isEmpty());
		} finally {
			source.stop();
			// The default file is written back and reloaded, since the source is a singleton whose
			// thresholds would carry into later tests.
			Files.write(file.toPath(), defaults.getBytes("UTF-8"));
			source.initSetting(file.getPath());
		}
	}
}
