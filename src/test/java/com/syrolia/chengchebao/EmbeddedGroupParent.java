package com.syrolia.chengchebao;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * EmbeddedActivityParent for an ActivityGroup, which may itself be embedded in a group (the guide
 * tab): Robolectric's own ActivityGroup shadow would stand in its place and fail its getParent().
 * Tests take such a group's shadow as an activity's: shadowOf((Activity) group).
 */
@Implements(ActivityGroup.class)
public class EmbeddedGroupParent extends EmbeddedActivityParent {
}
