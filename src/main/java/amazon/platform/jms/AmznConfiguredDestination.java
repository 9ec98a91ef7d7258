/*
 * Turns a destination key, made of a subject plus optional realm and attribute settings, into one
 * protocol implementation per realm, plus an optional shared "tibco" destination for any realm
 * whose protocol or deprecated protocol resolves to it. The main constructor parses the key with
 * parseSubjectAndRealms, reads the realm-independent subject entry and then each realm's entry
 * through parseSubjectConfig_, and fills the realm-to-protocol maps. It then calls
 * createDestinationImpls_ to look up or create the implementations. AAA settings found along the
 * way must agree across realms, and enableAAA switches AAA on for each primary implementation when
 * useAAA() holds. Subclasses decide topic versus queue through destType and createUdpDestination.
 */
package amazon.platform.jms;

import amazon.platform.config.AppConfig;
import amazon.platform.config.AppConfigException;
import amazon.platform.config.Conversions;
import amazon.platform.config.Realm;
import amazon.platform.config.RealmSet;
import amazon.platform.jms.util.AAAUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factors out the common destination functionality of topic and queue.
 */
public abstract class AmznConfiguredDestination implements Destination{
    
    static Logger logger = LogManager.getLogger(AmznConfiguredDestination.class);
    
    // package access
    
    static final String SUBJECT_KEY_PREFIX = "FLSubject";
    static final String PROTOCOL_KEY = "protocol";
    static final String DEP_PROTOCOL_KEY = "deprecatedProtocol";
    static final String ENABLE_AAA_KEY = "enableAAA";
    static final String AAA_SERVICE_KEY = "AAAService";
    static final String AAA_OPERATION_KEY = "AAAOperation";
    static final String AAA_CHANNEL_KEY = "AAAChannel";
    
    
    /**
     * The part of the destination key before ':' or '?'; it is also the suffix of the JNDI names
     * built in createDestinationImpl.
     */
    protected String subjectKey_;
    private String attributes_; // name-value pairs after : in the destination key
    /**
     * Null when no consulted entry had an enableAAA key; a non-null config may still be disabled.
     */
    private AAADestinationConfig aaaDestinationConfig_;
    /**
     * Taken from realm= or realmset= in the key, else the application realm; empty only for the
     * point-to-point reply constructor.
     */
    private Realm[] realms_;
    /**
     * One parsed subject entry: protocol is never null, while depProtocol and aaaConfig may be.
     */
    private static class FLSubjectConfig {
        public final String protocol;
        public final String depProtocol;
        public final AAADestinationConfig aaaConfig;
        public FLSubjectConfig(String protocol, String depProtocol, AAADestinationConfig aaaConfig) {
            this.protocol = protocol;
            this.depProtocol = depProtocol;
            this.aaaConfig = aaaConfig;
        }
    }
    /**
     * Assigned only here, so getDefaultDeliveryMode returns PERSISTENT.
     */
    private int deliveryMode_ = javax.jms.DeliveryMode.PERSISTENT;
    // realm independent properties need a tibco implementation
    private AmznDestinationInterface tibcoImpl_;
    /**
     * Set when some realm's primary or deprecated protocol is served by tibcoImpl_.
     * getDestinationImpls appends tibcoImpl_ to the matching array only when its flag is set.
     */
    boolean protocolHasTibco_ = false;
    boolean depProtocolHasTibco_ = false;
    // key is realm, as is the other map
    private Map<String, String> realmName2protocol_ = new HashMap<String, String>();
    /**
     * Only non-tibco implementations live in these maps; tibco service for all realms goes through
     * the single tibcoImpl_.
     */
    private Map<String, Destination> realmName2protocolDestinationImpl_ = new HashMap<String, Destination>();
    private Map<String, String> realmName2depProtocol_ = new HashMap<String, String>();
    private Map<String, Destination> realmName2depProtocolDestinationImpl_ = new HashMap<String, Destination>();
    // Properties read from destination key or set through properties
    private Map<String, String> destProperties_ = new HashMap<String, String>();
    /**
     * Records whether the attributes followed '?', so createDestinationImpls_ can rebuild the key
     * in its original form for the tibco lookup.
     */
    private boolean questionMarkAttributes;
    
