/*
 * A checked exception that holds only a message, for archive input that cannot be read, such as
 * the malformed bytes that readBytes rejects.
 */
package com.mb.mp.api.util;

public class ArchiveException extends Exception {
	public ArchiveException(String msg) {
		super(msg);
	}
}
