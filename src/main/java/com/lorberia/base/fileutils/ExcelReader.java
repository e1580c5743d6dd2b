/*
 * Opens an Excel workbook from a file path and hands out row iterators for its sheets. The
 * constructor reads the whole workbook at once, choosing the binary reader for an .xls extension
 * and the XML reader for any other. The workbook stays open until close.
 */
package com.lorberia.base.fileutils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader implements Closeable {
	
	Workbook workbook = null;
	
	public ExcelReader(String fileName) {
		workbook = workbookFor(fileName);
	}
	
	public Workbook workbookFor(String fileName) {
		
		String extension = FilenameUtils.getExtension(fileName);
		// The workbook reads the whole file, so the stream is closed once it is built or has failed.
		try (FileInputStream excelFile = new FileInputStream(new File(fileName)))
		{
			// The check ignores case, so "Data.XLS" uses the binary reader; any other extension,
			// including none, goes to the XML reader.
			if (extension.equalsIgnoreCase("xls"))
				return new HSSFWorkbook(excelFile);
			else
				return new XSSFWorkbook(excelFile);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when opening or parsing failed, after the error is printed; the workbook
		// field is then null and close skips it.
		return null;
	}
	
	public ExcelIterator iteratorForSheet(int sheetNumber) {
		// Assumes the sheet's first row is a header.
		return iteratorForSheet(sheetNumber, true);
	}
	
	public ExcelIterator iteratorForSheet(int sheetNumber, boolean hasHeader) {
		Sheet datatypeSheet = workbook.getSheetAt(sheetNumber);
		ExcelIterator iterator = new ExcelIterator(datatypeSheet.iterator());
		
		// Drops the first row the sheet yields as the header; an empty sheet is returned
		// unchanged.
		if (hasHeader && iterator.hasNext()) iterator.next();
		
		return iterator;
	}


	@Override
	public void close() throws IOException {
		if (workbook != null) workbook.close();
	}
	
}
