/*
 * Checks that each call to onPOSTMessageActivity records one posting of "messaging" with the
 * broker name read from the global context, and passes a null broker on unchanged.
 */
package zero.messaging.connection.flow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zero.core.context.GlobalContext;

public class POSTMessageActivityHandlerTest {

	@Test
	public void postsOnMessagingToTheEventsBroker() throws Exception {
		POSTMessageActivityHandler handler = new POSTMessageActivityHandler();
		GlobalContext.zput("/event/attributes#broker", "b1");
		handler.onPOSTMessageActivity();
		// no broker attribute: passed on as the platform gives it
		GlobalContext.zput("/event/attributes#broker", null);
		handler.onPOSTMessageActivity();

		assertEquals(2, handler.getPosted().size());
		assertArrayEquals(new Object[] {"messaging", "b1"}, (Object[]) handler.getPosted().get(0));
		assertArrayEquals(new Object[] {"messaging", null}, (Object[]) handler.getPosted().get(1));
	}
}