    /**
     * Constructing a destination for destination key
     */
    AmznConfiguredDestination(String subjectKey) throws JMSException {
        // Runs first because it sets subjectKey_ and realms_, which every later step reads.
        parseSubjectAndRealms(subjectKey);
        // xdq/ keys skip subject configuration: only the tibco queue is looked up, the maps stay
        // empty and no AAA config is kept, so useAAA() is false.
        if (subjectKey_.startsWith("xdq/")) {
            AmznDestinationInterface xdqQueue = lookupDestination(subjectKey_, "queue", "tibco");
            this.protocolHasTibco_ = true;
            this.tibcoImpl_ = xdqQueue;
            return;
        }
        // The realm-independent entry is required; it gives every realm its default protocols and
        // supplies the starting AAA config.
        FLSubjectConfig nonRealmConfig = parseSubjectConfig_(SUBJECT_KEY_PREFIX + "." + subjectKey_, subjectKey_);
        if (nonRealmConfig == null)
            throw new JMSException("Invalid or missing subject configuration for " + subjectKey);
        for (int index = 0; index < realms_.length; index++) {
            this.realmName2protocol_.put(realms_[index].name(), nonRealmConfig.protocol);
            if (nonRealmConfig.depProtocol != null) {
                this.realmName2depProtocol_.put(realms_[index].name(), nonRealmConfig.depProtocol);
            }
        }
        aaaDestinationConfig_ = nonRealmConfig.aaaConfig;
        logger.info("Protocol for " + subjectKey + " is " + realmName2protocol_.toString());
        boolean hasRealmAAAConfig = false;
        // Realm entries may override protocols, but their AAA settings are all-or-nothing: either
        // no realm entry carries one, or every realm has an entry with one, each equal to the
        // others and to any realm-independent config. Example: with realms R1 and R2 where only
        // R2's entry has enableAAA, the loop throws at R2, since index is 1 and hasRealmAAAConfig
        // is still false.
        for (int index = 0; index < realms_.length; index++) {
            FLSubjectConfig realmConfig = parseSubjectConfig_(SUBJECT_KEY_PREFIX + "." + subjectKey_ + "." + realms_[index].name(), subjectKey_);
            if (realmConfig == null) {
                if (hasRealmAAAConfig)
                    throw new JMSException("AAA configuration must be the same for all realms");
            } else {
                if (realmConfig.aaaConfig != null) {
                    if (!(index == 0 || hasRealmAAAConfig))
                        throw new JMSException("AAA configuration must be the same for all realms");
                    
                    if (aaaDestinationConfig_ == null) {
                        aaaDestinationConfig_ = realmConfig.aaaConfig;
                    } else {
                        if (!realmConfig.aaaConfig.equals(aaaDestinationConfig_)) {
                            throw new JMSException("AAA configuration must be the same for all realms");
                        }
                    }
                    hasRealmAAAConfig = true;
                } else {
                    if (hasRealmAAAConfig)
                        throw new JMSException("AAA configuration must be the same for all realms");
                }
                // A realm entry without deprecatedProtocol keeps the realm-independent deprecated
                // protocol that was put above.
                this.realmName2protocol_.put(realms_[index].name(), realmConfig.protocol);
                if (realmConfig.depProtocol != null) {
                    this.realmName2depProtocol_.put(realms_[index].name(), realmConfig.depProtocol);
                }
            }
        }
        logger.info("Deprecated protocol for " + subjectKey + " is " + realmName2depProtocol_.toString());
        
        // Called last because it reads the completed maps and useAAA().
        createDestinationImpls_();
    }
    
    /**
     * Constructor used when an existing destination implementation is converted into this object.
     * This object could be a topic or a queue, so type checking is done by subclass.
     */
    AmznConfiguredDestination(Destination impl) throws JMSException {
        // Realm and subject are taken from the given implementation, which gives exactly one
        // realm.
        FLSubject subject = new FLSubject(impl);
        this.subjectKey_ = subject.getSubject();
        String realmName = subject.getRealm();
        this.realms_ = new Realm[1];
        this.realms_[0] = new Realm(realmName);

        // Create one realm, one protocol destination map
        FLSubjectConfig protocols = parseSubjectConfig_(SUBJECT_KEY_PREFIX + "." + subjectKey_, subjectKey_);
        if (protocols == null)
            throw new JMSException("Invalid or missing subject configuration for " + subjectKey_);
        this.realmName2protocol_.put(realmName, protocols.protocol);
        
        // A tibco protocol keeps impl as tibcoImpl_, which requires impl to implement
        // AmznDestinationInterface; otherwise impl becomes this realm's protocol implementation.
        if(isTibco(protocols.protocol)) {
            this.tibcoImpl_ = (AmznDestinationInterface) impl;
        } else {
            this.realmName2protocolDestinationImpl_.put(realmName, impl);
        }
    }

