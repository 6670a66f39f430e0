package com.ralnotor.troposphere.utils.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Formatting front end to android.util.Log. Without args the text is logged as it is, so a '%'
 * in it is harmless.
 */
public final class TropoLogger {

	private TropoLogger() {
	}

	public static void v(String tag, String fmt, Object... args) {
		Log.v(tag, text(fmt, args));
	}

	public static void d(String tag, String fmt, Object... args) {
		Log.d(tag, text(fmt, args));
	}

	public static void e(String tag, String fmt, Object... args) {
		Log.e(tag, text(fmt, args));
	}

	public static void e(String tag, Throwable t, String fmt, Object... args) {
		Log.e(tag, text(fmt, args), t);
	}

	private static String text(String fmt, Object... args) {
		if (fmt == null) return "";
		if (args == null || args.length == 0) return fmt;
		try {
			return String.format(Locale.US, fmt, args);
		} catch (RuntimeException e) {
			return fmt;
		}
	}
}
