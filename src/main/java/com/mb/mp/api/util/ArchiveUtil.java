/*
 * Turns any object into text without letting a reflection error escape, for use as the archive
 * classes' toString.
 */
package com.mb.mp.api.util;

public class ArchiveUtil {
	/**
	 * The toString of the archive classes: their declared fields, as ReflectUtil.dumpFields writes
	 * them. A failure is reported and gives an empty string.
	 */
	public static String dumpObject(Object obj) {
		try {
			return ReflectUtil.dumpFields(obj);
		} catch (Throwable e) {
			Log2.reportError(e);
		}
		// Reached only after a reported failure.
		return "";
	}
}
