package com.lorberia.base.fileutils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

/**
 * Turns each spreadsheet row into an array of its cells' values as text, one per column up to the
 * row's last cell.
 */
public class ExcelIterator implements Iterator<String[]> {
	
	protected final Iterator<Row> iterator;
	
	// Cells read as they are shown, and formulas by their last computed value.
	protected final DataFormatter formatter = new DataFormatter(Locale.ROOT);
	
	public ExcelIterator(Iterator<Row> sheetIterator) {
		iterator = sheetIterator;
		formatter.setUseCachedValuesForFormulaCells(true);
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public String[] next() {
		Row currentRow = iterator.next();
		ArrayList<String> result = new ArrayList<>();
		for(int i = 0; i < currentRow.getLastCellNum(); i++) {
			// A cell that was never written reads as empty, so the cells after it keep their columns.
			result.add(formatter.formatCellValue(currentRow.getCell(i)));
		}
		return result.toArray(new String[0]);
	}

}
