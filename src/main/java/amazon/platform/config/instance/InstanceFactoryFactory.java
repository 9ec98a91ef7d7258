package amazon.platform.config.instance;

import amazon.platform.config.AppConfig;
import amazon.platform.config.AppConfigException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility for creating some types of {@link IInstanceFactory} and corresponding APP Configurations.
 * 
 */
public final class InstanceFactoryFactory
{
    /**
     * Keys recognised in a map specification. A map with neither valueClass nor valueFactory is
     * treated as a plain map, not an object.
     */
    public static final String VALUE_CLASS_KEY = "valueClass";
    public static final String VALUE_FACTORY_KEY = "valueFactory";
    public static final String VALUE_SCOPE_KEY = "valueScope";
    public static final String VALUE_INIT_METHOD_KEY = "valueInitMethod";
    /**
     * Used to track JVM-scope factories, which are stored as long as JVM runs.
     */
    private static final Map jvmScopeFactories_ = new HashMap();
    
    /**
     * The method is intended for testing purposes - for logic and cleanup on the fly
     * related with testing {@link amazon.platform.config.IAppConfigChangeListener}.
     * To start listening for the changes of jvm scope instances one just have to clean the
     * factories and call {@link InstanceFactoryFactory#createInstanceFactoryFromConfig(String)}
     * for each of the required instances. The change listener, of course, must be registered 
     * before {@link InstanceFactoryFactory#clearAllSingletons()} and creation of jvm scope 
     * instances.
     */
    public static void clearAllSingletons()
    {
        // Drops the cached instances but keeps the factories, so each singleton is created anew on
        // its next use.
        synchronized (jvmScopeFactories_)
        {
            final Iterator i = jvmScopeFactories_.values().iterator();
            while (i.hasNext())
            {
                final SingletonObjectInstanceFactory f = (SingletonObjectInstanceFactory) i.next();
                f.clearSingleton();
            }
        }
    }

    /**
    * Removes all factories. The method is intended for testing purposes - for logic and cleanup on the fly
    * related with testing {@link amazon.platform.config.IAppConfigChangeListener}.
    * To start listening for the changes of jvm scope instances one just have to clean the
    * factories and call {@link InstanceFactoryFactory#createInstanceFactoryFromConfig(String)}
    * for each of the required instances. The change listener, of course, must be registered 
    * before {@link InstanceFactoryFactory#clearAllSingletons()} and creation of jvm scope 
    * instances.
    */
    public static void clearAllFactories()
    {
        // Drops the factories themselves, so the next SINGLETON specification builds and registers
        // a new one.
        synchronized (jvmScopeFactories_)
        {
            jvmScopeFactories_.clear();
        }
    }

    /**
     * Create an instance factory from an entry in the config.
     * @param configKey key from key-value property, which indicates the beginning
     *   of instance name element hierarchy
     * @return instance factory
     */
    public static IInstanceFactory createInstanceFactoryFromConfig(final String configKey)
    {
        // The root name is in reference form, for example "a.b" becomes "@(a.b)", matching the
        // names that "@" references produce.
        final String name = getFullConfigKey(configKey);
        final InstanceFactoryBase impl = createInstanceFactoryFromConfig(new InstanceName(name), configKey,
            new FactoryInstantiationContext());
        // The wrapper gives each createInstance() call a fresh instantiation context.
        return new InstanceFactoryImpl(impl);
    }

    /**
     * Create an instance factory from an entry in the config. Checks that created object 
     * is assignable to given class
     * @param configKey key from key-value property, which indicates the beginning
     *   of instance name element hierarchy
     * @param instanceClass now an instance created be the factory will be assignable to
     * @return instance factory
     */
    public static IInstanceFactory createInstanceFactoryFromConfig(final String configKey, 
                                                                   final Class instanceClass)
    {
        if (instanceClass == null)
        {
            // Checked before anything is built from the config.
            throw new IllegalArgumentException("null instanceClass");
        }
        final IInstanceFactory result = createInstanceFactoryFromConfig(configKey);
        // The check uses getInstanceClass(). For a valueClass specification this loads the class
        // now, so an unknown class fails at factory creation.
        checkResultType(configKey, instanceClass, result);
        return result;
    }

