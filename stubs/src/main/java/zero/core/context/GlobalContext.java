package zero.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the global context of the web application platform: here a plain map from path
 * (for example "/event/attributes#broker") to value, which the host sets with zput.
 */
public class GlobalContext {
	private static final Map values = new HashMap();

	/**
	 * The value at path, or null when none is set.
	 */
	public static Object zget(String path) {
		return values.get(path);
	}

	public static void zput(String path, Object value) {
		values.put(path, value);
	}
}
