package amazon.platform.jms;

import amazon.platform.config.AppConfig;
import amazon.platform.jms.util.AAADecodeOutput;
import amazon.platform.jms.util.AAAMessage;
import amazon.platform.jms.util.AAAUtils;
import amazon.platform.jms.util.AmznJmsAAAInterface;
import amazon.platform.jms.util.TypeConversionSupport;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Message impl for all JMS messages.<br>
 * <br>
 * If the msgImpl_ is NULL, then map objects will be stored to obey JMS specs before it is send out onto the
 * channel. On the receiver side, the JMS message properties are set on the map as name-value pairs.<br>
 * The TypeConversionSupport class is used to handle the type conversion stuff for primitive types.
 * The JMS ObjectMessage interface is implemented using map objects.<br>
 * If the msgImpl_ is NON-NULL, then this object just contains a wrapper to the actual implementation specific messages.
 */
public class AmznMessage implements ObjectMessage {
    /** the log */
    static Logger LOG = LogManager.getLogger(AmznMessage.class);

    /** underlying implementation specific message */
    protected final Message msgImpl_;

    /** When non-null, contains the service context from an AAA decode */
    private Object aaaServiceContext_;

    /**
     * When non-null, contains JMS header properties modified during an AAA merge
     * during decode.
     */
    private Map<String, Object> aaaModifiedProperties_;

    /** When non-null, contains JMS header properties filtered out during an AAA merge during decode. */
    private Set<String> aaaFilteredProperties_;

    /** JMS delivery mode */
    private int deliveryMode_ = DeliveryMode.PERSISTENT;

    /** JMS priority */
    private int priority_ = DEFAULT_PRIORITY;

    /** JMS timestamp field */
    private long timestamp_;

    /** JMS redelivered field */
    private boolean redelivered_;

    /** JMS correlationId  field set by the application */
    private String correlationID_;

    /** JMS expiration field */
    private long expiration_ = 0;

    /** JMS messageID field */
    private String messageID_;

    /** The type field is generally not used, unless the user sets it explicitly */
    private String type_;

    /**
     * The raw bytes. During an outbound send, these bytes are derived from the Map object set by the user.
     * During an inbound receive, these bytes are what is read from the network. So the user will not be able to
     * "get" this bytes array back unless he calls the AmznMessage.getBytes() method.
     */
    private byte[] bytes_ = null;

    /** JMS replyTo field, set by the application/provider */
    protected Destination replyTo_ = null;

    /** destination of the message, used when there is no msgImpl_ */
    private Destination destinationImpl_ = null;

    /**
     * this is the main POJO "key-value pair" parts of the map message body, and does not include the property part
     * of the message
     */
    private Serializable object_;

    /** set once clearProperties() has been called; allows properties to be written on inbound messages */
    private boolean clearedProperties_ = false;

    /**
     * Keep all the property names and corresponding key values that the client sets here.
     * This keeps track of all the properties set by the user.
     */
    private final Hashtable<String, Object> propertyKeyValues_ = new Hashtable<String, Object>();

    /**
     * Encoding scheme to use for serializing/deserializing the encapsulated java object.
     */
    private final String encoding;

    /**
     * Message property naming the encoding used for the payload of this message.
     */
    private static String ENCODING = "JMS_AMAZON_ENCODING";

    /**
     * Unconfigured default encoding.
     */
    private static String UNCONFIGURED_DEFAULT_ENCODING = null;

    /**
     *  Value of the encoding property that tells the receiver the sender had no configured encoding,
     *  so UNCONFIGURED_DEFAULT_ENCODING is to be used.
     */
    private static String UNCONFIGURED_DEFAULT_ENCODING_LABEL = "DEFAULT_ENCODER";

    // --------------- constructors ------------------------------------------------------------------

    /**
     * Creates an outbound message with the encoding taken from the configuration.
     * @throws JMSException
     */
    public AmznMessage() throws JMSException {
        // Having no underlying message marks this as outbound. That is also what lets
        // setStringProperty below pass the write check.
        msgImpl_ = null;
        String encodingFromConfig = getEncodingFromConfig();
        if (encodingFromConfig == null) {
            // Hashtable refuses null values, so a null encoding cannot be stored as the property.
            // The label is stored instead, and the receiver maps it back.
            encoding = UNCONFIGURED_DEFAULT_ENCODING;
            //property set now so the message receiver will know which decoder to use
            //if no default configured, use UNCONFIGURED_DEFAULT_ENCODING_LABEL
            setStringProperty(ENCODING, UNCONFIGURED_DEFAULT_ENCODING_LABEL);
        } else {
            encoding = encodingFromConfig;
            //property set now so the message receiver will know which decoder to use
            setStringProperty(ENCODING, encoding);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Setting message encoding to " + encoding);
        }
    }

    /**
     * Creates an outbound message carrying the given map object. The msgImpl_ obj is NULL.
     */
    public AmznMessage(final Serializable object) throws JMSException {
        // The encoding property is already set by this() when setObject runs; setObject throws if
        // the object is not a Map.
        this();
        setObject(object);
    }

