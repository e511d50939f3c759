package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the logging helper of the web application platform.
 */
public class LogHelper {

	public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object[] params) {
		logger.logp(level, sourceClass, sourceMethod, msg, params);
	}
}
