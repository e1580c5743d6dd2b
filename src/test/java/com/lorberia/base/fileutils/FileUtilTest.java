/*
 * Tests FileUtil against a temporary folder holding a CSV and a TSV file with the same two
 * columns, plus spreadsheets built with POI in one test. The tests check how header rows are
 * skipped or kept and how fields are trimmed or left raw. They also check how readAll turns lines
 * into caller objects through ICreate, Initializable and ISave, and where read and doWithIterator
 * stop. Person records every saved instance into one shared list, so a test can see what each line
 * produced.
 */
package com.lorberia.base.fileutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorberia.base.interfaces.ICreate;
import com.lorberia.base.interfaces.ISave;
import com.lorberia.base.interfaces.Initializable;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileUtilTest {

	@TempDir
	Path folder;

	FileUtil fileUtil;

	@BeforeEach
	void setUp() throws Exception {
		// The prefix ends in "/" so that the bare file names used below name files inside the
		// temporary folder.
		fileUtil = new FileUtil(folder + "/");
		// The spaces around " ann " and " Oslo" are there on purpose: the raw row readers keep
		// them, while readAll receives the trimmed values.
		Files.writeString(folder.resolve("people.csv"), "name,city\n ann , Oslo\nbob,Rome\n");
		Files.writeString(folder.resolve("people.tsv"), "name\tcity\nann\tOslo\nbob\tRome\n");
	}

	/**
	 * Every Person made by create() shares the caller's saved list, so the list collects each
	 * element that FileUtil saves.
	 */
	static class Person implements ICreate<Person>, Initializable<Person>, ISave {
		final List<Person> saved;
		String name, city, source;

		Person(List<Person> saved) {
			this.saved = saved;
		}

		public Person create() {
			return new Person(saved);
		}

		public void initializeFromStrings(Iterator<String> strings) {
			name = strings.next();
			city = strings.next();
		}

		public void save() {
			saved.add(this);
		}
	}

	static List<String[]> rows(Iterator<String[]> iterator) {
		List<String[]> rows = new ArrayList<>();
		iterator.forEachRemaining(rows::add);
		return rows;
	}

	@Test
	void readsCsvAndTsvWithAndWithoutHeader() {
		List<String[]> csv = new ArrayList<>();
		// The header is skipped by default: two data rows remain, and the fields keep their
		// surrounding spaces.
		fileUtil.doWithLinesIterator("people.csv", iterator -> csv.addAll(rows(iterator)));
		assertEquals(2, csv.size());
		assertArrayEquals(new String[] { " ann ", " Oslo" }, csv.get(0));

		// With false the header row is kept, so the TSV gives three rows and "bob" is at index 2;
		// the overload without the flag gives two.
		List<String[]> tsv = fileUtil.resultFromLinesIterator("people.tsv", false, FileUtilTest::rows);
		assertEquals(3, tsv.size());
		assertArrayEquals(new String[] { "bob", "Rome" }, tsv.get(2));
		assertEquals(2, fileUtil.resultFromLinesIterator("people.tsv", FileUtilTest::rows).size());
	}

	@Test
	void readsXlsxAndXlsThroughGetReader() throws Exception {
		// The same checks run once for the .xlsx format and once for the .xls format.
		for (Workbook workbook : new Workbook[] { new XSSFWorkbook(), new HSSFWorkbook() }) {
			String fileName = workbook instanceof HSSFWorkbook ? "people.xls" : "people.xlsx";
			Sheet sheet = workbook.createSheet();
			String[][] cells = { { "name", "city" }, { "ann", "Oslo" } };
			for (int i = 0; i < cells.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < cells[i].length; j++) {
					row.createCell(j).setCellValue(cells[i][j]);
				}
			}
			// A number, after a cell that was never written.
			Row row = sheet.createRow(cells.length);
			row.createCell(0).setCellValue("bob");
			// Column 1 is never created, so the reader is expected to fill the gap with "", and
			// the numeric 42 to come out as "42", not "42.0".
			row.createCell(2).setCellValue(42);
			try (FileOutputStream out = new FileOutputStream(folder.resolve(fileName).toFile())) {
				workbook.write(out);
			}
			workbook.close();

			// true skips the header row, leaving the ann row and the bob row; the second reader,
			// opened with false, starts at the header.
			try (CloseableReader reader = fileUtil.getReader(fileName, true)) {
				List<String[]> rows = rows(reader.iterator());
				assertEquals(2, rows.size(), fileName);
				assertArrayEquals(cells[1], rows.get(0));
				assertArrayEquals(new String[] { "bob", "", "42" }, rows.get(1));
			}
			try (CloseableReader reader = fileUtil.getReader(fileName, false)) {
				assertArrayEquals(cells[0], reader.iterator().next(), fileName);
			}
		}
	}

	@Test
	void readAllFillsTheCallersObjectsAfterThePrecondition() {
		List<Person> saved = new ArrayList<>();
		// The source value "csv" showing up on the saved people shows that the consumer ran on
		// each element before it reached the list.
		fileUtil.readAll(new Person(saved), "people.csv", (Person person) -> person.source = "csv");

		assertEquals(2, saved.size());
		// The CSV holds " ann " and " Oslo", so these values show that the trimmed fields reached
		// initializeFromStrings.
		assertEquals("ann", saved.get(0).name);
		assertEquals("Oslo", saved.get(0).city);
		assertEquals("csv", saved.get(1).source);
	}

	@Test
	void readAndDoWithIteratorStopAtTheUntilCondition() {
		List<String[]> lines = List.of(new String[] { " a ", "1" }, new String[] { "END" }, new String[] { "b", "2" });

		// Line one gives the trimmed "a"; on line two the until-function reads "END" and stops, so
		// neither that line nor the one after it is read.
		List<String> read = fileUtil.read(lines.iterator(), fields -> fields.next(), fields -> fields.next().equals("END"));
		assertEquals(List.of("a"), read);

		List<String> done = new ArrayList<>();
		// With a null until-condition every line is read; " a " comes through trimmed, which gives
		// five fields in order.
		fileUtil.doWithIterator(lines.iterator(), fields -> fields.forEachRemaining(done::add), null);
		assertEquals(List.of("a", "1", "END", "b", "2"), done);
	}

	@Test
	void asJavaPackageName() {
		// Slashes and backslashes both become dots.
		assertEquals("com.lorberia.base", new FileUtil("java/com/lorberia/base").asJavaPackageName());
		assertEquals("com.lorberia", new FileUtil("java\\com\\lorberia").asJavaPackageName());
	}

	@Test
	void unknownExtensionGivesNoReader() {
		// A .txt extension has no reader, so both calls return null instead of throwing.
		assertNull(fileUtil.getReader("people.txt", true));
		assertNull(fileUtil.resultFromLinesIterator("people.txt", FileUtilTest::rows));
	}

}
