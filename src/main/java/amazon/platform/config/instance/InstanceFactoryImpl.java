/*
 * Adapts an InstanceFactoryBase to the public IInstanceFactory interface by delegating every call
 * to it.
 */
package amazon.platform.config.instance;

/**
 * Default instance factory implementation.
 * 
 */
final class InstanceFactoryImpl implements IInstanceFactory
{
    private InstanceFactoryBase impl_;

    /**
     * Constructor
     */
    InstanceFactoryImpl(InstanceFactoryBase impl)
    {
        assert impl != null;
        impl_ = impl;
    }

    public Object createInstance()
    {
        // A new context is made on each call, so objects stored in it are not shared between
        // separate createInstance calls.
        return impl_.createInstance(new InstantiationContextImpl());
    }

    public Class getInstanceClass()
    {
        return impl_.getInstanceClass();
    }

    public String toString()
    {
        return impl_.toString();
    }

}
