/*
 * Thin slf4j front end. It gets a logger named by the category on each call and sends the message
 * to the method for the level.
 */
package com.tellelio.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台日志入口，按类别（category）输出到slf4j，消息中以{}为参数占位符.
 * 级别：0 debug，1 info，2 warn，3 error.
 */
public class Trace {

	public static void log(String category, int level, String msg, Object... args) {
		Logger logger = LoggerFactory.getLogger(category);
		switch (level) {
		case 0:
			logger.debug(msg, args);
			break;
		case 1:
			logger.info(msg, args);
			break;
		case 2:
			logger.warn(msg, args);
			break;
		// Any level other than 0, 1 or 2, negatives included, logs at error.
		default:
			logger.error(msg, args);
		}
	}

	public static void logDebug(String category, String msg, Object... args) {
		log(category, 0, msg, args);
	}

	public static void logInfo(String category, String msg, Object... args) {
		log(category, 1, msg, args);
	}

	public static void logWarn(String category, String msg, Object... args) {
		log(category, 2, msg, args);
	}

	public static void logError(String category, String msg, Object... args) {
		log(category, 3, msg, args);
	}
}
