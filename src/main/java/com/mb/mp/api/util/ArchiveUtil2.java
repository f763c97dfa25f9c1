/*
 * Reads and writes an append-only archive file. The file starts with HEADER_SIZE zero bytes,
 * followed by records. Each record is a varint header (type word, body size, meta size), then a
 * meta block, then a body. packFile appends one record per call: buildEntry and buildZoneBlock
 * produce the header and meta, and copyXored streams the file content XORed with a random
 * per-entry key; directories get no body. walkEntries reads records back after skipHeader and
 * hands each file entry, with the positioned ArchiveStream, to an EntryVisitor that may stop the
 * walk; it also recurses into zone records. openEntry and walkArchive wrap walkEntries, and the
 * higher-level methods log failures through Log2 and return null, false or -1 instead of throwing.
 */
package com.mb.mp.api.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

public class ArchiveUtil2 {
	/**
	 * Bits stored in the flags varint of an entry's meta; isDirectory tests FLAG_DIRECTORY.
	 */
	public static final int FLAG_DIRECTORY = 0x01;
	public static final int FLAG_FILE = 0x01;
	public static final int FLAG_LINK = 0x02;

	/**
	 * A header word is a base from the upper 16 bits (compared through MAGIC_MASK) ORed with a
	 * type code in the lower 16 bits (read through PARAM_MASK).
	 */
	public static final int ZONE_MAGIC_NO =    0x31010000;
	public static final int ENTRY_MAGIC_NO =   0x31020000;
	public static final int MAGIC_MASK =      0xffff0000;
	public static final int PARAM_MASK =          0x0000ffff;
	public static final int TYPE_CODE_ENTRY = 0x00004101;
	public static final int TYPE_CODE_ALT =   0x00004102;

	/**
	 * Size of the zero-filled block that writeEmptyHeader puts at the start of a new archive and
	 * that skipHeader skips: 4 * 4 + 2 = 18 bytes.
	 */
	public static final int HEADER_SIZE = 4 * 4 + 2;

	/**
	 * 从流中读取一个字节
	 * @throws Exception
	 */
	public static byte readByte(InputStream input) throws Exception {
		byte buffer[] = new byte[1];
		int sz = input.read(buffer, 0, 1);
		if (sz != 1) {
			// A short read here is end of input; readBaseHeader relies on this EOFException to
			// tell a clean end of archive from a failure.
			throw new EOFException();
		}
		return buffer[0];
	}

	/**
	 * 从流中读取整数, 允许1~5字节, 越小读取速度越快
	 * @throws Exception
	 */
	public static int readVarInt(InputStream input) throws Exception {
		// Little-endian base-128: each byte carries 7 bits, and a set high bit means another byte
		// follows. Example: bytes 0xAC 0x02 give 0x2C (44) plus 0x02 << 7 (256), which is 300. At
		// most 5 bytes are read, so 35 bits are shifted into a 32-bit int; the fifth byte's upper
		// bits fall off.
		int val = 0;
		for (int i=0; i<5; i++) {
			int b = readByte(input);
			val = val | ((b & 0x7f) << (7*i));
			// The sign-extended byte still has bit 0x80 set when the byte's high bit is set, so
			// this continuation test works on negative bytes.
			if ((b & 0x80) == 0) {
				break;
			}
		}
		return val;
	}
	
	/**
	 * 写入一个可变整数, 1~5字节, 越小写入速度越快
	 * @throws IOException
	 */
	public static void writeVarInt(OutputStream output, int value) throws IOException {
		int v = value;
		for (int i=0; i<5; i++) {
			int b = v & 0x7f;
			// Unsigned shift, so negative values end after 5 bytes; for example, -1 is written as
			// four 0xFF bytes then 0x0F, and readVarInt rebuilds it as -1.
			v = v >>> 7;
			if (v == 0) {
				output.write(b);
				break;
			} else {
				b |= 0x80;
				output.write(b);
			}
		}
	}
	