    /**
     * Creates an instance factory from objectSpecification.
     * @param instanceSpecification - the specification of the instance
     * @param instanceName an instanceName for the object specification. It is not required to
     *    be a routable instance name from a configuration file.
     * @return instance factory
     */
    public static IInstanceFactory createInstanceFactoryFromSpecification(final Object instanceSpecification, final String instanceName)
    {
        // Each call gets its own build context, so FACTORY-scope values are not shared between
        // separately built factories.
        final InstanceFactoryBase impl = createInstanceFactory(new InstanceName(instanceName), instanceSpecification,
            new FactoryInstantiationContext());
        return new InstanceFactoryImpl(impl);
    }

    /**
     * Creates an instance factory from objectSpecification. Checks, that generated
     * instance is assignable to instanceClass.
     * @param instanceSpecification map with specification of the object
     * @param instanceClass expected type of objects, produced by the factory
     * @param instanceName an instanceName for the object specification. It is not required to
     *    be a routable instance name from a configuration file.
     * @return instance factory
     */
    public static IInstanceFactory createInstanceFactoryFromSpecification(final Object instanceSpecification, final String instanceName,
        final Class instanceClass)
    {
        final IInstanceFactory result = createInstanceFactoryFromSpecification(instanceSpecification, instanceName);
        checkResultType(instanceName, instanceClass, result);
        return result;
    }

    private static void checkResultType(final String instanceName, final Class instanceClass, final IInstanceFactory result)
    {
        // Compares against the factory's declared type (for example ArrayList for lists), not
        // against a created instance.
        if (!instanceClass.isAssignableFrom(result.getInstanceClass()))
        {
            throw new AppConfigException("Invalid type of \""+
                instanceName + "\" specification. It is expected to " +
                (instanceClass.isInterface()?"implement ":"extend ")+
                instanceClass.getName() +(instanceClass.isInterface()?" interface":" class")+".");
        }
    }
    
