package amazon.platform.config.instance;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for convenience work with {@link IInstanceFactory}.
 */
public final class InstanceFactories
{
    /**
     * Cache keyed by factory config name. Entries are never removed, so a cached factory is not
     * rebuilt here after later config changes.
     */
    private static Map s_factories = new HashMap();

    /**
     * Ensures factory exists. If it does not, then tries to create a
     * new instance of it.
     * @param aFactoryName name of the instance factory in the config
     * @return instance factory
     */
    private static IInstanceFactory ensureInstanceFactory(final String aFactoryName)
    {
        // Lookup and creation share one lock, so concurrent first calls build a factory only once.
        synchronized (s_factories)
        {
            IInstanceFactory result = (IInstanceFactory)s_factories.get(aFactoryName);
            if (result == null)
            {
                // If creation throws, nothing is stored and the next call tries again.
                result = InstanceFactoryFactory.createInstanceFactoryFromConfig(aFactoryName);
                s_factories.put(aFactoryName, result);
            }    
            return result;
        }
    }

    /**
     * Create an instance of the class of the factory.
     * @param aFactoryName name of the instance factory in the config
     * @return instance of the factory
     */
    public static Object getInstance(final String aFactoryName)
    {
        IInstanceFactory factory = ensureInstanceFactory(aFactoryName);
        // Instances are created outside the lock.
        return factory.createInstance();
    }
    
    private InstanceFactories()
    {
    }
}
