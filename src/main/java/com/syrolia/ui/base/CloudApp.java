/*
 * Application subclass that exposes itself as a static context, fixes the app's sdcard directory
 * paths and builds the client name and user-agent strings. onCreate stores the instance and
 * creates any missing data directories, so getContext returns null until onCreate has run.
 */
package com.syrolia.ui.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class CloudApp extends Application {
	private static CloudApp instance;
	
	public final static String CLIENT_SOFTWARE = "Sampleco-autotool-android";
	
	public static Context getContext() {
        return instance;
    }
	
	private final static String appDataDir = "/sdcard/sampleco/";
	private final static String appPhotoDir = "/sdcard/sampleco/photos/";
	private final static String appThumbDir = "/sdcard/sampleco/thumbs/";
	private final static String appTempDir = "/sdcard/sampleco/temp/";
	public static String getAppDataDir() {
		return appDataDir;
	}
	public static String getPhotoDir() {
		return appPhotoDir;
	}
	public static String getThumbDir() {
		return appThumbDir;
	}
	public static String getTempDir() {
		return appTempDir;
	}
	
	public static String getPhotoPath(String filename, boolean isThumb) {
		// Example: getPhotoPath("a.jpg", true) returns appThumbDir + "a.jpg", and passing false
		// returns the same name under appPhotoDir.
		return isThumb ? (appThumbDir + filename) : (appPhotoDir + filename);
	}

	/*
	 * Creates the app's data directories on the sdcard if missing.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		serverStatus = 1;
		// appDataDir is created first because mkdir makes only the last path segment, and the
		// photo, thumb and temp directories need it as their parent.
		if (!(new File(appDataDir)).isDirectory())
			(new File(appDataDir)).mkdir();

		if (!(new File(appPhotoDir)).isDirectory())
			(new File(appPhotoDir)).mkdir();

		if (!(new File(appThumbDir)).isDirectory())
			(new File(appThumbDir)).mkdir();
		
		if (!(new File(appTempDir)).isDirectory())
			(new File(appTempDir)).mkdir();
	}
	
	private int serverStatus;
	
	@Deprecated
	public void setServerStatus(int status) {
		serverStatus = status;
	}
	
	@Deprecated
	public int getServerStatus() {
		return serverStatus;
	}
	
	public String getClientSoftwareName() {
		PackageManager packageManager = this.getPackageManager();
		String s = CLIENT_SOFTWARE;
		try {
			PackageInfo pi = packageManager.getPackageInfo("com.syrolia.chengchebao", 0);
			// versionName is appended with no separator; if the package is not found, only
			// CLIENT_SOFTWARE is returned.
			s += pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public String getUserAgentString() {
         String userAgent = "Sampleco (Linux; Android) " + getClientSoftwareName();
		return userAgent;
	}
}
