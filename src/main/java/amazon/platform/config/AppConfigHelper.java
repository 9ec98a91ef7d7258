package amazon.platform.config;

/**
 * Sets up AppConfig through its lazily applied parameters.  The order of the methods
 * in this class is the order you should call them if you are using this class to
 * setup your configuration
 */
public class AppConfigHelper {

    /**
     * ** You must call this first ***
     * @param appGroup
     */
    public void setAppGroup(String appGroup){
        // Only stores the value. Nothing is read until initialize() runs.
        AppConfig.setAppGroup(appGroup);
    }

    /**
     * ** You must call this second ***
     * @param appName
     */
    public void setAppName(String appName){
        AppConfig.setAppName(appName);
    }

    public void setRoot(String root){
        AppConfig.setRoot(root);
    }

    public void setJARConfigFile(String file){
        AppConfig.setJARConfigFile(file);
    }

    public void setDomain(String domain){
        AppConfig.setDomain(domain);
    }

    public void setRealm(String realm){
        AppConfig.setRealm(realm);
    }

    /* add Overrides so that you don't have to pass them as args **/
    public void setOverrides(String overrides){
        AppConfig.setOverrides(overrides);
    }

    /**
     * ***this must be called after all setters have been called****
     */
    public void initialize(){
        // Builds the tree from the stored values. Throws AppConfigException if appName, realm or
        // domain is missing, or if neither root nor the JAR file is set. If a tree already exists,
        // it is kept and the setters are ignored.
        AppConfig.instance();
    }

    public void registerAppConfigTree(AppConfigTree appConfigTree){
        // Installs the given tree directly and skips both the setters and the already-initialized
        // check.
        AppConfig.register(appConfigTree);
    }

}
