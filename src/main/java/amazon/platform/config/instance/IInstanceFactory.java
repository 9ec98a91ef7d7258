package amazon.platform.config.instance;

/**
 * An instance factory can be used to instantiate an object based on a specification.
 */
public interface IInstanceFactory
{
    /**
     * Create an instance of the class of the factory.
     * @return the created instance
     */
    Object createInstance();

    /**
     * Gets class type of instances created by {@link #createInstance()}.
     * @return class model
     */
    Class getInstanceClass();

    /**
     * Returns string representation of the factory, which can be used for debugging.
     * @return string representation of the factory.
     */
    String toString();
}
