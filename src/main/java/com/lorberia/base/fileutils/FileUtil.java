/*
 * Reads tabular files under a base path row by row and hands each row, with its cells trimmed, to
 * caller code. getReader picks a CSV, TSV or Excel reader by file extension; the doWith and
 * resultFrom methods open it, pass its iterator to a callback and close it afterwards. The read
 * methods walk that iterator. One form creates, initialises and saves an object per row through an
 * ICreate factory; another collects callback results. Each stops early at a null row or when an
 * until-condition holds. Exceptions are printed, not thrown.
 */
package com.lorberia.base.fileutils;

import com.lorberia.base.interfaces.ICreate;
import com.lorberia.base.interfaces.ISave;
import com.lorberia.base.interfaces.Initializable;
import com.opencsv.CSVIterator;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.FilenameUtils;

public class FileUtil {

	String basePath;

	public FileUtil(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * Example: basePath "java/com/app/" loses the leading "java" to give "/com/app/". Replacing
	 * slashes gives ".com.app.", and removing the leading dot gives "com.app."; a trailing
	 * separator stays as a trailing dot.
	 */
	public String asJavaPackageName() {
		String packageName = basePath;
		if (packageName.startsWith("java")) {
			packageName = packageName.substring(4);
		}
		packageName = packageName.replace("/", ".");
		packageName = packageName.replace("\\", ".");
		if (packageName.startsWith(".")) {
			packageName = packageName.substring(1);
		}
		return packageName;
	}

	/**
	 * Assumes a header row. The reader is closed when the block returns or throws, and any failure
	 * is only printed.
	 */
	public void doWithLinesIterator(String fileName, Consumer<Iterator<String[]>> block) {
		try(CloseableReader reader = getReader(fileName, true)) {
			block.accept(reader.iterator());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doWithLinesIterator(String fileName, boolean hasHeader, Consumer<Iterator<String[]>> block) {
		try(CloseableReader reader = getReader(fileName, hasHeader)) {
			block.accept(reader.iterator());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the block's value, or null if opening, reading or the block failed. The iterator
	 * must not be kept past the return, since the reader is closed by then.
	 */
	public <E> E resultFromLinesIterator(String fileName, Function<Iterator<String[]>, E> block) {
		try(CloseableReader reader = getReader(fileName, true)) {
			return block.apply(reader.iterator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public <E> E resultFromLinesIterator(String fileName, boolean hasHeader, Function<Iterator<String[]>, E> block) {
		try(CloseableReader reader = getReader(fileName, hasHeader)) {
			return block.apply(reader.iterator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// E is the type of Initializable created for each line
	public <E extends Initializable<?>, C extends ICreate<E>> void readAll(C creator, String fileName) {
		// The cast gives the null precondition a type, so the call resolves to the creator-based
		// read with no precondition.
		doWithLinesIterator(fileName, iterator -> read(creator, iterator, (Consumer<E>) null));
	}

	// E is the type of Initializable created for each line
	public <E extends Initializable<?>, C extends ICreate<E>> void readAll(C creator, String fileName, Consumer<E> precondition) {
		doWithLinesIterator(fileName, iterator -> read(creator, iterator, precondition));
	}

	// E is the type of Initializable created for each line
	public <E extends Initializable<?>, C extends ICreate<E>> void read(C creator, CSVIterator iterator) {
		read(creator, iterator, (Consumer<E>) null);
	}

	// E is the type of Initializable created for each line
	public <E extends Initializable<?>, C extends ICreate<E>> void read(C creator, Iterator<String[]> iterator, Consumer<E> precondition) {
		read(creator, iterator, precondition, null);
	}

	// E is the type of Initializable created for each line
	public <E extends Initializable<?>, C extends ICreate<E>> void read(C creator, Iterator<String[]> iterator, Consumer<E> precondition, Function<Iterator<String>, Boolean> untilCondition) {
		String[] nextLine;
		try {
			while (iterator.hasNext()) {
				nextLine = iterator.next();
				if (nextLine == null)
					return;
				// The until-condition sees the trimmed cells before any object is created. When it
				// returns true, that row and every later row are left unread.
				if ((untilCondition != null) && (untilCondition.apply(getTrimWhitespaceIterator(nextLine)) == true))
					return;

				E element = creator.create();

				// Run precondition
				if (precondition != null)
					precondition.accept(element);

				// Each element must also implement ISave. If the cast or any step throws, the loop
				// ends, rows before it stay saved, and later rows are not read.
				element.initializeFromStrings(getTrimWhitespaceIterator(nextLine));
				((ISave) element).save();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Collects the non-null results of doForEach in file order; a null result just drops that row.
	 * Stops at a null row or when untilCondition is true, and returns the results gathered so far
	 * even if an exception ends the loop.
	 */
	public <E> List<E> read(Iterator<String[]> iterator, Function<Iterator<String>, E> doForEach, Function<Iterator<String>, Boolean> untilCondition) {
		String[] nextLine = null;
		List<E> list = new ArrayList<>();
		try {
			while (iterator.hasNext()) {
				if ((nextLine = iterator.next()) == null)
					break;
				if ((untilCondition != null) && (untilCondition.apply(getTrimWhitespaceIterator(nextLine)) == true))
					break;

				E current = doForEach.apply(getTrimWhitespaceIterator(nextLine));
				if (current != null)
					list.add(current);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	public <E extends Initializable<?>> void doWithIterator(Iterator<String[]> iterator, Consumer<Iterator<String>> doForEach, Function<Iterator<String>, Boolean> untilCondition) {
		String[] nextLine = null;
		try {
			while (iterator.hasNext()) {
				if ((nextLine = iterator.next()) == null)
					break;
				if ((untilCondition != null) && (untilCondition.apply(getTrimWhitespaceIterator(nextLine)) == true))
					break;

				doForEach.accept(getTrimWhitespaceIterator(nextLine));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Iterator<String> getTrimWhitespaceIterator(String[] strings) {
		// Each cell is trimmed only when the callee advances to it.
		return Arrays.asList(strings).stream().map(str -> str.trim()).iterator();
	}
	
	/**
	 * Unknown extensions give null, which the try-with-resources callers then fail on. Excel files
	 * always read the first sheet.
	 */
	public CloseableReader getReader(String fileName, boolean hasHeader) {
		// The extension is lower-cased so "DATA.CSV" matches the csv case.
		String fileExtension = FilenameUtils.getExtension(fileName).toLowerCase();
		switch(fileExtension) {
		case "csv": return new CloseableReader(getCSVReader(fileName, hasHeader, ','));
		case "tsv": return new CloseableReader(getCSVReader(fileName, hasHeader, '\t'));
		// For Excel the header is skipped by ExcelReader; for CSV and TSV it is skipped by the
		// reader's skip-lines setting.
		case "xls": case "xlsx": return new CloseableReader(getExcelReader(fileName), 0, hasHeader);
		}
		return null;
	}
	
	private ExcelReader getExcelReader(String fileName) {
		// fileName is appended to basePath as is, so "data/" and "a.xls" give "data/a.xls".
		return new ExcelReader(basePath + fileName);
	}

	public CSVReader getCSVReader(String fileName, boolean hasHeader, char separator) {
		try {
			InputStream inputStream = new FileInputStream(basePath + fileName);

			return getCSVReader(inputStream, hasHeader, separator);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Returned when the file does not exist.
		return null;
	}

	protected CSVReader getCSVReader(InputStream inputStream, boolean hasHeader, char separator) {
		// Quotes are honoured, so a separator inside a quoted cell stays part of that cell.
		CSVParser parser = new CSVParserBuilder().withSeparator(separator).withIgnoreQuotations(false).build();

		// The stream is decoded with the platform default charset. Skipping one line drops the
		// header before the first row is returned.
		return new CSVReaderBuilder(new InputStreamReader(inputStream)).withSkipLines(hasHeader ? 1 : 0).withCSVParser(parser).build();
	}
}