    /**
     * Creates an instance factory from given specification
     * @param instanceName name assigned to the factory
     * @param specification the specification (list, map, reference or plain value)
     * @param ctx temporary context for factories to share some information
     * @return factory
     */
    protected static InstanceFactoryBase createInstanceFactory(final InstanceName instanceName,
                                                       final Object specification,
                                                       final FactoryInstantiationContext ctx)
    {
        InstanceFactoryBase result;
        // Dispatch: List gives a list factory; a Map with valueClass or valueFactory gives an
        // object factory; any other Map gives a map factory; a String starting with "@" is a
        // reference; anything else is a literal value.
        if (specification instanceof List)
        {
            result = new ListInstanceFactory(instanceName, (List) specification);
        }
        else
        if (specification instanceof Map)
        {
            final Map mSpec = (Map) specification;
            
            // Uses get() rather than containsKey(), so a key present with a null value counts as
            // absent.
            if (mSpec.get(VALUE_CLASS_KEY) == null && mSpec.get(VALUE_FACTORY_KEY) == null)
            {
                // Map specification
                final InstanceFactoryBase mapFactory = new MapInstanceFactory(instanceName, mSpec);
                mapFactory.init(ctx);
                // Plain maps have no scope, so they return here and skip the scope handling below.
                return mapFactory;
            }
            final ValueScope scope = ValueScope.getInstance((String)mSpec.get(VALUE_SCOPE_KEY));
            if (scope == ValueScope.SINGLETON)
            {
                // Lookup and registration happen under one lock; the put in createScopedFactory
                // runs while this lock is held, so one singleton wrapper exists per name.
                synchronized (jvmScopeFactories_)
                {
                    final String name = instanceName.getConfigValueName();
                    InstanceFactoryBase singletonFactory = (InstanceFactoryBase) jvmScopeFactories_.get(name);
                    if (singletonFactory != null)
                    {
                        // Singletons are shared JVM-wide by config value name and are returned as
                        // already initialised.
                        return singletonFactory;
                    }
                    singletonFactory = createObjectFactory(instanceName, mSpec, scope, ctx);
                    // Initialises the singleton wrapper; the wrapped object factory was
                    // initialised inside createObjectFactory.
                    singletonFactory.init(ctx);
                    return singletonFactory;
                }
            }
            else 
            {
                // Reuses a FACTORY or INSTANTIATION wrapper built earlier in this build. For other
                // scopes this returns null, and a new factory is made each time.
                result = getScopedFactory(instanceName, ctx, scope);
                if (result != null)
                {
                    // An existing wrapper is returned without being initialised again.
                    return result;
                }
                result = createObjectFactory(instanceName, mSpec, scope, ctx);
            }
        }
        else
        if (specification instanceof String && ((String)specification).startsWith("@"))
        {
            // It is a reference to another config value
            final String referenced = ((String)specification).substring(1);
            // Example: "@x" becomes "@(x)", the same form as root names, so it can be compared
            // with names in the parent chain.
            final String referencedFull = getFullConfigKey(referenced);
            if (instanceName.containsRecursiveElement(referencedFull))
            {
                // The same reference appears among this value's ancestors; following it would
                // never end.
                throw new AppConfigException("recursive link found:"+instanceName+specification+"="+referencedFull);
            }
            // The reference is recorded as a link with the current name as its parent, so later
            // recursion checks still walk through this chain.
            final InstanceName linked = new InstanceName(referencedFull, instanceName, true);
            return createInstanceFactoryFromConfig(linked, referenced, ctx);
        }
        else
        {
            // Value
            result = new ValueInstanceFactory(instanceName, specification);
        }
        // Shared initialisation for list, literal and newly created non-singleton object
        // factories.
        result.init(ctx);
        return result;
    }
    
    private static InstanceFactoryBase createObjectFactory(final InstanceName instanceName,
                                                           final Map mSpec,
                                                           final ValueScope scope,
                                                           final FactoryInstantiationContext ctx)
    {
        // Constructor and class name must be defined
        final InstanceFactoryBase valueFactory = createValueFactory(instanceName, mSpec, ctx);
        // The value factory is built first; its class-name or factory subtree is created before
        // the object factory and its scope wrapper.
        final InstanceFactoryBase factory = new ObjectInstanceFactory(instanceName, valueFactory, mSpec);
        final InstanceFactoryBase result = createScopedFactory(instanceName, ctx, factory, scope);
        if (result != factory)
        {
            // the scoped wrapper is initialized by the caller, the wrapped factory here
            factory.init(ctx);
        }
        // The value factory is initialised last, after the scope wrapper is registered.
        valueFactory.init(ctx);
        return result;
    }

    private static InstanceFactoryBase createValueFactory(final InstanceName instanceName, final Map objectSpecification, final FactoryInstantiationContext ctx)
    {
        InstanceFactoryBase result = null;
        final String className = (String)objectSpecification.get(VALUE_CLASS_KEY);            
        final Object factorySpec = objectSpecification.get(VALUE_FACTORY_KEY);
        // valueClass takes precedence; when both keys are present, valueFactory is ignored.
        if (className != null)
        {
            // Child names are appended to the parent's name; under "@(svc)" this gives
            // "@(svc)valueClass.".
            final InstanceName classInstanceName = new InstanceName("valueClass.", instanceName);
            final InstanceFactoryBase classNameFactory = createInstanceFactory(classInstanceName, className, ctx);
            result = new ClassForNameInstanceFactory(classInstanceName, classNameFactory);
        }
        else
        {
            if (factorySpec == null)
            {
                // Neither key is present, so the map does not describe an object.
                throw new IllegalArgumentException("Not an object specification: "+objectSpecification);
            }
            final InstanceName factoryInstanceName = new InstanceName("valueFactory.", instanceName);
            final InstanceFactoryBase valueFactoryFactory = createInstanceFactory(factoryInstanceName, factorySpec, ctx);
            // The resulting factory carries the object's own name, while its sub-specification is
            // built under "valueFactory.".
            result =  new ValueFactoryFactory(instanceName, valueFactoryFactory);
        }
        return result;
    }

