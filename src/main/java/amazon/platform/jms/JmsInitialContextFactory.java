package amazon.platform.jms;

import amazon.platform.config.AppConfig;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Initial context factory class for use by javax.naming.
 * getInitialContext() returns a new JmsJndiContext object.
 */
public class JmsInitialContextFactory implements InitialContextFactory {
	
    static Logger logger = LogManager.getLogger(JmsInitialContextFactory.class);
	
	/**
	 * Create and return an initial context. Fail with a RuntimeException on error.
	 */
	public Context getInitialContext(Hashtable env)
	{
		// PubsubJava.initialContextClass is ignored; log if someone sets it.
      	if(AppConfig.findString("PubsubJava.initialContextClass") != null) {
            // The setting is only logged. The context class is always JmsJndiContext.
            logger.warn("ContextString PubsubJava.initialContextClass no longer needed, ignoring");
        }
		return newInitialContext(env, "amazon.platform.jms.JmsJndiContext");
	}
	
    // Instantiates the given context class through its Hashtable constructor.
    static Context newInitialContext(Hashtable env, String initialContextClass) {
    	
    	// A null environment becomes an empty Hashtable, so the target class always receives a
    	// table.
    	if (env == null) {
    		env = new Hashtable();
    	}
    	
        // Requires a public constructor taking a Hashtable. Any failure, including a missing class
        // or an exception thrown by the constructor, is rethrown unchecked, because
        // getInitialContext declares no checked exceptions.
        try {
            Class contextClass = Class.forName(initialContextClass);
            Constructor c = contextClass.getConstructor(Hashtable.class);
            return (Context) c.newInstance(new Object[] {env});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
