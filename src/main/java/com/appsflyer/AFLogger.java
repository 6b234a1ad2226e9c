/*
 * Static helper that writes messages to the Android debug log under one fixed tag.
 */
package com.appsflyer;

import android.util.Log;

public final class AFLogger {
	private AFLogger() {
	}

	public static void afDebugLog(String message) {
		Log.d("AFLogger", message);
	}
}
