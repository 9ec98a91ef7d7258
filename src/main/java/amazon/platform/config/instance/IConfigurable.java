package amazon.platform.config.instance;

/**
 * Implementations of this interface are supposed to be able to perform
 * self-guided configuration.  The configuration method is known by the
 * factory and invoked after the object instance is created and all the config
 * object properties are constructed.
 * 
 */
public interface IConfigurable
{
    /**
     * Sets the name of this instance, which can be used for loading
     * configuration elements for this instance.
     */
    void setInstanceName(String s);

    /**
     * Called by a factory as an image of constructor, when object instantiation is done.
     * It must perform self-guided configuration, for example getting complex values from configs.
     * This method should expect and handle {@link amazon.platform.config.AppConfigException} exceptions.
     *
     * @throws Exception if configuration method fails
     */
    void checkConfiguration() throws Exception;
}
