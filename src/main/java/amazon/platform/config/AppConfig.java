package amazon.platform.config;

import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  The main interface to the configuration information for your application
 *  hierarchy.  You must initialize the configuration hierarchy before
 *  you use any method in this class by calling
 *  {@link #initialize AppConfig.initialize}.
 *
 *  < P >
 *  Look up properties using dotted attribute names. Any given property may
 *  correspond to a string, a vector or a dictionary. If the property
 *  corresponds to a dictionary, the lookup will recursively
 *  collect all properties from all subdictionaries, prefixing property names with
 *  the nested names.
 */
public class AppConfig {

    static Logger logger =  LogManager.getLogger(AppConfig.class);

    // These are here incase you want to manually set things up instead of dumping the
    // initialization code all through your main()
    // You must call all of the available setXXX methods BEFORE "AppConfig.instance()" is called.
    private static volatile String lazyAppName = null;
    /**
     * The lazy fields are volatile because the setters are not synchronized. A
     * value set on one thread is then visible to the thread that builds the tree.
     */
    private static volatile String lazyAppGroup = null;
    private static volatile String lazyRoot = null;
    private static volatile String lazyJARConfigFile = null;
    private static volatile String lazyRealm = null;
    private static volatile String lazyDomain = null;
    private static volatile String lazyOverrides = null;

    /**
     * If any single lazy parameter is set, instance() builds the tree itself. The required
     * parameters are only checked at that point.
     */
    private static boolean shouldInitializeFromHelper() {
        return (lazyAppName != null ||
                lazyAppGroup != null ||
                lazyRoot != null ||
                lazyJARConfigFile != null ||
                lazyRealm != null ||
                lazyDomain != null ||
                lazyOverrides != null);
    }

    // instance of AppConfigTree
    static volatile AppConfigTree myTree = null;

    /**
     * Get the application name. Equivalent to
     * findString("appName");
     *
     * @return the application name
     */
    public static String getApplicationName() {
        return instance().getApplicationName();
    }

    /**
     * A shorthand to get the application group
     *
     * @return the application group
     */
    public static String getApplicationGroup() {
        return instance().getApplicationGroup();
    }

    /**
     * Get the machine name.
     *
     * @return the machine name
     */
    public static String getMachine() {
        return instance().getMachine();
    }

    /**
     * Get the Domain value. A shorthand for
     * findString("domain");
     *
     * @return the Domain value
     */
    public static String getDomain() {
        return instance().getDomain();
    }

    /**
     * Get the user specified in this configuration.
     * Equivalent to findString("user");
     *
     * @return the name of the user
     */
    public static String getUser() {
        return instance().getUser();
    }

    /**
     * Get the realm specified in this configuration.  Shorthand
     * for findString("realm");
     * @return the realm specified in the configuration
     */
    public static Realm getRealm() {
        return instance().getRealm();
    }

    /**
     * These setters only store values. They are read only by an instance() call made while no tree
     * exists, so setting them after that has no effect until destroy().
     */
    static void setAppName(String appName){lazyAppName = appName;}
    static void setAppGroup(String appGroup){lazyAppGroup = appGroup;}
    static void setRoot(String root){lazyRoot = root;}

    static void setJARConfigFile(String jarFile){lazyJARConfigFile = jarFile;}
    static void setRealm(String realm){lazyRealm = realm;}
    static void setDomain(String domain){lazyDomain = domain;}
    static void setOverrides(String overrides){lazyOverrides = overrides;}




    /**
     * Get a the application name array passed into the
     * application on the command line.
     *
     * @return the application name
     */
    public static String[] getArguments() {
        return instance().getArguments();
    }

    /**
     * Create a realm with the given name.
     */
    public static Realm createRealm(String name) {
        return instance().createRealm(name);
    }

    /**
     * Shorthand to check if you are running in production.
     *
     * @return true if you are running in production
     */
    public static boolean isProduction() {
        return instance().isProduction();
    }

    /**
     * Return the complete configuration as a String.
     *
     * @return String with the entire configuration
     */
    public static String dumpConfig() {
        return instance().dumpConfig();
    }

    /**
     * Return all keys possessing the given prefix.
     *
     * @param the key prefix
     * @return String with the configuration entries filtered on the prefix
     */
    public static String dumpConfig(String prefix) {
        return instance().dumpConfig(prefix);
    }

    /**
     * Get the value of an entry as a String.
     */
    public static String findString(String key){
        return instance().findString(key);
    }


    /**
     * A present key always wins, even when its value is an empty string. defaultVal is used only
     * when the lookup returns null.
     */
    public static String findString(String key, String defaultVal) {
        String val = instance().findString(key);
        if (val != null) {
            return val;
        }
        else {
            return defaultVal;
        }
    }

    public static Map findMap(String key) { return instance().findMap(key); }

    // Get a vector.
    public static Vector findVector(String key) { return instance().findVector(key); }

    // Get any type
    public static Object findObject(String key) { return instance().findObject(key); }

    // Get a map containing all value objects that have key as prefix
    public static Map findObjects(String key) { return instance().findObjects(key); }

    // Get a map containing all value objects that match key prefix
    public static Map findObjectsByPrefix(String keyPrefix) { return instance().findObjectsByPrefix(keyPrefix); }

    /**
     * Get the value of an entry as an Integer. If the value
     * of the entry does not represent a valid integer,
     * an exception is thrown.
     *
     * @param key the key for which to return the value.
     * @param minValue the min acceptable value,
     *  inclusive
     *
     * @param maxValue the max acceptable value,
     *  inclusive
     *
     * @return the integer object corresponding to the value
     * of the entry, or null if there is no entry.
     *
     * @throws AppConfigException if the value in the configuration
     * to which the key maps is not a valid int
     */
    public static Integer findInteger(String key){
        return instance().findInteger(key);
    }

    public static Integer findInteger(String key,
                                      int minValue, int maxValue){
        return instance().findInteger(key,minValue,maxValue);
    }

    /**
     * No range is checked in this variant. A value that is not an integer still throws rather than
     * falling back to defaultVal.
     */
    public static int findInteger(String key, int defaultVal) {
        Integer val = instance().findInteger(key);
        if (val != null) {
            return val.intValue();
        }
        else {
            return defaultVal;
        }
    }

    /**
     * Get the value of an entry as a Long. If the value
     * of the entry does not represent a valid long,
     * an exception is thrown.
     *
     * @param key the key for which to return the value.
     *
     * @param minValue the min acceptable value,
     *  inclusive
     *
     * @param maxValue the max acceptable value,
     *  inclusive
     *
     * @return the long object corresponding to the value
     * of the entry, or null if there is no entry.
     *
     * @throws AppConfigException if the value in the configuration
     * to which the key maps is not a valid long
     */
    public static Long findLong(String key){
        return instance().findLong(key);
    }

    public static Long findLong(String key,
                                long minValue, long maxValue){
        return instance().findLong(key,minValue,maxValue);
    }

    public static long findLong(String key, long defaultVal) {
        Long val =  instance().findLong(key);
        if (val != null) {
            return val.longValue();
        }
        else {
            return defaultVal;
        }
    }

    /**
     * Get the value of an entry as a Double. If the value
     * of the entry does not represent a valid double,
     * an exception is thrown.
     *
     * @param key the key for which to return the value.
     *
     * @param minValue the min acceptable value,
     *  inclusive
     *
     * @param maxValue the max acceptable value,
     *  inclusive
     *
     * @return the double object corresponding to the value
     * of the entry, or null if there is no entry.
     *
     * @throws AppConfigException if the value in the configuration
     * to which the key maps is not a valid double
     */
    public static Double findDouble(String key) {
        return instance().findDouble(key);
    }

    /**
     * Get the value of an entry as a Double. If the value
     * of the entry does not represent a valid double,
     * an exception is thrown.
     *
     * @param key the key for which to return the value.
     *
     * @param minValue the min acceptable value,
     *  inclusive
     *
     * @param maxValue the max acceptable value,
     *  inclusive
     *
     * @return the double object corresponding to the value
     * of the entry, or null if there is no entry.
     *
     * @throws AppConfigException if the value in the configuration
     * to which the key maps is not a valid double
     */
    public static Double findDouble(String key,
                                    double minValue, double maxValue) {
        return instance().findDouble(key,minValue,maxValue);
    }

    /** returns the double value at key, or defaultValue if the key does not exist **/
    public static double findDouble(String key, double defaultVal) {
        Double val =  instance().findDouble(key);
        if (val != null) {
            return val.doubleValue();
        }
        else {
            return defaultVal;
        }
    }

    /** returns the boolean value at key, or null if the key does not exist **/
    public static Boolean findBoolean(String key) {
        return instance().findBoolean(key);
    }

    /** returns the boolean value at key, or defaultValue if the key does not exist **/
    public static boolean findBoolean(String key, boolean defaultVal) {
        Boolean val = instance().findBoolean(key);
        if (val != null) {
            return val.booleanValue();
        }
        else {
            return defaultVal;
        }
    }

    /** returns the date at key, or defaultVal if the key does not exist **/
    public static Date findDate(String key, DateFormat format, Date defaultVal) {
        // A missing key is not an error and returns defaultVal. A value that fails to parse is
        // rethrown as AppConfigException, keeping the parse error as its cause.
        String val = instance().findString(key);
        if (val != null) {
            try {
                return format.parse(val);
            }
            catch(Exception e) {
                throw new AppConfigException(e.getMessage(), e);
            }
        }
        else {
            return defaultVal;
        }
    }

    /** returns the date at key, or null if the key does not exist **/
    public static Date findDate(String key, DateFormat format) {
        return findDate(key, format, null);
    }

    /** returns the date at key parsed with the given pattern, or defaultVal if the key does not exist **/
    public static Date findDate(String key, String pattern, Date defaultVal) {
        String val = instance().findString(key);
        if (val != null) {
            try {
                // A fresh SimpleDateFormat is built on each call. It uses the default locale and
                // time zone and is lenient, so out-of-range fields roll over instead of failing.
                return new SimpleDateFormat(pattern).parse(val);
            }
            catch(Exception e) {
                throw new AppConfigException(e.getMessage(), e);
            }
        }
        else {
            return defaultVal;
        }
    }

    /** returns the date at key parsed with the given pattern, or null if the key does not exist **/
    public static Date findDate(String key, String pattern) {
        return findDate(key, pattern, null);
    }

    // This inserts a String to the config tree at 'key'.
    // if the key already exists, it appends the string to the existing string
    // any further lookups to 'key' will return the new concatenated string
    public static void insertString(String key,String value){
        instance().insertString(key,value);
    }

    //  inserts a map to the config tree at 'key'.
    // If the key already exists, nothing happens. The map is not inserted
    public static void insertMap(String key, Map value){
        instance().insertMap(key,value);
    }

    //  inserts a vector to the config tree at 'key'.
    // If the key already exists, nothing happens. The vector is not inserted
    public static void insertVector(String key, Vector value){
        instance().insertVector(key,value);
    }

    //  inserts an int value into the config tree at 'key'.
    // If the key already exists, nothing happens. The value is not inserted
    public static void insertInteger(String key, int value){
        instance().insertInteger(key, value);
    }

    //  inserts a long value into the config tree at 'key'.
    // If the key already exists, nothing happens. The value is not inserted
    public static void insertLong(String key, long value){
        instance().insertLong(key, value);
    }

    //  inserts a double value into the config tree at 'key'.
    // If the key already exists, nothing happens. The value is not inserted
    public static void insertDouble(String key, double value){
        instance().insertDouble(key, value);
    }

    //  inserts a boolean value into the config tree at 'key'.
    // If the key already exists, nothing happens. The value is not inserted
    public static void insertBoolean(String key, boolean value){
        instance().insertBoolean(key, value);
    }

    /**
     * Adds a single default configuration file. The keys added from this file
     * must not already exist in the configuration. The new keys are added to
     * the generic osRegion appClass domain realm user keyspace.
     *
     * @param config The configuration to use in plist format
     * @param sourceName The name of the configuration to report to users
     *
     * @throws AppConfigException if any key already exists
     */
    public static void loadDefaultConfig(String config, String sourceName) {
        instance().loadDefaultEntries(config, sourceName);
    }

    /**
     * Adds a single default configuration file. The keys added from this file
     * must not already exist in the configuration. The new keys are added to
     * the generic osRegion appClass domain realm user keyspace.
     *
     * @param config The configuration to use in plist format
     * @param sourceName The name of the configuration to report to users
     *
     * @throws AppConfigException if any key already exists
     */
    public static void loadDefaultConfig(Reader config, String sourceName) {
        instance().loadDefaultEntries(config, sourceName);
    }



    /**
     * Replaces any existing tree without the already-initialized check that initialize() makes.
     */
    static void register(AppConfigTree impl) {
        myTree = impl;
    }

    /**
     * Returns the registered tree if there is one. Otherwise it builds the tree from the lazy
     * parameters, and throws if none of them is set.
     */
    public static synchronized AppConfigTree instance(){

        if (myTree == null) {


            if(!shouldInitializeFromHelper()){

                String error = "AppConfig not initialized yet";
                logger.error(error);

                   throw new AppConfigException(error);
            }

            else {

                // appName, realm and domain are required. appGroup and overrides are optional.
                if(lazyAppName == null || lazyRealm == null || lazyDomain == null){
                    String error = "At least one required parameter is not set.  Reqired: appName, realm, domain";
                    logger.error(error);
                    throw new AppConfigException(error);
                }
                else if(lazyRoot == null && lazyJARConfigFile  == null){
                    String error = "You must set one of the following config parameters: root, JARConfigFile";
                    logger.error(error);
                    throw new AppConfigException(error);
                }


                String rootString;
                // When both are set, the JAR config file takes precedence and root is ignored.
                if(lazyJARConfigFile != null){
                    rootString = "--JARConfigFile=" + lazyJARConfigFile;
                }
                else rootString = "--root=" + lazyRoot;

                // With no overrides, an empty string is still passed as the last argument.
                // Overrides "a=b" become "--override=(a=b)".
                String overrideString = "";
                if(lazyOverrides != null){
                    overrideString = "--override=(" + lazyOverrides +")";
                }

                // Example: appName "x", realm "r", domain "d", root "/cfg" gives {"--root=/cfg",
                // "--realm=r", "--domain=d", ""}.
                AppConfig.initialize(lazyAppName,lazyAppGroup,
                            new String[]{rootString,
                                         "--realm="+lazyRealm,
                                         "--domain="+lazyDomain,
                                         overrideString});
            }
        }
        return myTree;
    }


    /**
     * Checks if AppConfig has already been initialized.
     *
     * @return <code>true</code> if AppConfig has been initialized.
     *         <code>false</code> otherwise
     */
    public static synchronized boolean isInitialized() {
        // Returns true as soon as any lazy parameter is set. The tree may not be built yet, and
        // building it can still throw for a missing required parameter.
        return (myTree != null || shouldInitializeFromHelper());
    }



    /**
     * Initialize the config utility.
     *
     * @param appName the application name to add to the
     *  hierarchy as the "appName" property.
     *
     * @param args the user defined command line arguments,
     *  you can use this to specify things like the
     *  root of JAR or root of filesystem configuration.
     *
     * @throws AppConfigException if AppConfig is already initialized
     */

    public static synchronized void initialize(String appName, String appGroup, String args[]){

        // The tree is built in a local variable and published only after initialize() returns. If
        // building throws, myTree stays null and initialization can be tried again.
        if (myTree == null) {
             AppConfigTree localTree = new AppConfigTree(appName, appGroup, args);
            localTree.initialize();
            myTree = localTree;
        }
        else {
            throw new AppConfigException("AppConfigTree is already initialized");
        }

    }

    /** Destroy the AppConfig instance and clear the lazily set parameters */
    public static synchronized void destroy() {
        // After this, instance() throws until register(), initialize() or the setters are used
        // again.
        myTree = null;
        lazyAppName = null;
        lazyAppGroup = null;
        lazyRoot = null;
        lazyJARConfigFile = null;
        lazyRealm = null;
        lazyDomain = null;
        lazyOverrides = null;
    }

    /**
     * Register the listener for callbacks when the value
     * at the supplied key changes.
     *
     * @param key      the key whose value should be monitored.
     */
    public static void addUpdateListener(String key, IAppConfigUpdateListener listener) {
        instance().addUpdateListener(key, listener);
    }

    /**
     * Remove a listener registered with the supplied key.
     *
     * @param key         the key whose value is being monitored.
     */
    public static void removeUpdateListener(String key, IAppConfigUpdateListener listener) {
        instance().removeUpdateListener(key, listener);
    }
}
