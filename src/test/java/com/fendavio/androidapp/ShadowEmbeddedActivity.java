/*
 * Shadow of Activity whose getParent() falls back to the framework's own mParent field. Tests can
 * then climb from an embedded page to its group and host, and the nested Group applies the same
 * rule to ActivityGroup.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity answers getParent() from a field of its own, which stays null for an
 * activity that an ActivityGroup's LocalActivityManager starts. As on Android, the parent is the
 * one the activity was attached with.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@Implementation
	protected Activity getParent() {
		Activity parent = super.getParent();
		// Robolectric's own value wins whenever it is set.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}

	/** The same for an embedded ActivityGroup, in place of ShadowActivityGroup. */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowEmbeddedActivity {
	}
}