	public static byte[] readBytes(InputStream input) throws Exception {
		// Length-prefixed byte array, the counterpart of writeBytes: a varint length, then that
		// many raw bytes.
		int sz = readVarInt(input);
		if (sz < 0) {
			throw new IOException("invalid string len");
		}
		if (sz == 0) {
			return new byte[0];
		} else {
			return readSized(input, sz);
		}
	}

	private static byte[] readSized(InputStream input, int sz) throws Exception {
		// The initial capacity is capped at 1024, so a large claimed length does not reserve
		// memory before any data has arrived.
		ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(sz, 1024));
		byte[] chunk = new byte[1024];
		int readSz = 0;
		// Loops because read may return fewer bytes than asked; the loop ends early only when the
		// stream is exhausted, which then fails the length check below.
		while (readSz < sz) {
			int n = input.read(chunk, 0, Math.min(chunk.length, sz - readSz));
			if (n <= 0) {
				break;
			}
			output.write(chunk, 0, n);
			readSz += n;
		}
		if (readSz != sz) {
			throw new ArchiveException(String.format("read string fail: %s/%s", readSz, sz));
		}
		return output.toByteArray();
	}
	
	public static void writeBytes(OutputStream output, byte[] bs) throws IOException {
		// The length is written even when it is zero, so readBytes always finds a prefix.
		writeVarInt(output, bs.length);
		if (bs.length > 0) {
			output.write(bs);
		}
	}
	
    /**
	 * 从流中读取可变长度的字符串, 长度前缀最多5字节
	 * @throws Exception
	 */
	public static String readString(InputStream input) throws Exception {
		int sz = readVarInt(input);
		if (sz < 0) {
			throw new IOException("invalid string len");
		}
		if (sz == 0) {
			return "";
		} else {
			byte[] buf = readSized(input, sz);
			
			// Decoded as UTF-8 to match writeString, whose prefix counts bytes, not characters.
			return new String(buf, "UTF-8");
		}
	}
	
	/**
	 * 写入一个可变长度的字符串, 长度前缀最多5字节, 越短写入速度越快
	 * @throws IOException
	 */
	public static void writeString(OutputStream output, String txt) throws IOException {
		// 长度按UTF-8字节数写入, 与readString一致
		byte[] bytes = txt.getBytes("UTF-8");
		writeVarInt(output, bytes.length);
		if (bytes.length > 0) {
			output.write(bytes);
		}
	}
	
	/**
	 * 读取一个大小, 简单化为从输入流读取一个可变整数
	 * @throws Exception
	 */
	public static int readSize(InputStream input) throws Exception {
		return readVarInt(input);
	}
	
	/**
	 * 写入一个大小, 简单化为写入一个可变整数
	 * @throws IOException
	 */
	public static void writeSize(OutputStream output, int value) throws IOException {
		writeVarInt(output, value);
	}
	
	/**
	 * 从流中读取一个定长的32位整数
	 * @param input
	 * @throws Exception
	 */
	public static int readInt32(InputStream input) throws Exception {
		// Big-endian: the first byte read becomes the top 8 bits, mirroring writeInt32.
		int val = 0;
		for (int i=0; i<4; i++) {
			int b = readByte(input) & 0xff;
			val = (val << 8) | b;
		}
		return val;
	}
	
	/**
	 * 写入一个定长的整数
	 * @param output
	 * @param val
	 * @throws IOException
	 */
	public static void writeInt32(OutputStream output, int val) throws IOException {
		// The most significant byte is written first, so readInt32 reassembles the same value.
		int b0 = (val >>> 24) & 0xff;
		int b1 = (val >>> 16) & 0xff;
		int b2 = (val >>> 8) & 0xff;
		int b3 = val & 0xff;
		output.write(b0);
		output.write(b1);
		output.write(b2);
		output.write(b3);
	}
	
	/*
	 * meta( flags, keyBytes, pathBuf)
	 */
	public static boolean packFile(String archiveFilePath, String srcPath, String entryPath) {
		OutputStream archive = null;
		InputStream input = null;
		
		try {
			
			File archiveFile = new File(archiveFilePath);
			File srcFile = new File(srcPath);
			if (srcFile.exists() == false) {
				throw new FileNotFoundException("src file NOT found: " + srcFile.getAbsolutePath());
			}
	
			boolean newArchive = false;
			// An absent or zero-length file gets the reserved header block before its first
			// record; any other file is appended to as it stands.
			if (archiveFile.exists()==false || archiveFile.length()==0) {
				newArchive = true;
			}

			// Opened in append mode, so existing records are kept and the new record goes at the
			// end.
			archive = new FileOutputStream(archiveFile, true);
			if (newArchive) {
				// 写入空的头部
				writeEmptyHeader(archive);
			}

			ArchiveEntry entry = buildEntry(srcFile, entryPath);
			if (entry == null || entry.data == null) {
				throw new Exception("make entry header failed");
			}

			// 写数据块头部
			archive.write(entry.data, 0, entry.data.length);

			// Directory records have body size 0 in their header, so no body bytes may follow.
			if (srcFile.isDirectory() == false) {
				// 写入数据
				input = new FileInputStream(srcFile);
				
				// 此处需要强制类型转换，导致文件不能超过2GB
				int sz = copyXored(input, archive, entry.getKey());
				// Compared with the length narrowed the same way buildEntry narrowed it for
				// bodySize, so the written body matches the size declared in the header.
				if (sz != (int)srcFile.length()) {
					throw new Exception("file data copy failed");
				}
			}
			
			// Closed and nulled before returning true, so a close failure is not hidden behind
			// success and the finally block does not close it a second time.
			closeQuietly(archive);
			archive = null;
			 
			return true;
		} catch (Throwable e) {
			Log2.reportError(e);
		} finally {
			closeQuietly(archive);
			closeQuietly(input);
		}
		return false;
	}

	/**
	 * Builds a record in memory. The meta block is a varint of flags, then a length-prefixed
	 * random key, then the length-prefixed UTF-8 path XORed with that key. entry.data is the
	 * header plus this meta, ready to write. Returns null, after logging, on any failure.
	 */
	public static ArchiveEntry buildEntry(File src, String entryPath) {
		try {
			BaseHeader entryHeader = new BaseHeader();  // 条目头
			
			if (src.exists()==false) {
				throw new FileNotFoundException("file does NOT exist: " + src.getAbsolutePath());
			}

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int flags = 0;

			int srcBodySize = 0;      // 体大小
			if (src.isDirectory()) {
				flags = flags | FLAG_DIRECTORY;
			} else {
				// 文件大小必须小于2G
				long size = src.length();
				// Narrowed to int because header sizes are varint ints; a length that wraps past
				// Integer.MAX_VALUE becomes negative and is rejected below.
				srcBodySize = (int)size;
				if (srcBodySize < 0) {
					throw new Exception("invalid src file length: " + srcBodySize);
				}
			}

			// metaData: { flags, keyBuf, pathBuf }
			writeSize(output, flags);
			
			// 写入路径
			EntryMeta meta = new EntryMeta();
			byte[] pathBuf = entryPath.getBytes("UTF-8");
			// The key is shorter than the path and is repeated over it. Example: a 10-byte path
			// gets a key of 5 to 9 bytes; a 0- or 1-byte path gets a 1-byte key, so the key is
			// never empty.
			byte[] key = randomPadding(pathBuf);
			byte[] puzzle = xorBytes(pathBuf, key);
			// The XOR keeps the input length, so an empty path yields an empty puzzle and is
			// rejected here.
			if (puzzle == null || puzzle.length < 1) {
				throw new Exception(String.format("puzzle path failed p(%s)", entryPath));
			}
			writeBytes(output, key);
			writeBytes(output, puzzle);
			
			meta.flags = flags;
			meta.path = entryPath;
			meta.payload = puzzle;
			meta.key = key;

			// make entry header
			byte[] metaData = output.toByteArray();
			// These header fields match what buildZoneBlock writes to data, so callers can read
			// sizes from the entry without parsing data.
			entryHeader.magicNo = ENTRY_MAGIC_NO | TYPE_CODE_ENTRY;
			entryHeader.metaSize = metaData.length;
			entryHeader.bodySize = srcBodySize;

			byte[] data = buildZoneBlock(TYPE_CODE_ENTRY, metaData, srcBodySize);

			ArchiveEntry entry = new ArchiveEntry(entryHeader);
			entry.meta = meta;
			entry.data = data;

			return entry;
		} catch (Throwable e) {
			Log2.reportError(e);
		}
		return null;
	}
	
	/**
	 * Header fields are written in the order magic, body size, meta size, which is the order
	 * readBaseHeader reads them. The base is always ENTRY_MAGIC_NO, whatever typeCode is passed. A
	 * null metaData is written as meta size 0 with no bytes.
	 */
	public static byte[] buildZoneBlock(int typeCode, byte[] metaData, int bodySize) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			writeSize(output, ENTRY_MAGIC_NO | typeCode);
			int metaSize = (metaData!=null? metaData.length : 0);
			writeSize(output, bodySize);
			writeSize(output, metaSize);
		
			if (metaData != null) {
				output.write(metaData, 0, metaSize);
			}
		
			return output.toByteArray();
		} catch (Throwable e) {
			Log2.reportError(e);
		}
		return null;
	}
	
	/**
	 * Close failures are swallowed, so these can run in finally blocks without masking the
	 * original error.
	 */
	public static void closeQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Throwable e) {
			
		}
	}
	
	public static void closeQuietly(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (Throwable e) {
			
		}
	}

    /**
     * copy stream with xor and return copied size or -1
     * @param input
     * @param output
     * @param key
     * @return
     */
	public static int copyXored(InputStream input, OutputStream output, byte[] key) {
		try {
			byte[] buf = new byte[1024];
			int totalSz = 0;
			int sz=0;
			int keyPos = 0;
			// 异或码需要每次传递过来
			while((sz=input.read(buf)) > 0) {
				byte[] xored = xorBytesAt(buf, 0, sz, key, keyPos);
				keyPos = (keyPos+sz) % key.length;
				output.write(xored, 0, sz);
				totalSz += sz;
			}
			
			return totalSz;
		} catch (IOException e) {
			Log2.reportError(e);
		}
		return -1;
	}
	
	public static int copyStream(InputStream input, OutputStream output) {
		try {
			byte[] buf = new byte[1024];
			int totalSz = 0;
			int sz=0;
			while((sz=input.read(buf)) > 0) {
				output.write(buf, 0, sz);
				totalSz += sz;
			}
			
			return totalSz;
		} catch (IOException e) {
			Log2.reportError(e);
		}
		return -1;
	}
	
	/**
	 * Copies until maxSize bytes are copied or the input ends, so the result can be smaller than
	 * maxSize; the caller must compare it.
	 */
	public static int copyLimited(InputStream input, OutputStream output, int maxSize) {
		try {
			byte[] buf = new byte[1024];
			int totalSz = 0;
			int sz=0;
			while(totalSz < maxSize) {
				int limitSize = maxSize - totalSz;
				if (limitSize > buf.length) {
					limitSize = buf.length;
				}
				sz = input.read(buf, 0, limitSize);
				if (sz <= 0) {
					break;
				}
				output.write(buf, 0, sz);
				totalSz += sz;
			}
			
			return totalSz;
		} catch (IOException e) {
			Log2.reportError(e);
		}
		return -1;
	}
	
    /**
     * End of input on the first field is thrown as TruncatedHeaderException, which walkEntries
     * treats as a normal end. End of input on the later fields goes to the generic catch, is
     * logged, and returns null, so a header cut in the middle counts as a failure.
     */
    public static BaseHeader readBaseHeader(InputStream input) throws TruncatedHeaderException {
		try {
			BaseHeader header = new BaseHeader();
		
			try {
				header.magicNo = readSize(input);
			} catch (EOFException e) {
				throw new TruncatedHeaderException();  // 视为不完整的 Header，当做异常
			}
			header.bodySize = readSize(input);
			header.metaSize = readSize(input);
			return header;
		} catch (TruncatedHeaderException e){
			throw e;
		} catch (Exception e) {
			Log2.reportError(e);
		}
		return null;
	}
	
    /**
     * Reads the meta fields in the order buildEntry wrote them. XORing the payload with the same
     * key gives back the original path bytes, because XOR is its own inverse.
     */
    public static EntryMeta readEntryMeta(InputStream input) {
		try {
			EntryMeta entryMeta = new EntryMeta();
			
			entryMeta.flags = readSize(input);
			entryMeta.key = readBytes(input);
			
			entryMeta.payload = readBytes(input);
			
			// 计算路径
			byte[] buffer = xorBytes(entryMeta.payload, entryMeta.key);
			entryMeta.path = new String(buffer, "UTF-8");
			
			return entryMeta;
		} catch (Exception e) {
			Log2.reportError(e);
		}
		
		return null;
	}
	
    /**
     * meta is null when readEntryMeta failed; callers detect this through ArchiveEntry.verify.
     */
    public static ArchiveEntry readEntry(BaseHeader header, InputStream input) {
		try {
			ArchiveEntry entry = new ArchiveEntry(header);
			entry.meta = readEntryMeta(input);
			return entry;
		} catch (Exception e) {
			Log2.reportError(e);
		}
		return null;
	}

    public static boolean isNotEmpty(String s) {
        if (s != null && s.equals("") == false) {
            return true;
        }
        return false;
    }

    public static void skipFully(InputStream input, long size) throws IOException {
        if (size < 0) {
            throw new IOException("invalid skip step: " + size);
        }
        // A single skip call with no retry: any shortfall, including one from a stream that skips
        // less at a time, is reported as an error.
        long pos = input.skip(size);
        if (pos != size) {
            throw new IOException(String.format("skip failed %s/%s", pos, size));
        }
    }

	/**
	 * On a match, walkEntries returns 1 without clearing the key or moving past the body. The
	 * returned stream is therefore left at the start of the matching entry's body with that
	 * entry's key and limit set, and the caller must close it. On no match or failure, the stream
	 * is closed here and null is returned.
	 */
	public static InputStream openEntry(String archiveFilePath, final String path) {
		ArchiveStream archive = null;
		try {
			File archiveFile = new File(archiveFilePath);
			if (archiveFile.exists() == false) {
				throw new ArchiveException("archive file does NOT exist: " + archiveFilePath);
			}

			archive = new ArchiveStream(archiveFile);
			int ret = walkEntries(archive, -1, new EntryVisitor() {
				public boolean visit(ArchiveEntry entry, InputStream data) {
					if (entry.getPath().equals(path)) {
						return true;
					}
					return false;
				}
            });

         if (ret == 1) {

             return archive;

         } else if (ret == 0) {
             throw new ArchiveException("found Nothing");

         } else {
             throw new ArchiveException("walk failed");

         }

		} catch (Exception e) {
			Log2.reportErrorMessage(e, "" + e);

         closeQuietly(archive);
		}

     return null;
	}

	/**
	 * 遍历包里面的条目信息
	 * @param archiveFilePath 包文件路径
	 * @return 遍历的结果大于0表示遍历被终止，等于0表示未发现，小于0表示失败
	 */
	public static int walkArchive(String archiveFilePath, EntryVisitor visitor) {
		ArchiveStream archive = null;
        try {

			File archiveFile = new File(archiveFilePath);
			if (archiveFile.exists() == false) {
				throw new ArchiveException("archive file does NOT exist: " + archiveFilePath);
			}

			archive = new ArchiveStream(archiveFile);
			int ret = walkEntries(archive, -1, visitor);
			if (ret >= 0) {
			 return ret;
			} else {
			 throw new ArchiveException("walk failed");
			}

		} catch (Exception e) {
			Log2.reportErrorMessage(e, "" + e);
		} finally {
			closeQuietly(archive);
		}

		return -1;
	}
	/**
	 * 遍历包里面数据条目
	 * @param archive 包输入流
	 * @param zoneSize 区数据大小，当小于0时为无限大
	 * @return 返回>0表示终止遍历，返回=0表示未遇到终止条件，返回<0表示失败
	 */
	public static int walkEntries(ArchiveStream archive, long zoneSize, EntryVisitor visitor) {
		try {
			// A negative zoneSize means no limit. The previous deadline is kept to restore once a
			// nested zone or a skipped entry body is done.
			long oldDeadline = archive.setRelativeDeadline(zoneSize);
			// Skips the reserved header block only at position 0; a recursive call for a zone
			// starts past it.
			skipHeader(archive);
			// 主循环
            while (true) {
            	BaseHeader header = null;
            	try {
            		header = readBaseHeader(archive);
            	} catch (TruncatedHeaderException e) {
            		// 当前已经读完，未发现终止条件
            		break;
            	}

            	if (header == null || !header.verify()) {
                 throw new Exception("readBaseHeader failed");
                }

                if (header.isZoneHeader()) {

                	// Only the zone's meta is skipped; its body is walked as nested records,
                	// limited to bodySize bytes.
                	skipFully(archive, header.metaSize);
                	int ret = walkEntries(archive, header.bodySize, visitor);
                	if (ret == 1) {
                		// 根据遍历条件终止
                		return ret;
                	} else if(ret < 0) {
                		// 分区体解析失败
                		throw new Exception("parse zone error");
                	}
                	// 终止状态下的数据区不影响上级区域
                	archive.setDeadline(oldDeadline);
                }
                else if (header.isEntryHeader()) {  // entry header
                	// The meta is read under a limit of metaSize, so a meta that claims more bytes
                	// cannot read into the body; the outer limit is restored afterwards.
                	long parentDeadline = archive.getDeadline();
                	archive.setRelativeDeadline(header.metaSize);
                	ArchiveEntry entry = readEntry(header, archive);
                	if (entry == null || !entry.verify()) {
                     throw new Exception("readDataEntryHeader error");
                    }
                	// meta数据发生在数据区内外两边
                	archive.setDeadline(parentDeadline);

                	if (entry.isDirectory()) {
                		skipFully(archive, entry.getBodySize());
                		continue;
                	}

                	// dataSize == metaSize + bodySize

                	// 条目后直接是其他条目，所以可以直接确定数据流限制
                	long entryPos = archive.getPosition() + entry.getBodySize();
                	boolean shouldEnd = false;
                	archive.setRelativeDeadline(entry.getBodySize());
                	archive.setKey(entry.getKey());
                	if (visitor != null) {
                     shouldEnd = visitor.visit(entry, archive);
                    }
                	if (shouldEnd) {
                     // Returns while the key and body limit are still set, so a visitor or
                     // openEntry can go on reading this body.
                     return 1;
                    }
                	archive.clearKey();

                	// Moves to the end of the body however much the visitor read, so the next
                	// header is read from the right place.
                	archive.seekTo(entryPos);  // 跳过数据体
                	archive.setDeadline(oldDeadline);
                }
                else {
                	// 其他情况全跳过
                	int size = header.bodySize + header.metaSize;
                	int sz = (int)archive.skip(size);
                	if (sz != size) {
                		throw new Exception("skip error.2");
                	}
                }

            }

			return 0;
		} catch (Throwable e) {
			Log2.reportError(e);
		}
		return -1;
	}

    /**
     * Zero bytes of HEADER_SIZE length, written only into a new or empty archive by packFile.
     */
    public static void writeEmptyHeader(OutputStream output) throws Exception {

        byte[] emptyHeader = new byte[HEADER_SIZE];
        output.write(emptyHeader);

    }

    public static void skipHeader(ArchiveStream archive) throws Exception {

        // Position 0 means the reserved block has not been read yet. A position of 1 to 17 is
        // inside that block and cannot be a record boundary. Positions from 18 on are left
        // unchanged.
        if (archive.getPosition() == 0) {

            skipFully(archive, HEADER_SIZE);  // 跳过数据头
        } else if (archive.getPosition() < HEADER_SIZE) {
            throw new Exception("wrong place: " + archive.getPosition());
        }

    }

    /**
     * 字节数组异或方式编解码
     * @param bytes 字节数组
     * @param key 异或密码
     * @return 返回的字节数组长度和原来一致
     */
    public static byte[] xorBytes(byte[] bytes, byte[] key) {
    	return xorBytesAt(bytes, 0, bytes.length, key, 0);
    }
    
    /**
     * end is an exclusive index, not a length, and the result has end - begin bytes. The key index
     * starts at offset and wraps to 0. Example: with a 3-byte key and offset 2, the bytes use key
     * indexes 2, 0, 1, 2 and so on.
     */
    public static byte[] xorBytesAt(byte[] bytes, int begin, int end, byte[] key, int offset) {
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	int keyPos = offset;
        for (int i=begin; i<end; i++){
        	if (keyPos >= key.length) {
        		keyPos = 0;
        	}
        	int b = (bytes[i] & 0xff) ^ (key[keyPos] & 0xff);  
        	stream.write(b);
        	keyPos++;
        }

        return stream.toByteArray();
    }

    /**
     * 给定区间内生成任意随机内容, 允许minSize==maxSize
     * @param minSize 最小长度
     * @param maxSize 最大长度
     * @return 返回随机数据数组, 长度不小于minSize且小于maxSize, 区间为空时长度为minSize
     */
    public static byte[] randomBytes(int minSize, int maxSize) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        SecureRandom random = new SecureRandom();
        // The length is drawn from [minSize, maxSize) when maxSize > minSize, and is exactly
        // minSize otherwise, including when maxSize is smaller.
        int range = maxSize - minSize;
        int len = minSize;
        if (range > 0) {
            len = minSize + random.nextInt(range);
        }
        for (int i=0; i<len; i++) {
            stream.write(random.nextInt() & 0xff);
        }
        return stream.toByteArray();
    }

    /**
     * 按给定字节数组的长度生成随机字节数据, 长度约为其一半到全长, 至少1字节
     * @param bytes 参考的字节数组
     * @return 返回字节数组
     */
    public static byte[] randomPadding(byte[] bytes) {
        // The bounds follow randomBytes: a minimum of at least 1 and an exclusive maximum equal to
        // the input length.
        int maxValue = bytes.length;
        int minValue = 1;
        if (bytes.length >= 2) {
            minValue = bytes.length / 2;
        }

        return randomBytes(minValue, maxValue);
    }

	/**
	 * Thrown by readBaseHeader only when input ends before the first byte of a header, marking a
	 * clean end rather than corrupt data.
	 */
	public static class TruncatedHeaderException extends Exception {
		public TruncatedHeaderException() {
			
		}
		
		public TruncatedHeaderException(String msg) {
			super(msg);
		}
		
	}

    /**
     * Built by buildEntry on the write path, which fills data, or by readEntry on the read path,
     * which leaves data null. The getters return 0, "" or null when header or meta is missing.
     */
    public static class ArchiveEntry {
        public BaseHeader header;
        public EntryMeta meta;
        public byte[] data;

        public ArchiveEntry(BaseHeader header) {
            this.header = header;
        }

        public int getFlags() {
            if (meta == null) {
                return 0;
            } else {
                return meta.flags;
            }
        }

        public boolean isDirectory() {
            return (this.getFlags() & FLAG_DIRECTORY) != 0;
        }

        public String getPath() {
            if (meta == null) {
                return "";
            } else {
                return meta.path;
            }
        }

        public int getBodySize() {
            if (header == null) {
                return 0;
            } else {
                return header.bodySize;
            }
        }

        public byte[] getKey() {
            if (meta == null) {
                return null;
            } else {
                return meta.key;
            }

        }

        /**
         * Checks the header before the meta; any failure is logged and turned into false.
         */
        public boolean verify() {
            try {

                if (this.header == null) {
                    throw new Exception("empty baseHeader");
                }
                if (this.header.verify() == false) {
                    throw new Exception("baseHeader verify failed");
                }
                if (this.meta == null) {
                    throw new Exception("empty meta");
                }
                if (this.meta.verify() == false) {
                    throw new Exception("meta verify failed");
                }

                return true;

            } catch (Exception e) {
                Log2.reportError(e);
            }

            return false;
        }

        public String toString() {
        	return ArchiveUtil.dumpObject(this);
        }
    }

    /**
     * entry info which in meta field of BaseHeader
     */
    public static class EntryMeta {
        public int flags;
        public String path;
        public byte[] key;
        public byte[] payload;

        public boolean verify() {

            try {
                if (isNotEmpty(this.path) == false) {
                    throw new ArchiveException("invalid path");
                }

                return true;

            } catch (Throwable e) {
                Log2.reportErrorMessage(e, "DataEntryMeta.verify error: " + e);
                return false;

            }
        }

        public String toString() {
        	return ArchiveUtil.dumpObject(this);
        }
    }

    /**
     * base header of entry or zone
     */
    public static class BaseHeader {
        public int magicNo  = 0;
        public int bodySize = -1;
        public int metaSize = -1;

        public boolean isZoneMagic() {
            return (this.magicNo & MAGIC_MASK) == ZONE_MAGIC_NO;
        }

        public boolean isEntryMagic() {
            return (this.magicNo & MAGIC_MASK) == ENTRY_MAGIC_NO;
        }

        public int getMagicBase() {
            return this.magicNo & MAGIC_MASK;
        }

        public int getTypeCode() {
            return this.magicNo & PARAM_MASK;
        }

        /**
         * Needs both the entry base and the entry type code; a header with the entry base and
         * another type code falls through to walkEntries' skip branch.
         */
        public boolean isEntryHeader() {
            return (this.getMagicBase() == ENTRY_MAGIC_NO) &&
                   (this.getTypeCode() == TYPE_CODE_ENTRY);
        }

        public boolean isZoneHeader() {
        	return (this.getMagicBase() == ZONE_MAGIC_NO) &&
        		(this.getTypeCode() == TYPE_CODE_ENTRY);
        }

        /**
         * Checks only that the magic is nonzero and both sizes are non-negative; it does not check
         * that the magic is a known type.
         */
        public boolean verify() {
            try {

                if (this.magicNo == 0) {
                    throw new ArchiveException("invalid magicNo");
                }

                if (this.bodySize < 0) {
                    throw new ArchiveException("invalid bodySize: " + this.bodySize);
                }

                if (this.metaSize < 0) {
                    throw new ArchiveException("invalid metaSize: " + this.metaSize);
                }

                return true;
            } catch (Exception e) {
                Log2.reportErrorMessage(e, "BaseHeader.verify error: " + e);
            }
            return false;

        }

        public String toString() {
        	return ArchiveUtil.dumpObject(this);
        }
    }

    /**
     * Returning true stops the walk, and walkEntries then returns 1. The data stream is positioned
     * at the body of a file entry, and the walker moves past that body after visit returns false.
     */
    public interface EntryVisitor {
        boolean visit(ArchiveEntry entry, InputStream data);
    }
}
