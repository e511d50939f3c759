/*
 * Builds and parses store-and-forward resource names of the form
 * storeAndForward:<broker>/<type>[/<resource>], where type is queue, topic, connectionFactory or
 * syncQueue. Both constructors go through buildStoreAndForwardQueueName, so every instance holds a
 * full name that passed the same checks, and toString returns that text. Parsing splits the text
 * into broker, type and resource parts and then rebuilds it, so the stored name is in canonical
 * form.
 */
package zero.messaging.connection.config;

public class StoreAndForwardName {
    public static final String STORE_AND_FORWARD = "storeAndForward:";

    public enum Type {
        QUEUE, TOPIC, CONNECTION_FACTORY, SYNC_QUEUE
    }

    public static StoreAndForwardName parse(String resourceName) {
        return new StoreAndForwardName(resourceName);
    }

    /**
     * Broker names must be 1 to 20 characters with no slash, because the slash separates segments.
     * Connection factory and sync queue names ignore resourceName, so it may be null for them,
     * while queues and topics need 1 to 79 characters. Example: ("b1", "orders", QUEUE) gives
     * storeAndForward:b1/queue/orders.
     */
    public static String buildStoreAndForwardQueueName(String brokerName,
            String resourceName, Type resourceType) {
        String fullName;
        if ((brokerName.indexOf('/') >= 0) || (brokerName.length() == 0)
                || (brokerName.length() > 20)) {
            throw new IllegalArgumentException("brokerName: " + brokerName);
        } else if (resourceType == Type.CONNECTION_FACTORY) {
            fullName = STORE_AND_FORWARD + brokerName + "/"
                    + CONNECTION_FACTORY_STR;
        } else if (resourceType == Type.SYNC_QUEUE) {
            fullName = STORE_AND_FORWARD + brokerName + "/" + SYNC_QUEUE_STR;
        } else if ((resourceName.length() == 0) || (resourceName.length() > 79)) {
            throw new IllegalArgumentException("resourceName: " + resourceName);
        } else {
            fullName = STORE_AND_FORWARD
                    + brokerName
                    + "/"
                    + ((resourceType == Type.TOPIC) ? TOPIC_STR
                            : QUEUE_STR) + "/" + resourceName;
        }
        return fullName;
    }

    public StoreAndForwardName(String fullName) {
        if (!fullName.startsWith(STORE_AND_FORWARD)) {
            throw new IllegalArgumentException("fullName: " + fullName);
        }
        // The limit of 3 keeps any further slashes inside the resource part, so
        // storeAndForward:b1/topic/a/b yields resource a/b.
        String[] segments = fullName.split("/", 3);
        final int BROKER_SEGMENT = 0;
        final int TYPE_SEGMENT = 1;
        final int RESOURCE_SEGMENT = 2;
        if (segments.length < 2) {
            throw new IllegalArgumentException("fullName: " + fullName);
        }
        _brokerName = segments[BROKER_SEGMENT].substring(STORE_AND_FORWARD
                .length());
        if (_brokerName.length() == 0) {
            throw new IllegalArgumentException("fullName: " + fullName);
        }
        if (CONNECTION_FACTORY_STR.equals(segments[TYPE_SEGMENT])) {
            _resourceType = Type.CONNECTION_FACTORY;
        } else if (SYNC_QUEUE_STR.equals(segments[TYPE_SEGMENT])) {
            _resourceType = Type.SYNC_QUEUE;
        } else if (TOPIC_STR.equals(segments[TYPE_SEGMENT])) {
            _resourceType = Type.TOPIC;
        } else if (QUEUE_STR.equals(segments[TYPE_SEGMENT])) {
            _resourceType = Type.QUEUE;
        } else {
            throw new IllegalArgumentException("fullName: " + fullName);
        }
        // Only queues and topics keep a resource segment; for the other types a third segment, if
        // present, is discarded.
        if (((_resourceType == Type.QUEUE) || (_resourceType == Type.TOPIC))
                && (segments.length < 3)) {
            throw new IllegalArgumentException("fullName: " + fullName);
        } else if ((_resourceType == Type.QUEUE)
                || (_resourceType == Type.TOPIC)) {
            _resourceName = segments[RESOURCE_SEGMENT];
            if (_resourceName.length() == 0) {
                throw new IllegalArgumentException("fullName: " + fullName);
            }
        }
        // Rebuilding applies the broker and resource length limits that the parsing above does not
        // check, and drops any ignored trailing segment.
        _fullName = buildStoreAndForwardQueueName(_brokerName, _resourceName,
                _resourceType);

    }

    public StoreAndForwardName(String brokerName, String resourceName,
            Type resourceType) {
        // Validation runs before the fields are assigned, so an invalid argument throws before any
        // field is set.
        _fullName = buildStoreAndForwardQueueName(brokerName, resourceName,
                resourceType);
        _brokerName = brokerName;
        _resourceName = resourceName;
        _resourceType = resourceType;
    }

    @Override
    public String toString() {
        return _fullName;
    }

    public String getBrokerName() {
        return _brokerName;
    }

    public String getResourceName() {
        return _resourceName;
    }

    public Type getResourceType() {
        return _resourceType;
    }

    /**
     * These type tokens are used both when building names and when matching the second segment
     * during parsing.
     */
    private static String TOPIC_STR = "topic";
    private static String QUEUE_STR = "queue";
    private static String CONNECTION_FACTORY_STR = "connectionFactory";
    private static String SYNC_QUEUE_STR = "syncQueue";

    private String _fullName;
    private String _brokerName;
    private String _resourceName;
    private Type _resourceType;

}
