/*
 * Tests building and parsing of store-and-forward names, which join a broker name, a resource type
 * and an optional resource name into one string, and the rejection of malformed names.
 */
package zero.messaging.connection.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import zero.messaging.connection.config.StoreAndForwardName.Type;

public class StoreAndForwardNameTest {

	@Test
	public void buildsAndParsesEachType() {
		assertEquals("storeAndForward:b1/queue/orders", StoreAndForwardName.buildStoreAndForwardQueueName("b1", "orders", Type.QUEUE));
		// A topic name keeps its own slashes, so parsing splits off only the broker and the type.
		assertEquals("storeAndForward:b1/topic/a/b", new StoreAndForwardName("b1", "a/b", Type.TOPIC).toString());
		assertEquals("storeAndForward:b1/connectionFactory", new StoreAndForwardName("b1", null, Type.CONNECTION_FACTORY).toString());

		StoreAndForwardName topic = StoreAndForwardName.parse("storeAndForward:b1/topic/a/b");
		assertEquals("b1", topic.getBrokerName());
		assertEquals(Type.TOPIC, topic.getResourceType());
		assertEquals("a/b", topic.getResourceName());

		StoreAndForwardName sync = StoreAndForwardName.parse("storeAndForward:b2/syncQueue/x");
		assertEquals(Type.SYNC_QUEUE, sync.getResourceType());
		// A sync queue or connection factory name carries no resource name: parsing drops "x", and
		// toString writes none.
		assertNull(sync.getResourceName());
		assertEquals("storeAndForward:b2/syncQueue", sync.toString());
		assertEquals(Type.QUEUE, StoreAndForwardName.parse("storeAndForward:b1/queue/q").getResourceType());
	}

	@Test
	public void rejectsMalformedNames() {
		// Rejected names include a missing prefix, empty or missing parts, an unknown type, a
		// trailing slash and a 22-character broker name.
		String[] bad = {"queue/orders", "storeAndForward:b1", "storeAndForward:/queue/q", "storeAndForward:b1/box/q",
				"storeAndForward:b1/queue", "storeAndForward:b1/queue/", "storeAndForward:b123456789012345678901/queue/q"};
		for (String name : bad) {
			try {
				StoreAndForwardName.parse(name);
				fail(name);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// A slash in the broker name is refused at construction as well as by parse().
			new StoreAndForwardName("b/1", "q", Type.QUEUE);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
