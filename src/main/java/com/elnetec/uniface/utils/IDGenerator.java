package com.elnetec.uniface.utils;

/**
 * This class generates a basically unique id based on the current time
 * in milleseconds. If two calls to generateID occur during the same millesecond
 * then an internal counter will be appended to the id.
 */

public class IDGenerator {
	private static long  latestMillis = 0;
	private static int	 counter = 0;
	
	/**
	 * generateID uses a means to make sure that two calls do not result in
	 * the same return. No two parallel sessions should have the same id
	 * because the current time in milleseconds is most likely to be
	 * different and the counter will be incremented between 2 calls during
	 * the same millesecond because only one call in a JVM will increment
	 * the counter at one time.
	 * 
	 * @return a single value based on the current time in milleseconds.
	 */
	public static synchronized String generateID() {

		long	currentMillis = System.currentTimeMillis();
		String	id;
		
		if( currentMillis != latestMillis ) {
			// on different millesecond reset the counter
			latestMillis = currentMillis;
			counter = 0;
		} else {
			// using the counter after the current time ought to be ok
			counter++;
		}
		
		id = Long.toHexString( currentMillis );
		if( counter > 0 ) {
			id += counter;
		}
		
		return id;
	}
}
