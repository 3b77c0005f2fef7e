/*
 * Robolectric shadow that keeps an embedded activity tied to its group: getParent falls back to
 * the framework's own parent field, and finish goes through that parent.
 */
package com.syrolia.chengchebao;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's getParent() and finish() for an activity embedded by an ActivityGroup's
 * LocalActivityManager: it knows its group, and finishing it finishes the group. Robolectric
 * answers only a parent set through its own shadow, and finishes the child alone.
 */
@Implements(Activity.class)
public class EmbeddedActivityParent extends ShadowActivity {
	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		// Robolectric's shadow parent is null for activities the LocalActivityManager attaches, so
		// the framework's private mParent field is read instead.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	@Override
	protected void finish() {
		Activity parent = getParent();
		if (parent != null)
			parent.finishFromChild(realActivity);
		else
			super.finish();
	}
}
