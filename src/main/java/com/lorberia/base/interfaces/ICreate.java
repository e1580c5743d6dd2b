package com.lorberia.base.interfaces;

/**
 * Creates the element that FileUtil fills from one line of a file.
 */
public interface ICreate<E> {

	/**
	 * Called once per line, so each call must return a new element.
	 */
	E create();

}
