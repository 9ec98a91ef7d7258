package amazon.platform.config;

/**
 * Interface designates a listener for changes to the Nirvana Platform
 * configuration. A listener will be notified if the value corresponding to a
 * hierarchic key is changed.
 * 
 */
public interface IAppConfigUpdateListener {

    /**
     * Called by AppConfig upon changes to a ConfigValue object.
     * 
     * @param newVal The ConfigValue which has been changed.
     * @see ConfigValue
     */
    public void valueChanged(ConfigValue newVal);

}
