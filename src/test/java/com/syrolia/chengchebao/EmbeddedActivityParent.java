package com.syrolia.chengchebao;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's getParent(): an activity embedded by an ActivityGroup's LocalActivityManager knows its
 * group. Robolectric answers only a parent set through its own shadow.
 */
@Implements(Activity.class)
public class EmbeddedActivityParent extends ShadowActivity {
	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
