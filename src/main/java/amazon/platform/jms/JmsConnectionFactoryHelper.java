package amazon.platform.jms;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Util to help us with initializing the JMS ConnectionFactories
 */
public class JmsConnectionFactoryHelper {
    private static Logger logger = LogManager.getLogger(JmsConnectionFactoryHelper.class);

    /**
     * Config key for the list of jmsProvider tags which you do not want to load.
     *
     * TODO Longer term, we should make this work like FLSAllowmachines.*
     * so there can be a configured list of machines on which the providers are allowed to load.
     */
    public static final String JMS_PROVIDERS_TO_EXCLUDE_KEY = "jmsProvidersToExclude" ;

    /**
     * Indexes the given JMS providers by their tag.
     */
    public static Map buildIndex(final List jmsProviders) {
         // Providers are sorted by tag. A duplicate tag keeps the last provider in list order.
         return new TreeMap() {{
             for (Iterator i = jmsProviders.iterator(); i.hasNext();) {
                 JmsProvider j = (JmsProvider)i.next();
                 super.put(j.getTag(), j);
             }
         }};
    }

    /**
     * Removes the JMS providers that should not be used by AmznConnectionFactory
     *
     * We filter this out at this level so that the connection factories will not even try to create
     * the provider based on the configuration.
     */
    public static Map filter(Map jmsProvidersToInclude, List jmsProvidersToExclude) {
        // A null list means nothing is configured, so tibco is excluded. An empty list excludes
        // nothing.
        if(jmsProvidersToExclude == null){
            // exclude tibco by default when nothing is configured.
            jmsProvidersToExclude = Collections.singletonList("tibco");
        }
        if (!jmsProvidersToExclude.isEmpty()) {

             // Copies before removing, so the caller's map is never modified. When nothing is
             // excluded, the same map instance is returned.
             jmsProvidersToInclude = new TreeMap(jmsProvidersToInclude);
             for(int i=0; i<jmsProvidersToExclude.size(); i++) {
                 String jmsProviderTagToExclude = (String)jmsProvidersToExclude.get(i);
                 jmsProvidersToInclude.remove(jmsProviderTagToExclude);
             }
        }
        return jmsProvidersToInclude;
   }
}
