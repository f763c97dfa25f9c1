/*
 * Position, deadline and key are shared state that every call reads. Each read first trims its
 * length to what is left before the deadline or the file end. It then decodes the bytes with the
 * key index computed from the position before the read. setRelativeDeadline returns the previous
 * bound, so a caller can restore it after a nested read.
 */
package com.mb.mp.api.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads an archive file from offset 0. Reads stop at the deadline (an absolute offset; negative
 * means the end of the file), and while a key is set each byte is XORed with it, key index 0 at
 * the offset where the key was set: the inverse of ArchiveUtil2.copyXored.
 */
public class ArchiveStream extends InputStream {
	private final RandomAccessFile file;
	private long deadline = -1;
	private byte[] key;
	/**
	 * setKey records the current offset here, so the key must be set with the file positioned at
	 * the first encoded byte; a later seek still decodes relative to this offset.
	 */
	private long keyStart;

	public ArchiveStream(File archiveFile) throws IOException {
		this.file = new RandomAccessFile(archiveFile, "r");
	}

	public long getPosition() throws IOException {
		return file.getFilePointer();
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	/**
	 * Sets the deadline size bytes past the position, or none when size < 0; returns the old one.
	 */
	public long setRelativeDeadline(long size) throws IOException {
		long oldDeadline = deadline;
		deadline = (size < 0 ? -1 : getPosition() + size);
		return oldDeadline;
	}

	public void setKey(byte[] key) throws IOException {
		this.key = key;
		this.keyStart = getPosition();
	}

	public void clearKey() {
		this.key = null;
	}

	public void seekTo(long position) throws IOException {
		file.seek(position);
	}

	private long remaining() throws IOException {
		long end = file.length();
		// A deadline beyond the file length is ignored, so end is the smaller of the two; once the
		// position is past it, the result is zero or negative and read reports the end.
		if (deadline >= 0 && deadline < end) {
			end = deadline;
		}
		return end - getPosition();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// This goes through read(byte[]) so that the bound and the key apply; & 0xff maps the byte
		// to 0..255, which leaves -1 only for the end of the stream.
		return read(one, 0, 1) == 1 ? (one[0] & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		long left = remaining();
		// A length of 0 answers 0 even at the end, as InputStream requires, so this check comes
		// before the end check.
		if (len == 0) {
			return 0;
		}
		if (left <= 0) {
			return -1;
		}
		// The position must be taken before file.read advances it. For example, key length 4,
		// keyStart 100 and position 106 give key index 2 for b[off].
		long position = getPosition();
		// Taking the min with len keeps the count within int range, since left is a long.
		int sz = file.read(b, off, (int) Math.min(len, left));
		if (sz > 0 && key != null) {
			byte[] plain = ArchiveUtil2.xorBytesAt(b, off, off + sz, key, (int) ((position - keyStart) % key.length));
			// The decoded bytes overwrite the raw ones in b at the same offsets.
			System.arraycopy(plain, 0, b, off, sz);
		}
		return sz;
	}

	@Override
	public long skip(long n) throws IOException {
		// The step is clamped to the bytes left before the bound and is never negative, so a skip
		// never seeks past the deadline, and a negative n moves nothing.
		long step = Math.max(0, Math.min(n, remaining()));
		file.seek(getPosition() + step);
		return step;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
