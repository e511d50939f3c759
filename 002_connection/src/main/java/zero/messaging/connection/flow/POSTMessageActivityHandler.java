/*
 * Handles a POST message activity by logging the call at FINER, then passing the "messaging" name
 * and the current event's broker attribute to the inherited postMessage.
 */
package zero.messaging.connection.flow;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.connection.jms.flow.POSTJMSMessageActivityHandler;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.messaging.connection.MessagingTransport;

public class POSTMessageActivityHandler extends POSTJMSMessageActivityHandler {
    private static String CLASS_NAME = POSTMessageActivityHandler.class.getCanonicalName();
    /**
     * Messages come from the resource bundle named after MessagingTransport's package plus
     * ".messages".
     */
    static private Logger _logger = Logger.getLogger(CLASS_NAME,
            MessagingTransport.class.getPackage().getName() + ".messages");

    public POSTMessageActivityHandler() {
    }

    @Override
    public void onPOSTMessageActivity() throws ConnectionException, IOException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onPOSTMessageActivity", "this:{0}", new
                    Object[]{this});

        // The broker is read from the global context on every call, so it follows the event being
        // handled.
        postMessage("messaging", GlobalContext.zget("/event/attributes#broker"));

    }
}
