package com.lorberia.base.logger;

public class SimpleProfiler {

	/**
	 * Runs the block and prints how long it took.
	 */
	public static void log(Runnable block) {
		long start = System.nanoTime();
		block.run();
		// Integer division truncates: 2999999 ns prints "Took 2 ms". A block that throws prints
		// nothing.
		System.out.println("Took " + (System.nanoTime() - start) / 1000000 + " ms");
	}

}
