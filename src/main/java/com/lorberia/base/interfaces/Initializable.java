package com.lorberia.base.interfaces;

import java.util.Iterator;

/**
 * Filled from the trimmed fields of one line, in column order.
 */
public interface Initializable<T> {

	/**
	 * The iterator ends with the line's last field, so a short line yields fewer strings.
	 */
	void initializeFromStrings(Iterator<String> strings);

}
