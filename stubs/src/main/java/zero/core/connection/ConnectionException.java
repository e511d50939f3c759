package zero.core.connection;

/**
 * Stand-in for the exception of the web application platform's connections.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;
}
