/*
 * Plays Android and the device around the app under Robolectric. prepare() runs before each test:
 * it starts and resets the stub server and calls restart() to renew the app's singletons and bind
 * its services. It then deletes the database and links the app's relative files folder to
 * Robolectric's files dir. Tests place the device with locate() and play Android's part in
 * starting activities and services (follow, open, startRequestedServices). They synchronise with
 * the main looper and the AsyncTask serial executor through waitFor, settle and layoutAcross.
 */
package com.syrolia.chengchebao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import com.syrolia.chengchebao.helper.DatabaseHelper;
import com.syrolia.chengchebao.helper.MessageHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.service.LocationService;
import com.syrolia.chengchebao.service.MessageService;
import com.syrolia.chengchebao.service.SensorService;
import com.syrolia.ui.helper.LocationHelper;

import stubserver.StubServer;

/**
 * The host's part under Robolectric, shared by the tests and the start: the stub server, a fresh
 * device (storage, singletons), the device's location, and Android's part in starting activities.
 */
public final class Host {
	private Host() {
	}

	/** A fresh device and server: starts the stub server and forgets what the last run left. */
	public static void prepare() {
		StubServer.start();
		StubServer.reset();
		restart();
		// A fresh device: the database the last test left (Utils.isSDReady() is false here).
		new File(DatabaseHelper.INTERNAL_STORAGE_PATH, DatabaseHelper.DB_NAME).delete();
		// On Android the app runs in /, so its relative data/data/<package>/files is its files folder.
		File files = new File("data/data/com.syrolia.chengchebao/files");
		// delete alone removes a symlink left by the last run, or an empty folder. A real folder
		// with files is removed depth first.
		if (!files.delete())
			deleteTree(files);
		// The link needs its parent folders, and createSymbolicLink fails if the path still
		// exists, hence the deletes above.
		files.getParentFile().mkdirs();
		try {
			Files.createSymbolicLink(files.toPath(), app().getFilesDir().getAbsoluteFile().toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new process of the app on the same device: its singletons and services are renewed. */
	public static void restart() {
		// ActivityThread.startActivityNow (tab hosts) asks for the SDK sandbox, which Robolectric lacks.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		// The fake flags wrap the real ones with this one flag forced off, and replace Flags'
		// static FEATURE_FLAGS.
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Each pair names a class and its static instance field, which is set to null to drop the
		// last run's instance. A class not found stops the run.
		for (String[] s : new String[][] { { "com.syrolia.chengchebao.util.LocalMemory", "instance" },
				{ "com.syrolia.chengchebao.helper.DatabaseHelper", "_global_instance" },
				{ "com.syrolia.ui.helper.SharedPreferencesHelper", "instance" } }) {
			try {
				ReflectionHelpers.setStaticField(Class.forName(s[0]), s[1], null);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// New service instances, created and bound again; the fields keep them for
		// startRequestedServices.
		sensorService = bind(Robolectric.buildService(SensorService.class).create().get(), "SensorService");
		messageService = bind(Robolectric.buildService(MessageService.class).create().get(), "MessageService");
		// Static instances the app reads directly, replaced or cleared so no state crosses a
		// restart.
		LocationService._global_service = new LocationService();
		LocationHelper._global_helper = new LocationHelper();
		UserHelper.global_user = null;
		UserHelper.global_status = null;
		MessageHelper._global_cache = new MessageHelper();
	}

	/**
	 * Set by restart(); startRequestedServices hands recorded start intents to them.
	 */
	public static SensorService sensorService;
	public static MessageService messageService;

	/** Plays Android's part in binding: a bind by action or by class reaches this service's binder. */
	static <T extends Service> T bind(T service, String name) {
		ComponentName component = new ComponentName(app(), service.getClass());
		// The binder is taken once and shared by both registrations, so a bind by action and one
		// by class reach the same object.
		IBinder binder = service.onBind(null);
		ShadowApplication sa = shadowOf(app());
		// The action is com.syrolia.chengchebao.service. plus the given name, for example
		// ...service.MessageService.
		sa.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.syrolia.chengchebao.service." + name), component, binder);
		sa.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
		return service;
	}

	/** Plays Android's part in starting services: each start the app asked for reaches its service. */
	public static void startRequestedServices() {
		Intent intent;
		// Drains every recorded start, in order, until Robolectric returns null.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent() == null)
				continue; // a bind by action, which Robolectric records here too
			// Only two services are routed here: any component not named MessageService goes to
			// the sensor service.
			Service s = MessageService.class.getName().equals(intent.getComponent().getClassName()) ? messageService : sensorService;
			// Every start gets flags 0 and start id 1.
			s.onStartCommand(intent, 0, 1);
		}
	}

	static void deleteTree(File f) {
		// listFiles is null for a plain file or a missing path, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/** The text of the TextView with this id in a row, a layout or a screen. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts the device at a point: the last known GPS and network fix, and a live update. */
	public static void locate(double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		// Both providers are enabled and given the same fix, so whichever one the app listens to
		// sees it.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			slm.setProviderEnabled(provider, true);
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			// Every fix claims 20 m accuracy, which the guide screen shows as its accuracy line.
			l.setAccuracy(20);
			// Stamped with both clocks so the fix reads as current.
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			slm.simulateLocation(l);
		}
	}

	/** Runs the main looper and lets background tasks finish until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) {
		// A 20 s wall-clock deadline. The condition is polled every 20 ms, after idling the main
		// looper each time.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				// fail throws an AssertionError, an Error, so it passes the catch below unwrapped.
				if (System.currentTimeMillis() > end)
					fail("timed out waiting");
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Exceptions from the condition or an interrupted sleep become test failures.
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the main looper (a dialog button's click, for one, reaches its listener only through it), waits
	 * until the background tasks started so far have done their work, then runs the main looper again.
	 */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Queued after the tasks that the first idle started, so its completion marks theirs.
		final FutureTask<Boolean> marker = afterBackground();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return marker.isDone();
			}
		});
		// Results the tasks posted back reach the UI only on this second idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A layout pass measures the list, the step starts background work, and the pass lays the list out
	 * once that work is done but before its results reach the UI thread.
	 */
	public static void layoutAcross(ListView list, Runnable step) throws Exception {
		list.requestLayout();
		// Measured at its current size, so the pass keeps the list's bounds.
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		step.run();
		// get() blocks this thread without idling the looper, which keeps the work's posted
		// results from landing before layout.
		afterBackground().get();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	/** A marker that is done once the background tasks started so far have done their work. */
	private static FutureTask<Boolean> afterBackground() {
		FutureTask<Boolean> marker = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
		// SERIAL_EXECUTOR runs its tasks one at a time in submission order, so the marker runs
		// only after every task queued on it before. Tasks sent to other executors are not
		// covered.
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		return marker;
	}

	/** Waits until the latest toast says this. */
	public static void waitToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Plays Android's part: takes the activity the app last asked for and creates it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> cls) {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll takes the next started intent; null just means none yet.
				next[0] = shadowOf(app()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// An implicit intent has no component and fails here.
		assertNotNull(next[0].getComponent());
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return open(cls, next[0]);
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() creates, starts, resumes and shows the activity; the idle then runs what it
		// posted.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** Registers an account on the app's server as another device would; the app stays logged out. */
	public static void account(String email, String username, String pwd) {
		try {
			// The address comes from the app's own auto_server string, so the registration reaches
			// the same server the app uses.
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
					app().getString(R.string.auto_server) + "user/register-j/").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("email=" + java.net.URLEncoder.encode(email, "UTF-8") + "&username="
					+ java.net.URLEncoder.encode(username, "UTF-8") + "&pwd=" + java.net.URLEncoder.encode(pwd, "UTF-8")).getBytes("UTF-8"));
			String answer = new String(c.getInputStream().readAllBytes(), "UTF-8");
			// Success is judged by the reply containing this JSON pair. Any other reply fails the
			// test, with the reply as the message.
			if (!answer.contains("\"success\":true"))
				fail(answer);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