    /**
     * Used for FACTORY and INSTANTIATION scope factories. Instances of these scopes use same
     * logic of instance creation.
     * @return the already created scoped factory, or null if there is none
     */
    private static InstanceFactoryBase getScopedFactory(final InstanceName instanceName,
            final FactoryInstantiationContext ctx, final ValueScope scope)
    {
        InstanceFactoryBase result = null;
        if (scope == ValueScope.FACTORY)
        {
            result = ctx.getFactoryScopeFactory(instanceName.getConfigValueName());
        }
        else if (scope == ValueScope.INSTANTIATION)
        {
            result = ctx.getFactoryScopeInstantiation(instanceName.getConfigValueName());
        }
        else if (scope == ValueScope.SINGLETON)
        {
            // Singletons live in jvmScopeFactories_ under their own lock, not in the build
            // context.
            throw new IllegalArgumentException("scope "+scope+" is not supported by this method");
        }
        return result;
    }

    /**
     * Applies scope cover to a given {@link InstanceFactoryBase}.
     * @param instanceName scope id
     * @param ctx instantiation scope
     * @param factory source instance and value factory
     * @param scope instantiation scope for self-created value
     * @return instance is either completely new or container for created values
     */
    private static InstanceFactoryBase createScopedFactory(final InstanceName instanceName,
            final FactoryInstantiationContext ctx,
            final InstanceFactoryBase factory,
            final ValueScope scope)
    {
        if (scope == ValueScope.SINGLETON)
        {
            // Set after the value factory subtree was built, so only names resolved from here on
            // stop their recursion check at this node.
            instanceName.setNonLocalScope();
            final String name = instanceName.getConfigValueName();
            final InstanceFactoryBase scopedFactory = new SingletonObjectInstanceFactory(factory, scope);
            // Registered before it is initialised; callers hold the jvmScopeFactories_ lock.
            jvmScopeFactories_.put(name, scopedFactory);
            return scopedFactory;
        }
        if (scope == ValueScope.FACTORY)
        {
            instanceName.setNonLocalScope();
            return ctx.createFactoryScopeFactory(instanceName.getConfigValueName(), factory);
        }
        if (scope == ValueScope.INSTANTIATION)
        {
            instanceName.setNonLocalScope();
            return ctx.createFactoryScopeInstantiation(instanceName.getConfigValueName(), factory);
        }
        // Any other scope leaves the factory unwrapped, so every request creates a new instance.
        return factory;
    }

    /**
     * Creates an instance factory from an entry in the config.
     * @param instanceName config path, assigned to this factory
     * @param configKey path within config for the called factory to create
     * @param ctx temporary context for factories to share some information
     * @return factory just copies objects from the config
     */
    private static InstanceFactoryBase createInstanceFactoryFromConfig(final InstanceName instanceName, final String configKey, final FactoryInstantiationContext ctx)
    {
        // An absent key is an error naming both the requesting instance and the missing key.
        final Object value = AppConfig.findObject(configKey);
        if (value == null)
        {
            throw new AppConfigException(instanceName+ ": " + "Required config value " + configKey+" is missing");
        }
        return createInstanceFactory(instanceName, value, ctx);
    }

    private static String getFullConfigKey(final String configKey)
    {
        // Example: "db.pool" becomes "@(db.pool)".
        return "@(" + configKey + ")";
    }

    private InstanceFactoryFactory()
    {
    }
}
