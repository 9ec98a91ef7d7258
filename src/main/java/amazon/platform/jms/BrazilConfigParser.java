package amazon.platform.jms;

import amazon.platform.config.AppConfig;

import java.util.Map;

import javax.jms.JMSException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that contains logic of parsing different kind of brazil configs of pubsub objects.
 */
public class BrazilConfigParser {
	static Logger logger = LogManager.getLogger(BrazilConfigParser.class);

    public static final String ACTIVEMQ = "activemq";
    public static final String MACHINE = "machine";

    /**
	 * Attempt to find an AppConfig object for destinationKey.  It's permissible for the actual
	 * config key to be a prefix of destinationKey as long as it is followed by a '.'.
	 * For example, if destinationKey is RealmName.Channel (e.g., "Core.Command"), perhaps a default
	 * config has been supplied for all channels in the realm (e.g., Core). If the exact key does
	 * not exist, try progressively shorter prefixes until an object is found or,
	 * ultimately, null is returned (Reminder: AppConfig keys are period separated and have a tree hierarchy).
	 *
	 * @throws JMSException if a key ends with a '.' or if the object found is NOT a Map
	 *
	 * @param destinationKey
	 * @return The map (could be null if nothing found under all prefixes of destinationKey)
     */
    protected static Map<String, ?> findConfig(String destinationKey) throws JMSException {
    	// Find config
        String keyToTry = destinationKey;
        // The exact key is tried first, so a specific config always wins over a prefix default.
        Object config = AppConfig.findObject(keyToTry);

        // Drops the last dot-separated segment on each pass, for example "Core.Command.X", then
        // "Core.Command", then "Core". The loop stops at a match or when no dot remains.
        while ((config == null) && (keyToTry != null)) {
            int pos = keyToTry.lastIndexOf(".");
            if (pos == -1) {
                break;
            }

            // A trailing dot is only detected once the exact lookup has failed. "a..b" shortens to
            // "a." and then throws.
            if (pos == keyToTry.length() - 1) {
                String error = "Invalid destination key; can't end key with a . (key = " + keyToTry + ")";
                logger.error(error);
                throw new JMSException(error);
            }

            keyToTry = keyToTry.substring(0, pos);
            config = AppConfig.findObject(keyToTry);
        }

       	// The error names the key at which the non-Map value was found, which may be a prefix of
       	// destinationKey.
       	if ((config != null) && (!(config instanceof Map))) {
       		throw new JMSException("Invalid config for " + keyToTry);
       	}
       	return (Map)config;
    }


	static boolean useUdpAsMachineProtocol() {
	    // An AppConfig value takes precedence. Any value other than UDP (in any letter case)
	    // returns false without consulting the environment.
	    if (AppConfig.isInitialized()) {
	            String configString = AppConfig.findString("FLApplication.machineProtocol");
	            if (configString != null) {
	                return configString.equalsIgnoreCase("UDP");
	            }
	        }
	        // AppConfig isn't initialized or has no setting; fall back to the BRAZIL_CONFIG environment variable.
	        //   Hence, we ask: have they changed the default machine protocol to UDP?
	        String brazilConfigEnv = System.getenv("BRAZIL_CONFIG");
	        if( brazilConfigEnv == null  ) {
	            logger.info("useUDPMachineProtocol=false because BRAZIL_CONFIG is not set.");
	            return false;
	        }
	        // A plain substring match. It is case-sensitive and allows no spaces around '='.
	        if( brazilConfigEnv.indexOf("FLApplication.machineProtocol=UDP") == -1 ) {
	            logger.info("useUDPMachineProtocol=false because BRAZIL_CONFIG does not contain FLApplication.machineProtocol=UDP");
	            return false;
	        }
	        logger.info("useUDPMachineProtocol=true!");
	        return true;
	}

}