    /**
     * Creates a TIBCO implementation for a point to point reply topic
     * @param tibcoTopic
     * @param isPointToPoint
     */
    AmznConfiguredDestination(AmznTopicInterface tibcoTopic, boolean isPointToPoint) {
        // Only the subject key and tibco destination are set. realms_ is empty and the AAA config
        // stays null, so useAAA is false.
        this.subjectKey_ = "PointToPointTicoReplyTopic";
        this.realms_ = new Realm[0];
        this.tibcoImpl_ = tibcoTopic;
        this.protocolHasTibco_ = true;
    }

    /**
     * Returns subject key
     */
    public final String getSubjectKey() {
        return subjectKey_;
    }

    /**
     * Default Delivery mode of producers for destination
     */
    public final int getDefaultDeliveryMode() {
        return deliveryMode_;
    }
    
    /** 
     * Parses Subject and realms key, and supplementary properties 
     */ 
    void parseSubjectAndRealms(String destKey) throws JMSException {
        /** Supplementary info follows : or ? and is a list of &-separated entries like 
         *    1. realm=NA 
         *    2. realmset=... 
         *    3. suffix=... (ignored) 
         *    4. syncFromTime=... */
        int sepPos = destKey.indexOf("?");
        int endKey = destKey.indexOf(":"); 
        if (sepPos != -1) 
        {
            // only allow one
            if (endKey != -1) 
                throw new JMSException("AmznJms does not support use of both : and ? at the same time to sepereate parameters");
            questionMarkAttributes = true;
            // Every '?' is replaced, so any later '?' also shows up in attributes_ as ':'.
            destKey = destKey.replace('?', ':'); 
            endKey = sepPos; 
        }
        

        if (endKey == -1) {
            this.subjectKey_ = destKey; 
        } else {
            this.subjectKey_ = destKey.substring(0, endKey);
            attributes_ = destKey.substring(endKey + 1);
            // StringTokenizer skips empty tokens, so "s:&realm=R1" parses the same as
            // "s:realm=R1".
            StringTokenizer st = new StringTokenizer(attributes_, "&");
            while (st.hasMoreTokens()) {
                String attrValue = st.nextToken();
                if (attrValue.startsWith("realmset=")) {
                    // A later realm= or realmset= token replaces an earlier one.
                    this.realms_ = (new RealmSet(attrValue.substring(attrValue.indexOf("=") + 1))).realms(); 
                } else if (attrValue.startsWith("realm=")) {
                    this.realms_ = new Realm[1];
                    this.realms_[0] = new Realm(attrValue.substring(attrValue.indexOf("=") + 1));
                } else if (attrValue.startsWith("suffix=")) {
                    // suffix is accepted but ignored
                } else if (attrValue.startsWith("syncFromTime")) {
                    // The prefix is matched without '='. A token with no '=' gives indexOf -1, so
                    // the whole token becomes the value.
                    destProperties_.put("syncFromTime", attrValue.substring(attrValue.indexOf("=") + 1));
                } else {
                    throw new JMSException("Unrecognized supplementary information in destination key:" + destKey);
                }
            }

        }
        // With no realm or realmset attribute, the destination uses the application's own realm.
        if (this.realms_ == null) {
            this.realms_ = new Realm[1];
            this.realms_[0] = AppConfig.getRealm();
        }
    }
    
    
    private static FLSubjectConfig parseSubjectConfig_(String subject, String subjectKey) throws JMSException {
        // Returns null when no entry exists, so callers can treat realm entries as optional and
        // the realm-independent entry as required.
        Map<String, ?> protocolConfig = BrazilConfigParser.findConfig(subject);
        if (protocolConfig == null) return null;
        String protocol = (String) protocolConfig.get(PROTOCOL_KEY);
        String depProtocol = (String) protocolConfig.get(DEP_PROTOCOL_KEY);
        AAADestinationConfig aaaDestinationConfig = null;
        if (protocol == null)
            throw new JMSException("Protocol definition missing in subject configuration for " + subject);
        // The enableAAA value goes through Conversions.getBoolean; a value it rejects becomes a
        // JMSException naming the subject.
        String enableAAAVal = (String)protocolConfig.get(ENABLE_AAA_KEY);
        boolean useAAA = false;
        if (enableAAAVal != null) {
            try {
                useAAA =  Conversions.getBoolean(enableAAAVal);
            } catch (AppConfigException ace) {
                throw new JMSException("Invalid config for " + subject + ": " + ENABLE_AAA_KEY + " must be true or false");
            }
        }
        if (useAAA) {
            String aaaServiceName = (String)protocolConfig.get(AAA_SERVICE_KEY);
            String aaaOperation = (String)protocolConfig.get(AAA_OPERATION_KEY);
            String aaaChannel = (String)protocolConfig.get(AAA_CHANNEL_KEY);
            // A channel excludes both service name and operation. With enableAAA true and none of
            // the three set, the config is enabled with no defaults.
            if (aaaChannel != null && aaaServiceName != null)
                throw new JMSException("Invalid config for " + subject + ": Only one of " + AAA_SERVICE_KEY + " and " + AAA_CHANNEL_KEY + " should be provided");
            if (aaaChannel != null && aaaOperation != null)
                throw new JMSException("Invalid config for " + subject + ": Only one of " + AAA_OPERATION_KEY + " and " + AAA_CHANNEL_KEY + " should be provided");
            if (aaaChannel != null)
                aaaDestinationConfig = new AAADestinationConfig(aaaChannel);
            else
                aaaDestinationConfig = new AAADestinationConfig(aaaServiceName, aaaOperation);
        } else if (enableAAAVal != null) {
            aaaDestinationConfig = new AAADestinationConfig(false);            
        }
        return new FLSubjectConfig(protocol, depProtocol, aaaDestinationConfig);
    }
    
