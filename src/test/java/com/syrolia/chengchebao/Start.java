/*
 * Runs the Run test class through JUnitCore from a plain main, prints each failure's trace and
 * exits with 0 or 1. The test calls Host in a fixed order: prepare, locate the device, open the
 * launcher, settle its start-up work, follow to the tabs, then start the requested services. It
 * then polls until both the lines and the weather have arrived before reading any view.
 */
package com.syrolia.chengchebao;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.syrolia.chengchebao.activity.LogoActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.util.LocalMemory;

/**
 * The start (README "Start"): the app from its launcher screen under Robolectric against the stubs/
 * server, with the device in the data set's city, until the main tabs show; prints what they show
 * and writes target/start.png.
 */
public class Start {
	public static void main(String[] args) {
		// JUnit can only create Run because it is a public static nested class with the implicit
		// no-argument constructor.
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		// The app's message polling thread never ends.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * NATIVE graphics mode is what lets decor.draw further down paint real pixels into the bitmap.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			Host.prepare();
			Host.locate(31.230416, 121.473701);
			Host.open(LogoActivity.class, null);
			Host.settle(); // the splash's start-up work, before Android brings up the tabs it asks for
			final MainTabActivity tabs = Host.follow(MainTabActivity.class);
			Host.startRequestedServices();
			final TextView weather = (TextView) tabs.findViewById(R.id.current_weather);
			// The lines and the weather text are filled separately, so both must be present.
			// Otherwise getLines() could still be null and size() would throw when the city line
			// is printed.
			Host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return LocalMemory.getInstance().getLines() != null && weather.getText().length() > 0;
				}
			});
			System.out.println("城市: " + text(tabs, R.id.current_city) + " (" + UserHelper.getCityId() + ", "
					+ LocalMemory.getInstance().getLines().size() + " 条线路)");
			System.out.println("天气: " + weather.getText());
			System.out.println("账号: " + text(tabs, R.id.account_name));
			System.out.println("标签: " + text(tabs, R.id.tab_main) + " | " + text(tabs, R.id.tab_comment) + " | "
					+ text(tabs, R.id.tab_guide) + " | " + text(tabs, R.id.tab_more));
			View decor = tabs.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; createBitmap throws if that width
			// or height is still 0.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			// Creates target/ relative to the working directory, so a first run finds a place to
			// write.
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("截图: " + png.getAbsolutePath());
		}

		/**
		 * Throws ClassCastException if the id names a view that is not a TextView.
		 */
		static CharSequence text(MainTabActivity tabs, int id) {
			return ((TextView) tabs.findViewById(id)).getText();
		}
	}
}
