package com.lorberia.base.fileutils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Turns each spreadsheet row into an array of its cells' string values, in cell order.
 */
public class ExcelIterator implements Iterator<String[]> {
	
	protected final Iterator<Row> iterator;
	
	public ExcelIterator(Iterator<Row> sheetIterator) {
		iterator = sheetIterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public String[] next() {
		Row currentRow = iterator.next();
		Iterator<Cell> cellIterator = currentRow.iterator();
		ArrayList<String> result = new ArrayList<>();
		while(cellIterator.hasNext()) {
			Cell currentCell = cellIterator.next();
			// Every cell is read as a string, so a numeric or formula cell will throw here rather
			// than be converted.
			result.add(currentCell.getStringCellValue());
		}
		return result.toArray(new String[0]);
	}

}
