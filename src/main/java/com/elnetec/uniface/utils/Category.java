package com.elnetec.uniface.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of a class, handing on to java.util.logging; debug output is logged at FINE.
 */
public class Category {

	private final Logger logger;

	private Category(String name) {
		this.logger = Logger.getLogger(name);
	}

	public static Category getInstance(String name) {
		return new Category(name);
	}

	public void debug(Object message) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.valueOf(message));
		}
	}
}
