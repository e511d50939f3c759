package zero.messaging.connection;

/**
 * The messaging transport of the connection. Its package also names the connection's message
 * bundle, zero.messaging.connection.messages, which the handlers' loggers use.
 */
public class MessagingTransport {
}