    /**
     * When a client receives an inbound byte array, this constructor is instantiated.
     * It simply creates a map object out of this byte array.
     */
    public AmznMessage(final byte[] msgData) throws JMSException {
        this();

        // Decoded with the one-argument byteArrayToMap, not with this message's encoding. This
        // pairs with getFullBytes, which encodes with the one-argument mapToByteArray.
        Map<String, Object> base = ObjectTransform.byteArrayToMap(msgData);

        //special key $0 is reserved for the main POJO object
        object_ = (Serializable) base.remove("$0");

        // The payload was removed under $0, so it is not turned into a property. Any key apart
        // from *pid* and *timestamp* must map to a String; otherwise the cast throws
        // ClassCastException with the earlier entries already set. A decoded JMS_AMAZON_ENCODING
        // entry replaces the property set by this(), but the encoding field keeps the configured
        // value.
        Iterator<Map.Entry<String, Object>> iter = base.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> pairs = iter.next();
            // *pid* is kept as an Integer property
            if (pairs.getKey().equals("*pid*")) {
                // *pid* must be an Integer; it is unboxed into setIntProperty.
                final Integer pid = (Integer) pairs.getValue();
                setIntProperty(pairs.getKey(), pid);
            } else if (pairs.getKey().equals("*timestamp*")) {
                // *timestamp* holds a Date, stored as its string form
                setStringProperty(pairs.getKey(), ((Date) pairs.getValue()).toString());
            } else {
                setStringProperty(pairs.getKey(), (String) pairs.getValue());
            }
        }
    }

    private static boolean isSignedMessage(final Message impl) throws JMSException {
        return impl.propertyExists("AMZN-AAA-SIGNED-MESSAGE");
    }

    /**
     * Wraps an inbound implementation specific message received on the given destination, using the
     * configured AAA interface.
     */
    public AmznMessage(final Message impl, final Destination dest) throws JMSException {
        this(impl, dest, AAAUtils.getAAAInterface());
    }

    /**
     * Wraps an inbound message. Unlike the other constructors this one does not call this(), so no
     * encoding property is written locally. The final encoding field is assigned only at the end,
     * after any AAA decode, from the property the sender put on the message.
     */
    public AmznMessage(final Message impl, final Destination dest, final AmznJmsAAAInterface aaaInterface) throws JMSException {

        if (impl == null) {
            throw new JMSException("Null Message argument!!!");
        } else if (dest == null) {
            throw new JMSException("Null Destination argument");
        }
        destinationImpl_ = dest;
        msgImpl_ = impl;

        // Cache the body of an unsigned bytes message
        if (!isSignedMessage(impl)) {
            cacheBytes();
            // With no AAA interface the service context stays null.
            if (aaaInterface != null) {
                aaaServiceContext_ = aaaInterface.getDefaultUnknownServiceContext();
            }
         } else {
            if (aaaInterface == null) {
                throw new JMSException("Could not decode AAA message: " + AAAUtils.getAAALoadFailedErrorMessage());
            }

            if (!(impl instanceof BytesMessage)) {
                throw new JMSException("AAA only works with BytesMessage");
            }
            final BytesMessage source = (BytesMessage) impl;

            // The modified-header list and the headers come from the message properties and are
            // gathered before the body is consumed by readBytes below.
            final Set<String> aaaModifiedHeaders = AAAUtils.getAAAModifiedHeaders(source);
            final Map<String, List<String>> headers = AAAUtils.getAAAHeadersForDecode(source, aaaModifiedHeaders);

            // The body length is narrowed to int before allocation. An empty body still gets a
            // zero-length array, so the AAAMessage is always built with a non-null payload.
            final int len = (int) source.getBodyLength();
            if (len > 0) {
                bytes_ = new byte[len];
                source.readBytes(bytes_);
            } else {
                bytes_ = new byte[0];
            }

            // Try to decode the message
            AAAMessage message = new AAAMessage(headers, bytes_);
            // Only messages naming a service go on to decode. A channel name alone, or neither
            // name, is rejected before any decode is attempted.
            if (source.propertyExists("AMZN-AAA-SERVICE-NAME")) {
            } else if (source.propertyExists("AMZN-AAA-CHANNEL-NAME")) {
                throw new JMSException("AAA channels have not been implemented.");
            } else {
                throw new JMSException("No service or channel name found for AAA message.");
            }
            AAADecodeOutput decodeOutput = aaaInterface.decodeMessage(message);
            AAAMessage decodedMessage = decodeOutput.getMessage();
            aaaServiceContext_ = decodeOutput.getServiceContext();

            // Now that we have decodedMessage, set the AAA merge details

            // Set the new payload
            bytes_ = new byte[decodedMessage.getPayload().remaining()];
            decodedMessage.getPayload().get(bytes_);

            // gather the list of filtered properties
            for (final Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
                final String property = headerEntry.getKey();
                if (!decodedMessage.getHeaders().containsKey(property)) {
                    if (aaaFilteredProperties_ == null) {
                        aaaFilteredProperties_ = new HashSet<String>();
                    }
                    aaaFilteredProperties_.add(property);
                }
            }

            if (!aaaModifiedHeaders.isEmpty())
            {
                // A header is recorded only when it is listed as modified and its decoded value
                // differs from the value sent to the decoder. The value is converted to a typed
                // object and overrides the underlying message's property.
                for(final String aaaChangedProperty : aaaModifiedHeaders) {
                    final List<String> newValue = decodedMessage.getHeaders().get(aaaChangedProperty);
                    final List<String> oldValue = message.getHeaders().get(aaaChangedProperty);
                    if (newValue != null && !oldValue.equals(newValue)) {
                        if (aaaModifiedProperties_ == null) {
                            aaaModifiedProperties_ = new HashMap<String, Object>();
                        }
                        aaaModifiedProperties_.put(
                            aaaChangedProperty,
                            AAAUtils.getObjectFromPropertyHeaderValueList(aaaChangedProperty, newValue));
                    }
                }
            }
        }

        // if no encoding property exists, use the configured encoding
        // if property is the UNCONFIGURED_DEFAULT_ENCODING_LABEL, use UNCONFIGURED_DEFAULT_ENCODING
        // else set to the property value, hoping that it is a valid encoder
         String encodingFromProperty = getEncodingFromProperty();
        // The property is read through getStringProperty, so the AAA rules apply. If AAA filtered
        // the encoding property, this falls back to the configured encoding, and a modified value
        // wins over the raw one. A read failure is swallowed in getEncodingFromProperty and also
        // ends up here.
        if (encodingFromProperty == null) {
            // no property, use encoding configured
            encoding = getEncodingFromConfig();
        } else {
            // The label is what a sender with no configured encoding writes. Its payload is
            // therefore decoded with UNCONFIGURED_DEFAULT_ENCODING rather than with this
            // receiver's configuration.
            if (encodingFromProperty.equals(UNCONFIGURED_DEFAULT_ENCODING_LABEL)) {
                // property comes from an unconfigured publisher
                encoding = UNCONFIGURED_DEFAULT_ENCODING;
            } else {
                // encoding set from the property
                encoding = encodingFromProperty;
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Encoding to use on incoming message: " + encoding);
        }
    }

    public final Object getAAAServiceContext()
    {
        return aaaServiceContext_;
    }

    public void setAAAServiceName(String serviceName) throws JMSException {
        setStringProperty("AMZN-AAA-SERVICE-NAME", serviceName);
    }

    public String getAAAServiceName() throws JMSException {
        return getStringProperty("AMZN-AAA-SERVICE-NAME");
    }

    public void setAAAOperation(String operation) throws JMSException {
        setStringProperty("AMZN-AAA-OPERATION-NAME", operation);

    }

    public String getAAAOperation() throws JMSException {
        return getStringProperty("AMZN-AAA-OPERATION-NAME");
    }

    public void setAAAChannel(String channel) throws JMSException {
        setStringProperty("AMZN-AAA-CHANNEL-NAME", channel);

    }

    public String getAAAChannel() throws JMSException {
        return getStringProperty("AMZN-AAA-CHANNEL-NAME");
    }

    /**
     * Gets the encoding for the AmznMessage.
     */
    protected String getEncoding() {
        return encoding;
    }

    /**
     * Cache bytes of message, only for bytes messages.
     */
    private void cacheBytes() throws JMSException {
        if (msgImpl_ instanceof BytesMessage) {
            //cache byte data
            final BytesMessage bytesMessageImpl = (BytesMessage) msgImpl_;
            final int len = (int) bytesMessageImpl.getBodyLength();
            if (len > 0) {
                bytes_ = new byte[len];
                bytesMessageImpl.readBytes(bytes_);
            }
        }
    }

    /**
     * Set properties and body onto a BytesMessage.
     *
     * @param dest
     * @param useAAA
     */
    public void serializeAndCopyMessage(final BytesMessage dest, final boolean useAAA) throws JMSException {
        // Do not sign if useAAA is false
        AmznJmsAAAInterface aaaInterface;
        // If getAAAInterface() returns null, the body is written unsigned, exactly as when useAAA
        // is false.
        if (useAAA)
        {
            aaaInterface = AAAUtils.getAAAInterface();
        } else {
            aaaInterface = null;
        }

        serializeAndCopyMessage(dest, aaaInterface);
    }

    /**
     * Set properties and body onto a BytesMessage.
     *
     * @param dest
     * @param aaaInterface null to copy the body unsigned
     */
    void serializeAndCopyMessage(final BytesMessage dest, AmznJmsAAAInterface aaaInterface) throws JMSException {
        //Copy headers
        dest.setJMSCorrelationID(getJMSCorrelationID());
        dest.setJMSDeliveryMode(getJMSDeliveryMode());
        dest.setJMSExpiration(getJMSExpiration());
        dest.setJMSMessageID(getJMSMessageID());
        dest.setJMSPriority(getJMSPriority());
        dest.setJMSRedelivered(getJMSRedelivered());
        dest.setJMSTimestamp(getJMSTimestamp());
        dest.setJMSType(getJMSType());
        // A temporary facade destination is sent as the provider destination behind it.
        Destination replyTo = getJMSReplyTo();
        if (replyTo instanceof AmznTemporaryTopic) {
            replyTo = ((AmznTemporaryTopic) replyTo).getImpl();
        } else if (replyTo instanceof AmznTemporaryQueue) {
            replyTo = ((AmznTemporaryQueue) replyTo).getImpl();
        }
        dest.setJMSReplyTo(replyTo);

        //Copy properties
        final Enumeration<String> keys = getPropertyNames();
        while (keys.hasMoreElements()) {
            final String name = keys.nextElement();
            // Properties already present on dest are skipped, so values dest already carries win
            // over this message's values.
            if (dest.propertyExists(name)) continue;
            Object objProp = getObjectProperty(name);
            // Copy each property with its own type
            if (objProp instanceof Boolean) {
                dest.setBooleanProperty(name, ((Boolean) objProp).booleanValue());
            } else if (objProp instanceof Byte) {
                dest.setByteProperty(name, ((Byte) objProp).byteValue());
            } else if (objProp instanceof Double) {
                dest.setDoubleProperty(name, ((Double) objProp).doubleValue());
            } else if (objProp instanceof Float) {
                dest.setFloatProperty(name, ((Float)objProp).floatValue());
            } else if (objProp instanceof Integer) {
                dest.setIntProperty(name, ((Integer) objProp).intValue());
            } else if (objProp instanceof Long) {
                dest.setLongProperty(name, ((Long) objProp).longValue());
            } else if (objProp instanceof Short) {
                dest.setShortProperty(name, ((Short) objProp).shortValue());
            } else if (objProp instanceof String) {
                dest.setStringProperty(name,(String)objProp);
            } else {
                // Anything else goes through setObjectProperty. JMS accepts only the primitive
                // wrappers and String there.
                dest.setObjectProperty(name, objProp);
            }
        }

        //Copy bytes
        if (aaaInterface == null) {
            dest.writeBytes(getBytes());
        } else {
            // The marker is set on dest before the headers are gathered from it. Receivers use it
            // to choose the decode path in the constructor.
            dest.setStringProperty("AMZN-AAA-SIGNED-MESSAGE", "signed");
            final Map<String, List<String>> headers = AAAUtils.getAAAHeadersForEncode(dest);

            AAAMessage aaaMessage = new AAAMessage(headers, getBytes());

            // These checks run after the headers, properties and signed marker are already on dest
            // but before any body is written. A rejected message therefore leaves dest with
            // properties and no body.
            final String serviceName = getAAAServiceName();
            final String operation;
            if (serviceName == null) {
                final String channelName = getAAAChannel();
                if (channelName == null) {
                    throw new JMSException("Either the channel name of the service name must be set for AAA.");
                } else {
                    throw new JMSException("AAA support for channels has not been implemented.");
                }
            } else {
                operation = getAAAOperation();
                if (operation == null) {
                    throw new JMSException("Operation name must be set for AAA if service name is set.");
                }
            }

            if (getAAAChannel() != null) {
                throw new JMSException("A message cannot have both a channel and a service/client");
            }

            final AAAMessage aaaEncodedMessage = aaaInterface.encodeMessage(serviceName, operation, aaaMessage);

            // With a backing array the slice is written in place, and the buffer position is not
            // moved. For example, with arrayOffset 4, position 10 and remaining 100, bytes 14
            // through 113 of the array are written.
            if (aaaEncodedMessage.getPayload().hasArray()) {
                final ByteBuffer payload = aaaEncodedMessage.getPayload();
                dest.writeBytes(payload.array(), payload.arrayOffset() + payload.position(), payload.remaining());
            } else {
                // Without a backing array the bytes are copied out first, which advances the
                // buffer position.
                ByteBuffer payload = aaaEncodedMessage.getPayload();
                final byte tmpBytes[] = new byte[payload.remaining()];
                payload.get(tmpBytes);
                dest.writeBytes(tmpBytes);
            }

            // Calculate the new modified properties list
            final TreeSet<String> aaaModifiedHeaders = new TreeSet<String>();
            for (Map.Entry<String, List<String>> headerEntry : aaaEncodedMessage.getHeaders().entrySet()) {
                // Only properties that were changed are set
                final List<String> values = headers.get(headerEntry.getKey());
                if (values == null || !values.equals(headerEntry.getValue())) {
                    aaaModifiedHeaders.add(headerEntry.getKey());
                    dest.setStringProperty(
                        headerEntry.getKey(),
                        AAAUtils.getPropertyValueForAAAModifiedHeaderValues(headerEntry.getValue()));
                }
            }
            dest.setStringProperty("AMZN-AAA-MODIFIED-PROPERTIES", AAAUtils.convertToCSVList(aaaModifiedHeaders));
        }
    }

    /**
     * Gets the bytes. if not yet set, encodes the Map object with this message's encoding and caches the result.
     */
    public byte[] getBytes() throws JMSException {
        // Encoded lazily and cached. setObject and clearBody reset bytes_ to null, so the next
        // call re-encodes. The payload must be a Map, which setObject enforces.
        if (bytes_ == null) {
            bytes_ = ObjectTransform.mapToByteArray((Map) getObject(), encoding);
        }
        return bytes_;
    }

    /**
     * Encodes the payload object together with all locally set properties into a new byte array.
     * @throws JMSException
     */
    public byte[] getFullBytes() throws JMSException {
        // encode just everything including the properties
        Map<String, Object> newMap = new HashMap<String, Object>();
        // Uses the same $0 key as the byte-array constructor. object_ is read directly, not
        // through getObject(), so an inbound payload not yet decoded is written as null. Only
        // locally set properties are included, never those held only by msgImpl_.
        newMap.put("$0", object_);
        // Locked on the Hashtable so another thread's property set cannot change it while it is
        // copied.
        synchronized (propertyKeyValues_) {
            for (String name : propertyKeyValues_.keySet()) {
                newMap.put(name, propertyKeyValues_.get(name));
            }
        }

        return ObjectTransform.mapToByteArray(newMap);
    }


    /**
     * Gets the JMS "replyTo" field
     */
    public Destination getJMSReplyTo() throws JMSException {
        // An inbound message reports the provider's replyTo, a temporary one wrapped for the facade.
        if (replyTo_ == null && msgImpl_ != null) {
            Destination impl = msgImpl_.getJMSReplyTo();
            if (impl instanceof TemporaryTopic) {
                replyTo_ = new AmznTemporaryTopic((Topic) impl);
            } else if (impl instanceof TemporaryQueue) {
                replyTo_ = new AmznTemporaryQueue((Queue) impl);
            } else {
                replyTo_ = impl;
            }
        }
        return replyTo_;
    }

    /**
     * Gets the JMS "destination" field from the underlying msg.
     */
    @Override
    public Destination getJMSDestination() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSDestination();
        }
        return destinationImpl_;
    }

    /**
     * Gets the Object. If object_ and msgImpl_ are NULL, null is returned.<br>
     * If object_ is NULL but msgImpl is NON-NULL, then object is constructed and that is returned.<br>
     * If object_ is NON-NULL then that object is returned.
     */
    public Serializable getObject() throws JMSException {
        if (object_ != null) {
            return object_;
        }

        // For a BytesMessage the cached bytes are decoded with this message's encoding. The result
        // is cached, so the decode runs only once.
        if (msgImpl_ != null) {
            if (msgImpl_ instanceof ObjectMessage) {
                object_ = ((ObjectMessage) msgImpl_).getObject();
            } else if (msgImpl_ instanceof BytesMessage) {
                //convert the byte array to map object
                object_ = (Serializable) ObjectTransform.byteArrayToMap(bytes_, encoding);
            } else {
                throw new JMSException("Implementation specific Message type" + msgImpl_ + "not supported!!!");
            }
        }
        return object_;
    }

    private String getEncodingFromProperty() {
        String result = null;
        try {
            result = getStringProperty(ENCODING);
        } catch (JMSException e) {
            //do nothing
        }
        return result;
    }

    private String getEncodingFromConfig() {
        // The configuration key is looked up on every call. When AppConfig is not initialized, a
        // warning is logged on each call and the encoding is null.
        if (AppConfig.isInitialized()) {
            return AppConfig.findString(ObjectTransform.TIBRV_DATAGRAM_ENCODING);
        }
        LOG.warn("AppConfig is not initialized, setting default encoding to null");
        return null;
    }

    /**
     * Copies all JMS headers and all properites of this mesage onto another message. The data section is
     * not copied.
     */
    public Message setHeaderAndProperties_(final Message impl) throws JMSException {

        if (impl == null) {
            throw new JMSException("Null argument!!");
        }

        //set the header fields
        impl.setJMSCorrelationID(getJMSCorrelationID());
        impl.setJMSDeliveryMode(getJMSDeliveryMode());
        impl.setJMSExpiration(getJMSExpiration());
        impl.setJMSMessageID(getJMSMessageID());
        impl.setJMSPriority(getJMSPriority());
        impl.setJMSRedelivered(getJMSRedelivered());
        impl.setJMSTimestamp(getJMSTimestamp());
        impl.setJMSType(getJMSType());

        //set the user properties
        synchronized (propertyKeyValues_) {
            final Enumeration<String> keys = getPropertyNames();
            while (keys.hasMoreElements()) {
                final String name = keys.nextElement();
                // Unlike serializeAndCopyMessage, this overwrites properties impl already has.
                Object objProp = getObjectProperty(name);
                if (objProp instanceof Boolean) {
                    impl.setBooleanProperty(name, ((Boolean) objProp).booleanValue());
                } else if (objProp instanceof Byte) {
                    impl.setByteProperty(name, ((Byte) objProp).byteValue());
                } else if (objProp instanceof Double) {
                    impl.setDoubleProperty(name, ((Double) objProp).doubleValue());
                } else if (objProp instanceof Float) {
                    impl.setFloatProperty(name, ((Float)objProp).floatValue());
                } else if (objProp instanceof Integer) {
                    impl.setIntProperty(name, ((Integer) objProp).intValue());
                } else if (objProp instanceof Long) {
                    impl.setLongProperty(name, ((Long) objProp).longValue());
                } else if (objProp instanceof Short) {
                    impl.setShortProperty(name, ((Short) objProp).shortValue());
                } else if (objProp instanceof String) {
                    impl.setStringProperty(name,(String)objProp);
                } else {
                    impl.setObjectProperty(name, objProp);
                }
            }
        }
        return impl;
    }

    //----------- JMSMessage interface methods --------------------------------------------------------------

    /**
     * Gets the JMS delivery mode field from the underlying msg.
     */
    public int getJMSDeliveryMode() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSDeliveryMode();
        }
        return deliveryMode_;
    }

    /**
     * Gets the JMS priority field from the underlying msg.
     */
    public int getJMSPriority() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSPriority();
        }
        return priority_;
    }

    /**
     * Gets the JMS expiration field from the underlying msg.
     */
    public long getJMSExpiration() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSExpiration();
        }
        return expiration_;
    }

    /**
     * Gets the JMS timestamp field from the underlying msg.
     */
    public long getJMSTimestamp() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSTimestamp();
        }
        return timestamp_;
    }

    /**
     * Acknowledges the underlying msg. An outbound message without an underlying msg cannot be acknowledged.
     */
    public void acknowledge() throws JMSException {
        if (msgImpl_ != null) {
            msgImpl_.acknowledge();
        } else {
            throw new JMSException("Outbound message cannot be locally acknowledged");
        }
    }

    /**
     * Clears the body of the underlying msg, if any, and the cached payload and bytes. Properties are kept.
     */
    public void clearBody() throws JMSException {
        if (msgImpl_ != null) {
            msgImpl_.clearBody();
        }
        object_ = null;
        bytes_ = null;
    }

    /**
     * Dropping the AAA state means later reads see the underlying message with no filtering or
     * overrides. The flag lets set*Property write to an inbound message from here on.
     */
    public void clearProperties() throws JMSException {
        aaaServiceContext_ = null;
        aaaModifiedProperties_ = null;
        aaaFilteredProperties_ = null;

        clearedProperties_ = true;
        propertyKeyValues_.clear();
        if (msgImpl_ != null) { //remove any properties of the msgImpl_.
            msgImpl_.clearProperties();
        }
    }

    public boolean getJMSRedelivered() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSRedelivered();
        }
        return redelivered_;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSCorrelationIDAsBytes();
        }
        if (correlationID_ == null) {
            throw new JMSException("CorrelationID is not yet set");
        }
        // Converted with the platform default charset, as setJMSCorrelationIDAsBytes also does, so
        // a round trip depends on that charset.
        return correlationID_.getBytes();
    }


    /**
     * Header setters write both the local field and the underlying message, but the getters prefer
     * the underlying message, so the local field is read only when msgImpl_ is null. Header
     * setters skip the inbound write check that property setters apply.
     */
    public void setJMSDeliveryMode(final int deliveryMode) throws JMSException {
        deliveryMode_ = deliveryMode;
        if (msgImpl_ != null) {
            msgImpl_.setJMSDeliveryMode(deliveryMode);
        }
    }

    public void setJMSPriority(final int priority) throws JMSException {
        priority_ = priority;
        if (msgImpl_ != null) {
            msgImpl_.setJMSPriority(priority);
        }
    }

    public void setJMSExpiration(final long expiration) throws JMSException {
        expiration_ = expiration;
        if (msgImpl_ != null) {
            msgImpl_.setJMSExpiration(expiration);
        }
    }

    public void setJMSTimestamp(final long timestamp) throws JMSException {
        timestamp_ = timestamp;
        if (msgImpl_ != null) {
            msgImpl_.setJMSTimestamp(timestamp);
        }
    }

    public void setJMSRedelivered(final boolean redelivered) throws JMSException {
        redelivered_ = redelivered;
        if (msgImpl_ != null) {
            msgImpl_.setJMSRedelivered(redelivered);
        }
    }

    public void setJMSCorrelationIDAsBytes(final byte[] correlationID) throws JMSException {
        correlationID_ = new String(correlationID);
        if (msgImpl_ != null) {
            msgImpl_.setJMSCorrelationIDAsBytes(correlationID);
        }
    }

    /**
     * Gets the JMS correlationID field from the underlying msg.
     */
    public String getJMSCorrelationID() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSCorrelationID();
        }
        return correlationID_;
    }

    /**
     * Gets the JMS Message ID field from the underlying msg.
     */
    public String getJMSMessageID() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSMessageID();
        }
        return messageID_;
    }

    /**
     * Gets the JMS type field from the underlying msg.
     */
    public String getJMSType() throws JMSException {
        if (msgImpl_ != null) {
            return msgImpl_.getJMSType();
        }
        return type_;
    }

    /**
     * Helper method that gets a property and converts it to a primitive type. <br>
     * Throws same exceptions as the similar java.lang.*Value() methods.<br>
     * A missing (null) property throws a NumberFormatException.
     */
    private <T> T getPrimitiveProperty(final String property, final Class<T> type) throws JMSException {
        // A missing property throws NumberFormatException, as the JMS rules for primitive getters
        // require; getBooleanProperty returns false instead.
        Object value = getObjectProperty(property);
        if (value == null) {
            throw new NumberFormatException("property " + property + " was null");
        }
        return TypeConversionSupport.convert(value, type);
    }

    public byte getByteProperty(final String property) throws JMSException {
        return getPrimitiveProperty(property, Byte.class).byteValue();
    }

    public double getDoubleProperty(final String property) throws JMSException {
        return getPrimitiveProperty(property, Double.class).doubleValue();
    }

    public float getFloatProperty(final String property) throws JMSException {
        return getPrimitiveProperty(property, Float.class).floatValue();
    }

    public int getIntProperty(final String property) throws JMSException {
        return getPrimitiveProperty(property, Integer.class).intValue();
    }

    public long getLongProperty(final String property) throws JMSException {
        return getPrimitiveProperty(property, Long.class).longValue();
    }

    public short getShortProperty(final String property) throws JMSException {
        return getPrimitiveProperty(property, Short.class).shortValue();
    }

    /**
     * Sets the JMS correlationID field of the underlying implementation msg. Note that a correlation ID starting
     * with "ID" is invalid.
     */
    public void setJMSCorrelationID(final String correlationID) throws JMSException {
        // A null ID throws NullPointerException here. The underlying message is updated before the
        // local field, so if it throws, the local value stays unchanged.
        if (correlationID.startsWith("ID")) {
            throw new JMSException("Prefix ID not allowed for application set correlationID_");
        }
        if (msgImpl_ != null) {
            msgImpl_.setJMSCorrelationID(correlationID);
        }
        correlationID_ = correlationID;
    }

    public void setJMSMessageID(final String messageID) throws JMSException {
        if (msgImpl_ != null) {
            msgImpl_.setJMSMessageID(messageID);
        }
        messageID_ = messageID;
    }

    public void setJMSType(final String type) throws JMSException {
        if (msgImpl_ != null) {
            msgImpl_.setJMSType(type);
        }
        type_ = type;
    }

    public boolean getBooleanProperty(final String property) throws JMSException {
        Object value = getObjectProperty(property);
        if (value == null) {
            return false;
        }
        return TypeConversionSupport.convert(value, Boolean.class);
    }

    /**
     * Checks whether the property exists, taking AAA filtered and modified properties into account.
     */
    public boolean propertyExists(final String property) throws JMSException {
        // Filtered properties do not exist
        if(aaaFilteredProperties_ != null && aaaFilteredProperties_.contains(property))
        {
            // The filter check runs before the modified check, so a name in both sets is reported
            // absent.
            LOG.warn("PropertyExists called for property " + property + " that was filtered by AAA");
            return false;
        }

        // Modified properties do exist
        if(aaaModifiedProperties_ != null && aaaModifiedProperties_.containsKey(property))
        {
            return true;
        }

        // Ask the underlying message
        if (msgImpl_ != null) {
            // When there is an underlying message, the local table is not consulted, even though
            // set*Property writes to both.
            return msgImpl_.propertyExists(property);
        }

        // Otherwise look in the locally set properties
        return propertyKeyValues_.containsKey(property);
    }

    private void checkPropertyWritePermissions() throws JMSException {
        // If msgImpl_ != null, then it is an inbound message.
        // Setting properties on an inbound message is only allowed after clearProperties() has been called.
        if (msgImpl_ != null && !clearedProperties_) {
            throw new MessageNotWriteableException("Cannot set values/properties on inbound messages");
        }
    }

    /**
     * Sets the property on the underlying msg, if any, and in the local property table.
     */
    public void setByteProperty(final String property, final byte value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null) {
            msgImpl_.setByteProperty(property, value);
        }
        // Hashtable rejects null names and values. A null in any property setter therefore throws
        // NullPointerException after the underlying message has already been written.
        propertyKeyValues_.put(property, value);
    }

    public void setDoubleProperty(final String property, final double value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null){
            msgImpl_.setDoubleProperty(property, value);
        }
        propertyKeyValues_.put(property, value);
    }

    public void setFloatProperty(final String property, final float value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null) {
            msgImpl_.setFloatProperty(property, value);
        }
        propertyKeyValues_.put(property, value);
    }

    public void setIntProperty(final String property, final int value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null) {
            msgImpl_.setIntProperty(property, value);
        }
        propertyKeyValues_.put(property, value);
    }

    public void setLongProperty(final String property, final long value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null) {
            msgImpl_.setLongProperty(property, value);
        }
        propertyKeyValues_.put(property, value);
    }

    public void setShortProperty(final String property, final short value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null) {
            msgImpl_.setShortProperty(property, value);
        }
        propertyKeyValues_.put(property, value);
    }

    public void setBooleanProperty(final String property, final boolean value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null) {
            msgImpl_.setBooleanProperty(property, value);
        }
        propertyKeyValues_.put(property, value);
    }

    public void setStringProperty(final String property, final String value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null) {
            msgImpl_.setStringProperty(property, value);
        }
        propertyKeyValues_.put(property, value);
    }

    public void setObjectProperty(final String property, final Object value) throws JMSException {
        checkPropertyWritePermissions();
        if (msgImpl_ != null) {
            msgImpl_.setObjectProperty(property, value);
        }
        propertyKeyValues_.put(property, value);
    }
    private class AAAFilteredPropertyNameEnumeration implements Enumeration<String> {
        private final Enumeration<String> msgProperties;
        private String nextName = null;

        public AAAFilteredPropertyNameEnumeration(final Enumeration<String> msgProperties) {
            this.msgProperties = msgProperties;
        }

        /**
         * The next unfiltered name is fetched ahead into nextName, so repeated calls to
         * hasMoreElements do not skip names. nextElement hands it out and clears it.
         */
        public boolean hasMoreElements() {
            while(nextName == null) {
                if (!msgProperties.hasMoreElements()) {
                    break;
                }

                nextName = msgProperties.nextElement();
                if (aaaFilteredProperties_.contains(nextName)) {
                    // Filter bad Name
                    nextName = null;
                }
            }

            return nextName != null;
        }

        public String nextElement() {
            if (!hasMoreElements()) {
                throw new NoSuchElementException();
            }

            final String retval = nextName;
            nextName = null;
            return retval;
        }
    }

    /**
     * Gets enum of properties of this message. If an underlying msgImpl_ exists, the properties are stored in the
     * underlying msg. Else, properties have already been copied onto the current object (key-property table).
     * WARNING: This method is a headache due to AAA.  For now, using the following two rules:
     * 1) If aaaFilteredProperties_ is null, any properties in aaaModifiedProperties_ already in the underlying message
     * are returned.
     * 2) If aaaFilteredProperties_ is non-null, filtered properties are omitted from the list.
     */
    public Enumeration getPropertyNames() throws JMSException {
        // Names from aaaModifiedProperties_ are not added; only names the underlying message
        // already has are listed.
        if (msgImpl_ != null) {
            if (aaaFilteredProperties_ != null) {
                return new AAAFilteredPropertyNameEnumeration(msgImpl_.getPropertyNames());
            } else {
                return msgImpl_.getPropertyNames();
            }
        }

        if (aaaFilteredProperties_ != null) {
            return new AAAFilteredPropertyNameEnumeration(propertyKeyValues_.keys());
        } else {
            return propertyKeyValues_.keys();
        }
    }


    /**
     * Sets the JMS destination field on the underlying msg, if any, and on the
     * private member destinationImpl_.
     */
    public void setJMSDestination(final Destination destination) throws JMSException {
        if (msgImpl_ != null) {
            msgImpl_.setJMSDestination(destination);
        }
        destinationImpl_ = destination;
    }

    /**
     * Sets the replyTo destination. Not allowed on inbound messages (msgImpl_ != null).
     */
    public void setJMSReplyTo(final Destination replyTo) throws JMSException {
        // replyTo is kept locally; serializeAndCopyMessage puts it on the provider message.
        if (msgImpl_ != null) {
            throw new JMSException("Cannot set values/properties on inbound messages");
        }
        replyTo_ = replyTo;
    }

    /**
     * Gets the property. See getPropertyNames() method for more details.
     * WARNING: This API is a headache due to AAA. For now, using the following rules:
     * 1) If the property was filtered by AAA, null is returned even if the underlying
     * message contains an object property of the requested name.
     * 2) If aaaModifiedProperties_ contains property, then return its value rather than that in the underlying message.
     * 3) Otherwise, return the property from the underlying message, or from the local table if there is none.
     */
    public Object getObjectProperty(final String property) throws JMSException {
        // Filtered properties do not exist
        if (aaaFilteredProperties_ != null && aaaFilteredProperties_.contains(property)) {
            LOG.warn("Attempt to get property " + property + " that was filtered by AAA");
            return null;
        }

        // Modified properties do exist
        if(aaaModifiedProperties_ != null && aaaModifiedProperties_.containsKey(property))
        {
            return aaaModifiedProperties_.get(property);
        }

        if (msgImpl_ != null) {
            return msgImpl_.getObjectProperty(property);
        }

        return propertyKeyValues_.get(property);
    }

    /**
     * Helper method :  convert the POJO property into a String
     */
    public String getStringProperty(final String property) throws JMSException {
        final Object object = getObjectProperty(property);
        if (object == null) {
            return null;
        }
        return TypeConversionSupport.convert(object, String.class);
    }

    /**
     * Sets the payload object, which must be a Map, and drops any cached bytes.
     */
    public void setObject(final Serializable object) throws JMSException {
        // null is not a Map, so it is rejected too. bytes_ is cleared only when the object is
        // accepted.
        if (object instanceof Map) {
            object_ = object;
        } else {
            throw new JMSException("Object passed in not an instance of Map");
        }
        bytes_ = null;
    }



    //--------------------------- Object methods ---------------------------------------
    /**
     * Pretty printing the contents of this msg.
     */
    public String toString() {
        try {
            StringBuffer buff = new StringBuffer("AmznMessage(");
            buff.append("deliveryMode_ =" + getJMSDeliveryMode());
            buff.append("; priority_ =" + getJMSPriority());
            buff.append("; timestamp_=" + getJMSTimestamp());
            buff.append("; redelivered=" + getJMSRedelivered());
            buff.append("; correlationID=" + getJMSCorrelationID());
            buff.append("; expiration=" + getJMSExpiration());
            buff.append("; messageID=" + getJMSMessageID());
            buff.append("; replyTo=" + getJMSReplyTo());

            Enumeration<?> names = getPropertyNames();
            if (names != null) {
                buff.append("; PropertyValues={");
                while (names.hasMoreElements()) {
                    String propertyName = (String) names.nextElement();
                    buff.append(" " + propertyName + " = " + getObjectProperty(propertyName));
                }
                buff.append(" }");
            }

            if(aaaFilteredProperties_ != null) {
                buff.append("; AAAfilteredProperties=");
                for(String filteredName : aaaFilteredProperties_) {
                    buff.append(" " + filteredName + " = ");
                    // Filtered values are printed from the raw source, bypassing the filter that
                    // hides them elsewhere.
                    if (msgImpl_ != null) {
                        buff.append(msgImpl_.getObjectProperty(filteredName));
                    } else {
                        buff.append(propertyKeyValues_.get(filteredName));
                        }
                }
            }

            // getObject may decode and cache the payload, so printing can set object_.
            final Serializable object = getObject();
            if (object != null) {
                buff.append("; payload =" + object);
            }

            if (msgImpl_ != null) buff.append(msgImpl_.toString());
            return buff.toString();
        } catch (JMSException je) {
            // Any header read failure yields a fixed string rather than propagating.
            je.printStackTrace();
            return "AmznMessage with invalid fileds";
        }
    }
}
