/*
 * Tests ReflectUtil against two nested sample classes. It covers private instance and static
 * methods reached by name and parameter types, field reads that fall back to a default, field
 * descriptions and field dumps. The last test checks that an archive entry's toString shows its
 * fields through the same dump.
 */
package com.mb.mp.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReflectUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * greet and twice are private, so these calls need ReflectUtil to override Java's access
	 * checks.
	 */
	static class Sample {
		static int count = 7;
		String label = "x";

		private String greet(String who) {
			return label + who;
		}

		private static int twice(int n) {
			return 2 * n;
		}
	}

	static class Point {
		/**
		 * x is typed Object so the dump test can set it to null; the boxed 1 prints as 1.
		 */
		Object x = 1;
	}

	@Test
	public void invokesMethodsOnInstanceAndByClass() throws Exception {
		Sample sample = new Sample();
		Class<?>[] types = { String.class };
		assertEquals("xy", ReflectUtil.invokeMethod(sample, "greet", types, new Object[] { "y" }));
		// This overload looks the method up on the class it is given rather than on the object's
		// own class.
		assertEquals("xz", ReflectUtil.invokeMethod(Sample.class, sample, "greet", types, new Object[] { "z" }));
		// int.class, not Integer.class, matches the primitive parameter of twice; Method.invoke
		// unboxes the 3.
		assertEquals(6, ReflectUtil.invokeStatic(Sample.class, "twice", new Class<?>[] { int.class }, new Object[] { 3 }));
	}

	@Test
	public void readsFieldsAndFallsBackToTheDefault() {
		Sample sample = new Sample();
		assertEquals("x", ReflectUtil.getFieldValue(sample, "label", "d"));
		// A field that is not there gives the default rather than an exception.
		assertEquals("d", ReflectUtil.getFieldValue(sample, "missing", "d"));
		assertEquals(7, ReflectUtil.getStaticFieldValue(Sample.class, "count", -1));
		assertEquals(-1, ReflectUtil.getStaticFieldValue(Sample.class, "missing", -1));
	}

	@Test
	public void describesFieldsWithStaticPrefixTypeAndName() {
		List<String> fields = ReflectUtil.describeFields(Sample.class);
		// The fields are compared as sets because getDeclaredFields gives no fixed order, and the
		// size check rules out duplicates. Static fields carry the prefix "static ", and class
		// types are fully qualified while int stays as written.
		assertEquals(new HashSet<String>(Arrays.asList("static int count", "java.lang.String label")), new HashSet<String>(fields));
		assertEquals(2, fields.size());
	}

	@Test
	public void dumpsFieldsInBraces() throws Exception {
		// Each field is written as name(value) followed by a comma, even the last, all inside
		// braces.
		assertEquals("{x(1),}", ReflectUtil.dumpFields(new Point()));
		Point point = new Point();
		point.x = null;
		assertEquals("{x(null),}", ReflectUtil.dumpFields(point));
		// A null object dumps as the word null.
		assertEquals("null", ReflectUtil.dumpFields(null));
	}

	@Test
	public void archiveEntryShowsItsFields() throws IOException {
		File src = tmp.newFile("b.txt");
		Files.write(src.toPath(), new byte[] { 1, 2, 3 });
		// buildEntry reads the source to fill bodySize, so the 3 bytes written give bodySize(3).
		String text = ArchiveUtil2.buildEntry(src, "a/b.txt").toString();
		assertTrue(text, text.contains("bodySize(3)"));
		assertTrue(text, text.contains("path(a/b.txt)"));
	}
}