    private void createDestinationImpls_() throws JMSException {
        // Each realm's primary and deprecated protocol is classified as tibco (flag only),
        // machine, or activemq. Machine uses UDP through the subclass when
        // useUdpAsMachineProtocol() says so, and otherwise falls back to tibco.
        for (int index = 0; index < realms_.length; index++) {
            String realmName = realms_[index].name();
            String protocol = realmName2protocol_.get(realmName);
            if (isTibco(protocol)) {
                protocolHasTibco_ = true;
            } else if (protocol.equalsIgnoreCase("machine")) {
                if (BrazilConfigParser.useUdpAsMachineProtocol()) {
                    AmznDestinationInterface dest = createDestinationImpl(realmName, "machine");
                    enableAAA(dest, protocol);
                    realmName2protocolDestinationImpl_.put(realmName, dest);
                    // Setting this flag makes the block below try the tibco lookup too, whose
                    // RuntimeException is then tolerated unless protocolHasTibco_ is set; a found
                    // tibcoImpl_ is appended to the deprecated array.
                    depProtocolHasTibco_ = true;
                    logger.info("Use UDP machine protocol");
                } else {
                    protocolHasTibco_ = true;
                    logger.warn("Use Tibco machine protocol");
                }
            } else {
                AmznDestinationInterface dest =  createDestinationImpl(realmName, protocol);
                enableAAA(dest, protocol);
                realmName2protocolDestinationImpl_.put(realmName, dest);
            }
            // Deprecated implementations are built the same way, but enableAAA is never applied to
            // them.
            String depProtocol = realmName2depProtocol_.get(realmName);
            if (depProtocol != null) {
                if (isTibco(depProtocol)) {
                    depProtocolHasTibco_ = true;
                } else if (depProtocol.equalsIgnoreCase("machine")) {
                    if (BrazilConfigParser.useUdpAsMachineProtocol()) {
                        AmznDestinationInterface dest = createDestinationImpl(realmName, depProtocol);
                        realmName2depProtocolDestinationImpl_.put(realmName, dest);
                    } else {
                        depProtocolHasTibco_ = true;
                        logger.warn("Use Tibco machine protocol");
                    }
                } else {
                    AmznDestinationInterface dest = createDestinationImpl(realmName, depProtocol);
                    realmName2depProtocolDestinationImpl_.put(realmName, dest);
                }
            }
            logger.info("Created protocol " + protocol + " and deprecated protocol " + depProtocol + " for " + realmName);
        }
        
        // One tibco destination serves all realms; it is looked up once with the full original key
        // rather than once per realm.
        if (protocolHasTibco_ || depProtocolHasTibco_) {
            if (protocolHasTibco_) {
                logger.error(subjectKey_ + " is configured to use the deprecated TIBCO multicast protocol. Multicast is deprecated and not guaranteed to work on new hosts.");
            }

            String originalAppSubject = subjectKey_;
            if (attributes_ != null) {
                // restore the separator the attributes were given with
                if (questionMarkAttributes)
                    originalAppSubject += "?" + attributes_;  
                else
                    originalAppSubject += ":" + attributes_;
            }
            
            
            // A lookup failure is fatal only when the primary protocol needs tibco. Only
            // RuntimeException is tolerated here, so a JMSException from lookupDestination still
            // propagates.
            try {
                tibcoImpl_ = lookupDestination(originalAppSubject, destType(), "tibco");
                if (protocolHasTibco_)
                    enableAAA(tibcoImpl_, "tibco");
            } catch (RuntimeException  e) {
                if (protocolHasTibco_) {
                    throw  e;
                } else {
                    logger.info("Tibco setup failed. Skipping deprecated tibco topic.");
                    // Ignore the exception if not using Tibco protocol
                }
            }
        }
    }
    
