/*
 * Round-trips a list through ObjectSerializerUtil.saveToFile and readFromFile in a temporary
 * folder, and checks that reading a file that does not exist gives null rather than an exception.
 */
package com.lorberia.base.fileutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ObjectSerializerUtilTest {

	@TempDir
	Path folder;

	@Test
	void roundTrip() {
		String fileName = folder.resolve("list.ser").toString();
		ArrayList<String> list = new ArrayList<>(List.of("a", "b"));

		assertTrue(ObjectSerializerUtil.saveToFile(list, fileName));
		ArrayList<String> read = ObjectSerializerUtil.readFromFile(fileName);
		assertEquals(list, read);
	}

	@Test
	void missingFileGivesNull() {
		assertNull(ObjectSerializerUtil.readFromFile(folder.resolve("missing.ser").toString()));
	}

}
