package amazon.platform.config.instance;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Initial Context Factory is the class that tells JNDI how to create a context.
 * Every time one uses JNDI, one must indicate the factory that should be used to
 * obtain the initial context. Evey time AppConfig is used, it is used through a JNDI 
 * context. As a result, one must indicate the factory to use this initial context.
 * To make it easy, it is probably simpler if applications set the system property:
 * 
 * <code>
 * System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AppConfigInitialContextFactory.class.getName());
 * </code>
 * 
 * Which will tell JNDI that the factory to use is this one.
 */
public final class AppConfigInitialContextFactory implements InitialContextFactory
{
    /**
     * JNDI creates the factory reflectively from its class name, so a public no-argument
     * constructor is required.
     */
    public AppConfigInitialContextFactory()
    {
    }

    @Override
    public Context getInitialContext(Hashtable environment) throws NamingException
    {
        // The environment table is ignored, and every call returns a new AppConfigContext.
        return new AppConfigContext();
    }
}