    private void enableAAA(AmznDestinationInterface dest, String protocol) throws JMSException {
        // Does nothing unless useAAA() holds. Otherwise AAAUtils.getAAAInterface() is called
        // before the type check, and a destination not implementing AmznAAAEnabled makes the whole
        // construction fail.
        if (useAAA()) {
            AAAUtils.getAAAInterface();  
            if (!(dest instanceof AmznAAAEnabled)) {
                throw new JMSException("Protocol " + protocol + " does not support AAA");
            }
            ((AmznAAAEnabled)dest).enableAAA(true);
        }
    }
    
    /** factory for ActiveMQ and UDP destinations. */
    private AmznDestinationInterface createDestinationImpl(String realmName, String protocol) throws JMSException {
        AmznDestinationInterface amznDestImpl; 

        // Both branches name the destination <domain>.<realm>.<subjectKey>. Any other protocol
        // reaching here throws RuntimeException, so callers must route tibco protocols elsewhere
        // first.
        if (protocol.equalsIgnoreCase("activemq")) {
            String domain = AppConfig.getDomain();
            amznDestImpl = lookupDestination(domain + "." + realmName + "." + subjectKey_, destType(), "amq");
        } else if (protocol.equalsIgnoreCase("machine") && BrazilConfigParser.useUdpAsMachineProtocol()) {
            String domain = AppConfig.getDomain();
            String destName = domain + "."  + realmName + "." + subjectKey_;
            amznDestImpl = createUdpDestination(destName);
            logger.debug("Created UDP destination for " + destName);
        } else {
            throw new RuntimeException("createDestinationImpl called for TIBCO protocol");
        }
        
        return amznDestImpl;
    }

    // Any protocol other than activemq or machine is TIBCO
    private boolean isTibco(String protocol) { 
        // The match ignores case; a null protocol throws NullPointerException.
        return !protocol.equalsIgnoreCase("activemq") && !protocol.equalsIgnoreCase("machine"); 
    }

    abstract AmznDestinationInterface createUdpDestination(String destName) throws JMSException;
    /** topic or queue depending on subclass */
    abstract String destType();
    
    static AmznDestinationInterface lookupDestination(String destnKey, String destType, String implType) throws JMSException {
        // Example: domain "d", realm "R1", subject "s", destType() "topic" and implType "amq" give
        // /jms/amq/topic/d.R1.s.
        String name = "/jms/" + implType + "/" + destType + "/" + destnKey;
        try {

            // A fresh JNDI context is built for each lookup, with its context class chosen by
            // implType.
            Context ctx = JmsInitialContextFactory.newInitialContext(null, "amazon.platform.jms." + implType + ".JmsJndiContext");

            AmznDestinationInterface destn = (AmznDestinationInterface) ctx.lookup(name);
            
            // A null result falls through to the JMSException below, so callers never receive
            // null.
            if( destn != null )
            {
                return destn;
            }
        } catch ( NamingException ne ) {
            ne.printStackTrace();
            throw new JMSException("Unable to lookup " + name + ". Got exception: " + ne);
        }
        throw new JMSException("Failed to look up " + name);

    }
    
