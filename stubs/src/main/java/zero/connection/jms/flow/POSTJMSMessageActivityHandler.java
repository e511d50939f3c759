package zero.connection.jms.flow;

import java.io.IOException;
import java.util.Vector;

import zero.core.connection.ConnectionException;

/**
 * Stand-in for the web application platform's handler of the "POST message" flow activity over
 * JMS. Its post only records what was posted where.
 */
public class POSTJMSMessageActivityHandler {
	/** One Object[] {connectionName, destination} for each post, in order. */
	private final Vector posted = new Vector();

	/**
	 * Called by the platform for a "POST message" activity; subclasses say where to post.
	 */
	public void onPOSTMessageActivity() throws ConnectionException, IOException {
	}

	/**
	 * Posts the current event's message on the named connection to destination.
	 */
	protected void postMessage(String connectionName, Object destination) throws ConnectionException, IOException {
		posted.add(new Object[] {connectionName, destination});
	}

	public Vector getPosted() {
		return posted;
	}
}
