// Stand-in for the Umeng feedback SDK (com.feedback): its feedback screen is not rebuilt, so opening it does nothing.
package com.feedback;

import android.content.Context;

public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
	}
}