    /**
     * Gets all protocol implementations associated with this destination. 
     * There is one destination implementation per realm.
     */
    public Destination[] getProtocolDestinationImpls() {
        return getDestinationImpls(realmName2protocolDestinationImpl_.values(), protocolHasTibco_);
    }
    
     /**
     * Gets all deprecated implementations associated with this destination. 
     * Returns an empty array if deprecated protocol is not configured
     * There is one destination implementation per realm. 
     * @see #getProtocolDestinationImpls()
     */
    public Destination[] getDepProtocolDestinationImpls() {
        return getDestinationImpls(realmName2depProtocolDestinationImpl_.values(), depProtocolHasTibco_);
    }

    /**
     * Non-tibco values come first, in HashMap order, which is unspecified; tibcoImpl_ goes last
     * only when addTibco is set and tibcoImpl_ exists. Example: two activemq realms with the flag
     * set give an array of length 3 with tibcoImpl_ at index 2.
     */
    private Destination[] getDestinationImpls(Collection<Destination> nonTibcoValues, boolean addTibco) {
        Destination[] protocolDestImpls;
        // one topic per realm
        if (addTibco && tibcoImpl_ != null) {
            protocolDestImpls = new Destination[nonTibcoValues.size() + 1];
            nonTibcoValues.toArray(protocolDestImpls);
            protocolDestImpls[nonTibcoValues.size()] = tibcoImpl_;
        } else {
            protocolDestImpls = new Destination[nonTibcoValues.size()];
            nonTibcoValues.toArray(protocolDestImpls);
        }
        return protocolDestImpls;
    }
    
    /**
     * Returns the internal map itself, so caller changes alter this destination; the same holds
     * for getRealm2DepProtocol and getParameters.
     */
    final Map<String, String> getRealm2Protocol() {
        return realmName2protocol_;
    }
    
    final Map<String, String> getRealm2DepProtocol() {
        return realmName2depProtocol_;
    }
    
    /**
     * Shallow copy: callers can reorder the array but share the Realm objects.
     */
    final Realm[] getRealms() {
        return realms_.clone();
    }
    
    public Map<String, String> getParameters() {
        return destProperties_;
    }
    
    /**
     * False both when no AAA config was found and when the config found has enableAAA false.
     */
    public boolean useAAA() {
    	return aaaDestinationConfig_ != null && aaaDestinationConfig_.isEnabled();
    }
    
    public AAADestinationConfig getAAADestinationConfig() {
    	return aaaDestinationConfig_;
    }
    
    @Override
    public String toString() {
        
        // Debug text over several lines; syncFromTime_ prints null when no syncFromTime attribute
        // was given.
        StringBuffer sb = new StringBuffer();
        sb.append("subjectKey ="+subjectKey_);
        sb.append("; Realms(");
        for(int i=0; i<realms_.length; ++i) {
            sb.append(realms_[i].name()+",");
        }
        sb.append(")\n");
        

        sb.append("realmName2protocol_={");
        sb.append(realmName2protocol_.toString());
        sb.append("}\n");
        sb.append("realmName2protocolDestinationImpl_={");
        sb.append(realmName2protocolDestinationImpl_.toString());
        sb.append("}\n");
        sb.append("realmName2depProtocol_={");
        sb.append(realmName2depProtocol_.toString());
        sb.append("}\n");
        sb.append("realmName2depProtocolDestinationImpl_={");
        sb.append(realmName2depProtocolDestinationImpl_.toString());
        sb.append("}\n");
        
        sb.append("syncFromTime_=");
        sb.append(destProperties_.get("syncFromTime"));
        sb.append("\n");
        
        String tibcoImplString = tibcoImpl_ == null ? "null" : tibcoImpl_.toString();
        sb.append("tibcoImpl="+tibcoImplString);
        sb.append("AAADestinationConfig="+aaaDestinationConfig_+"\n");
        return sb.toString();
    }
}
