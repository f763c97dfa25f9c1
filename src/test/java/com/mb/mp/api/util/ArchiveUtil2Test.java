/*
 * Tests ArchiveUtil2 against an archive packed afresh before each test from a 3000-byte file, an
 * empty directory and a 5-byte text file, under inner paths chosen apart from the source names.
 * The tests cover the file layout, walking, opening single entries, the stream codec and the
 * failure results: false from pack, -1 from walk and null from open.
 */
package com.mb.mp.api.util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveUtil2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] big = new byte[3000];
	private final byte[] small = "hello".getBytes(UTF_8);
	private String archive;

	/**
	 * Writes data to a new file in the temporary folder and returns its path; newFile throws on a
	 * name used twice, so each call needs a distinct name.
	 */
	private String write(String name, byte[] data) throws IOException {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	@Before
	public void packSample() throws IOException {
		for (int i = 0; i < big.length; i++) {
			// (byte) i wraps every 256 values, so i = 300 gives 44 and the body holds every byte
			// value.
			big[i] = (byte) i;
		}
		archive = new File(tmp.getRoot(), "test.arc").getPath();
		// Each packFile call on the same archive path appends one entry, so the archive holds big,
		// the directory, then small, in that order.
		assertTrue(ArchiveUtil2.packFile(archive, write("big.bin", big), "data/big.bin"));
		assertTrue(ArchiveUtil2.packFile(archive, tmp.newFolder("dir").getPath(), "data/dir"));
		assertTrue(ArchiveUtil2.packFile(archive, write("small.txt", small), "small.txt"));
	}

	@Test
	public void packWritesTheZeroHeaderAndEncodedBodies() throws IOException {
		byte[] bytes = Files.readAllBytes(new File(archive).toPath());
		// The first HEADER_SIZE bytes must all be zero.
		assertArrayEquals(new byte[ArchiveUtil2.HEADER_SIZE], Arrays.copyOf(bytes, ArchiveUtil2.HEADER_SIZE));
		String text = new String(bytes, ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so contains searches raw bytes; neither body may
		// appear as written, which shows the bodies are stored encoded.
		assertFalse(text.contains(new String(big, ISO_8859_1)));
		assertFalse(text.contains("hello"));
	}

	@Test
	public void walkVisitsTheFilesAndStopsWhenAsked() {
		List<String> paths = new ArrayList<String>();
		// A visitor that returns false lets the walk finish with 0; one that returns true stops it
		// with 1.
		assertEquals(0, ArchiveUtil2.walkArchive(archive, (entry, data) -> {
			paths.add(entry.getPath());
			return false;
		}));
		// The directory entry is not passed to the visitor, only the two files.
		assertEquals(Arrays.asList("data/big.bin", "small.txt"), paths);
		assertEquals(1, ArchiveUtil2.walkArchive(archive, (entry, data) -> true));
	}

	@Test
	public void openGivesBackEachFilesBytes() throws IOException {
		try (InputStream in = ArchiveUtil2.openEntry(archive, "data/big.bin")) {
			assertArrayEquals(big, in.readAllBytes());
		}
		try (InputStream in = ArchiveUtil2.openEntry(archive, "small.txt")) {
			assertArrayEquals(small, in.readAllBytes());
		}
		// A path absent from the archive gives null rather than an exception.
		assertNull(ArchiveUtil2.openEntry(archive, "data/none"));
	}

	@Test
	public void streamCodecRoundTrips() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// -5 takes 5 bytes, so a negative int costs the most bytes, not the fewest.
		ArchiveUtil2.writeVarInt(out, -5);
		assertEquals(5, out.size());
		ArchiveUtil2.writeVarInt(out, 300);
		// 0x81234567 has its top bit set, so readInt32 must return it as the same negative int.
		ArchiveUtil2.writeInt32(out, 0x81234567);
		// A non-ASCII string must round-trip, which tests the string codec beyond one byte per
		// char.
		ArchiveUtil2.writeString(out, "包文件");
		ArchiveUtil2.writeBytes(out, new byte[] { 1, 2 });
		ArchiveUtil2.writeSize(out, 7);
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(-5, ArchiveUtil2.readVarInt(in));
		assertEquals(300, ArchiveUtil2.readVarInt(in));
		assertEquals(0x81234567, ArchiveUtil2.readInt32(in));
		assertEquals("包文件", ArchiveUtil2.readString(in));
		assertArrayEquals(new byte[] { 1, 2 }, ArchiveUtil2.readBytes(in));
		assertEquals(7, ArchiveUtil2.readSize(in));

		// Malformed input to readBytes raises ArchiveException instead of returning a short array.
		assertThrows(ArchiveException.class, () -> ArchiveUtil2.readBytes(new ByteArrayInputStream(new byte[] { 10, 1, 2, 3 })));

		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// copyLimited stops at the limit although 3000 bytes are available, and returns the 1500
		// it copied.
		assertEquals(1500, ArchiveUtil2.copyLimited(new ByteArrayInputStream(big), copy, 1500));
		assertArrayEquals(Arrays.copyOf(big, 1500), copy.toByteArray());
	}

	@Test
	public void failuresAreReported() throws IOException {
		String fresh = new File(tmp.getRoot(), "fresh.arc").getPath();
		// A missing source and an empty inner path both make packFile answer false without
		// throwing.
		assertFalse(ArchiveUtil2.packFile(fresh, new File(tmp.getRoot(), "missing").getPath(), "missing"));
		assertFalse(ArchiveUtil2.packFile(fresh, write("empty-path.txt", small), ""));
		// A missing archive gives -1 from walkArchive and null from openEntry.
		assertEquals(-1, ArchiveUtil2.walkArchive(new File(tmp.getRoot(), "none.arc").getPath(), null));
		assertNull(ArchiveUtil2.openEntry(new File(tmp.getRoot(), "none.arc").getPath(), "small.txt"));

		// The first entry follows the header: a 5-byte magic, its sizes (3000 in 2 bytes, the
		// meta size in 1), its meta. Cut inside the sizes, then inside the meta's key.
		byte[] bytes = Files.readAllBytes(new File(archive).toPath());
		// The sizes take 3 bytes, so the second cut falls 4 bytes into the meta.
		for (int cut : new int[] { ArchiveUtil2.HEADER_SIZE + 5 + 1, ArchiveUtil2.HEADER_SIZE + 5 + 3 + 4 }) {
			String truncated = write("cut" + cut + ".arc", Arrays.copyOf(bytes, cut));
			assertEquals(-1, ArchiveUtil2.walkArchive(truncated, null));
		}
	}
}
