/*
 * Hides a CSV reader or an Excel reader behind one interface that yields rows as string arrays and
 * closes the source. Each constructor stores two lambdas: one builds the row iterator on demand,
 * the other closes the source and prints an IOException instead of throwing it.
 */
package com.lorberia.base.fileutils;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.util.Iterator;
import java.util.function.Supplier;

public class CloseableReader implements AutoCloseable {
	
	protected final Supplier<Iterator<String[]>> iteratorSupplier;
	protected final Supplier<Object> closer;
	
	public CloseableReader(CSVReader reader) {
		iteratorSupplier = () -> reader.iterator();
		closer = () -> { try { reader.close(); } catch (IOException e) { e.printStackTrace(); } return null; };
	}
	
	public CloseableReader(ExcelReader reader, int sheetNumber, boolean hasHeader) {
		// Each call builds a new sheet iterator, which skips the header row again when hasHeader
		// is true.
		iteratorSupplier = () -> reader.iteratorForSheet(sheetNumber, hasHeader);
		closer = () -> { try { reader.close(); } catch (IOException e) { e.printStackTrace(); } return null; };
	}

	@Override
	public void close() throws Exception {
		closer.get();
	}
	
	public Iterator<String[]> iterator() throws Exception {
		return iteratorSupplier.get();
	}

}
