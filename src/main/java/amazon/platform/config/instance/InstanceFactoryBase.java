package amazon.platform.config.instance;

/**
 * Supertype for all instance factories.
 */
abstract class InstanceFactoryBase
{
    /**
     * Shared empty arrays for reflective lookup and invocation of no-argument constructors.
     */
    protected static final Class[] DEFAULT_CONSTRUCTOR_ARG_TYPES = new Class[0];
    protected static final Object[] DEFAULT_CONSTRUCTOR_ARGS = new Object[0];
    protected static final String INDENT = "  ";

    protected InstanceName instanceName_;

    /**
     * Constructor
     */
    public InstanceFactoryBase(InstanceName instanceName)
    {
        // A name is mandatory; error messages and toString rely on it.
        if (instanceName == null)
        {
            throw new IllegalArgumentException("instanceName is null");
        }
        instanceName_ = instanceName;
    }
    
    /**
     * Called right after a factory is created by {@link #InstanceFactoryBase(InstanceName)}
     * @param ctx temporary context for factories to share some information
     */
    public void init(FactoryInstantiationContext ctx)
    {
    }

    /**
     * Gets ID of the instance. The returned value may not be null.
     * @return instance name
     */
    public InstanceName getInstanceName()
    {
        // Never null, as the constructor guarantees.
        return instanceName_;
    }

    /**
     * Creates and initializes a new instance.
     * @param ctx instantiation context
     * @return instance, which has never been returned within the same scope
     */
    public Object createInstance(IInstantiationContext ctx)
    {
        // Instantiation comes first, so initInstance always receives the object just created, with
        // the same context.
        final Object result = instantiateInstance(ctx);
        initInstance(result, ctx);
        return result;
    }

    /**
     * Instantiates object 
     * @param ctx instantiation context
     * @return instance
     */
    public abstract Object instantiateInstance(
        IInstantiationContext ctx);

    /**
     * Initializes instance
     * @param instance an instance of the object
     * @param ctx instantiation context
     */
    public void initInstance(final Object instance,
        IInstantiationContext ctx)
    {
    }

    /**
     * Gets type of instances created by {@link #createInstance(IInstantiationContext)}.
     * @return class model for instances
     */
    public abstract Class getInstanceClass();

    /**
     * Creates string representation of a factory. Only for debugging purposes.
     * @return string representation of a factory
     */
    public String toString()
    {
        // Subclasses write their structure into the collector. The terminating ";" is added only
        // here, at the outermost level.
        final ToStringCollector c = new ToStringCollector();
        toString(c);
        c.append(";");
        return c.getResult();
    }

    /**
     * Called recursively for child factories, so implementations must not append the final ";".
     */
    protected abstract void toString(ToStringCollector c);

}
