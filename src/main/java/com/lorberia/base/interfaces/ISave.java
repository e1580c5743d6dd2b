package com.lorberia.base.interfaces;

/**
 * Called by FileUtil once an element has been filled from its line.
 */
public interface ISave {

	/**
	 * Runs right after initializeFromStrings; an exception here ends the whole read.
	 */
	void save();

}
