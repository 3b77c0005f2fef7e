/*
 * Replaces Robolectric's service-intent check on ContextImpl so that it only runs when the app's
 * manifest targets 21 or above. Below that, an Intent naming only an action is let through
 * unchecked.
 */
package com.syrolia.chengchebao;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's rule for an app that targets an SDK before 21: a service may be started or bound by
 * its action alone, as the app does. Robolectric refuses such an Intent whatever the target.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// The target is read from the running application at each call. For example, a target of
		// 19 skips the check, and 21 delegates to ShadowContextImpl, which refuses action-only
		// Intents.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
