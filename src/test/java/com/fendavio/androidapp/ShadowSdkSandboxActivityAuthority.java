/*
 * Shadow matched by class name because the class is hidden from the public SDK; its single check
 * answers false for any context and intent.
 */
package com.fendavio.androidapp;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1 on SDK 35 cannot start an embedded activity of an ActivityGroup without this:
 * no intent is an SDK sandbox activity here.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
