/*
 * Both methods only print and return, so the caller carries on after the failure.
 */
package com.mb.mp.api.util;

/**
 * Reports failures that the archive and reflection code swallow. Plain Java, so it also runs off
 * Android: the message and the stack trace go to standard error.
 */
public class Log2 {
	public static void reportError(Throwable e) {
		e.printStackTrace();
	}

	public static void reportErrorMessage(Throwable e, String message) {
		// The message is printed first so that it comes before its stack trace on standard error.
		System.err.println(message);
		e.printStackTrace();
	}
}
