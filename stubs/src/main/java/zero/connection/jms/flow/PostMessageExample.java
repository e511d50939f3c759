package zero.connection.jms.flow;

import zero.core.context.GlobalContext;
import zero.messaging.connection.flow.POSTMessageActivityHandler;

/**
 * Stand-in for the web application platform running a "POST message" activity: it sets the
 * event's broker attribute (the first argument, or "broker1") and calls the messaging handler,
 * then prints what was posted.
 */
public class PostMessageExample {

	public static void main(String[] args) throws Exception {
		GlobalContext.zput("/event/attributes#broker", args.length > 0 ? args[0] : "broker1");
		POSTMessageActivityHandler handler = new POSTMessageActivityHandler();
		handler.onPOSTMessageActivity();
		Object[] post = (Object[]) handler.getPosted().get(0);
		System.out.println("posted on " + post[0] + " to " + post[1]);
	}
}
