package amazon.platform.config.instance;

/**
 * A temporary storage of objects which is passed from a InstanceFactoryBase
 * to another while those factories are instantiated.
 */
interface IInstantiationContext
{
    /**
     * @param aInstanceName
     * @param aInstance
     */
    void put(Object aInstanceName, Object aInstance);
    /**
     * @param aInstanceName may not be null.
     * @return a instance from the context stored by a specified name.
     */
    Object get(Object aInstanceName);
}
