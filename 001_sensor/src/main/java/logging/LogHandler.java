/*
 * Static helpers that send a message, optionally with a throwable, to a log4j logger named after
 * the sender's simple class name.
 */
package logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogHandler {

	public static void log(Object sender, Level level, String message) {
		Logger logger = Logger.getLogger(sender.getClass().getSimpleName());
		logger.log(level, message);
	}

	public static void log(Object sender, Level level, String message, Throwable throwable) {
		Logger logger = Logger.getLogger(sender.getClass().getSimpleName());
		logger.log(level, message, throwable);
	}

}
