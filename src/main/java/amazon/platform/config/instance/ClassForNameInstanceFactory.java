package amazon.platform.config.instance;

import amazon.platform.config.AppConfigException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Class for name instance factory is a object factory that just needs a class
 * name and that class does not have any dependencies to AppConfig codebase.
 */
final class ClassForNameInstanceFactory extends InstanceFactoryBase
{
    /**
     * Produces the class name. It is evaluated on every instantiation, so the name can itself come
     * from a reference or a scoped value.
     */
    private final InstanceFactoryBase classNameFactory_;

    /**
     * Constructor
     * @param instanceName the name of the instance
     * @param classNameFactory factory producing the class name
     */
    public ClassForNameInstanceFactory(InstanceName instanceName, InstanceFactoryBase classNameFactory)
    {
        super(instanceName);
        assert instanceName != null;
        assert classNameFactory != null;
        classNameFactory_ = classNameFactory;
    }

    @Override
    public Object instantiateInstance(IInstantiationContext ctx)
    {
        // Keeps the error messages readable when the class-name factory itself fails before a name
        // is known.
        String instanceClassName = "unknown";
        try
        {
            instanceClassName = (String)classNameFactory_.createInstance(ctx);
            Class instanceClass = getClass(instanceName_, instanceClassName);
            // Only a no-argument constructor is looked up. setAccessible lets a non-public one be
            // used as well.
            Constructor constructor_ = instanceClass.getDeclaredConstructor(DEFAULT_CONSTRUCTOR_ARG_TYPES);
            constructor_.setAccessible(true);
            return constructor_.newInstance(DEFAULT_CONSTRUCTOR_ARGS);
        }
        catch (NoSuchMethodException e)
        {
            throw new AppConfigException(getInstanceName()+": " + instanceClassName + " missing default public constructor: " + e.getMessage(), e);
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the reflection wrapper, so the constructor's own exception becomes the
            // cause.
            throw new RuntimeException(getInstanceName()+" cannot be instantiated due to an exception in the default constructor: " + e.getCause().getMessage(), e.getCause());
        }
        catch (Exception e)
        {
            // Also catches the AppConfigException thrown by getClass and a ClassCastException from
            // a non-String name, wrapping both in a RuntimeException.
            throw new RuntimeException(getInstanceName()+" cannot be instantiated using default constructor: " + e.getMessage(), e);
        }
    }

    @Override
    public Class getInstanceClass()
    {
        try
        {
            // Evaluates the class name with a fresh, empty context, separate from any
            // instantiation in progress.
            return Class.forName((String)classNameFactory_.createInstance(new InstantiationContextImpl()));
        }
        catch(ClassNotFoundException e)
        {
            throw new RuntimeException("failed to determine instance class: " + e.getMessage(), e);
        }
    }

    /**
     * Retrieves from a class name the corresponding class type.
     * @param instanceName - the name of the instance
     * @param instanceClassName - the name of the class to instantiate
     * @return the actual class
     */
    protected static Class getClass(InstanceName instanceName, String instanceClassName)
    {
        try
        {
            return Class.forName(instanceClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new AppConfigException(instanceName + ": " + instanceClassName + " is not a valid class name", e);
        }
    }

    /**
     * Only the class-name factory is described; this wrapper adds nothing of its own.
     */
    protected void toString(ToStringCollector c)
    {
        classNameFactory_.toString(c);
    }
}
