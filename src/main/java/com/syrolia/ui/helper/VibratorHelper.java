/*
 * Vibrates for 200 ms. The app needs the VIBRATE permission for this call to work.
 */
package com.syrolia.ui.helper;

import android.content.Context;
import android.os.Vibrator;

import com.syrolia.ui.base.CloudApp;

/**
 * Vibrates the device once, briefly, through the application context.
 */
public class VibratorHelper {
	public static void vibrate() {
		Vibrator vibrator = (Vibrator) CloudApp.getContext().getApplicationContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
}
