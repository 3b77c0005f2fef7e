package com.syrolia.chengchebao;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * EmbeddedActivityParent for an ActivityGroup that is itself embedded in a group (the guide tab):
 * Robolectric's own ActivityGroup shadow would stand in its place and fail its getParent().
 */
@Implements(ActivityGroup.class)
public class EmbeddedGroupParent extends EmbeddedActivityParent {
}
