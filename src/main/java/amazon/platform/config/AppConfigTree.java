package amazon.platform.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The configuration of one application: every entry of its files, arguments and defaults, kept in a
 * tree of {@link BranchNode}s under full keys of the form {@code <domain>.<realm>.<key>}, where
 * {@code *} stands for any domain or realm.
 *
 * <p>A lookup of a key tries, from the most specific, {@code <domain>.<realm>.<key>},
 * {@code <domain>.*.<key>}, {@code *.<realm>.<key>} and {@code *.*.<key>}.
 *
 * <p>Sources are read in this order, a later one replacing an earlier entry under the same full key
 * and a {@code key += value} entry appending to it: the published keys (appName, appgroup, domain,
 * realm, user, machine); below {@code --root}, every {@code brazil-config/global/*.cfg}, then
 * {@code brazil-config/appgroup/<appgroup>.cfg}, {@code brazil-config/app/<appName>.cfg}; the
 * classpath file {@code --JARConfigFile}; the overrides {@code brazil-config/site/<site>.cfg},
 * {@code brazil-config/machine/<machine>.cfg}, {@code brazil-config/user/<user>.cfg}; each file of
 * {@code --override}; last, the arguments, from the variable BRAZIL_CONFIG and then the command
 * line, under {@code *.*}. Absent optional files are skipped.
 */
public class AppConfigTree {

    private static final Logger logger = LogManager.getLogger(AppConfigTree.class);

    static final int DEFAULT_PRIORITY = 0;
    static final int MASTER_PRIORITY = 1;
    private static final String ANY = "*";
    private static final String CONFIG_DIR = "brazil-config";

    private final String appName_;
    private final String appGroup_;
    private final String[] args_;
    private final BranchNode root_ = new BranchNode(null);
    private final Macros macros_ = new Macros();
    private final Map arguments_ = new LinkedHashMap();
    private String domain_;
    private String realmName_;
    private Realm realm_;

    public AppConfigTree(String appName, String appGroup, String[] args) {
        appName_ = appName;
        appGroup_ = appGroup;
        args_ = args == null ? new String[0] : args.clone();
    }

    /**
     * Reads the arguments, then every configuration source, into the tree.
     */
    public synchronized void initialize() {
        String env = System.getenv("BRAZIL_CONFIG");
        if (env != null) {
            parseArguments(env.trim().split("\\s+"));
        }
        parseArguments(args_);

        domain_ = argument("domain", ANY);
        realmName_ = argument("realm", ANY);
        String user = argument("user", System.getProperty("user.name"));
        String machine = argument("machine", localHostName());

        publish("appName", appName_);
        publish("appgroup", appGroup_);
        publish("domain", domain_);
        publish("realm", realmName_);
        publish("user", user);
        publish("machine", machine);

        String root = argument("root", null);
        if (root != null) {
            File dir = new File(root, CONFIG_DIR);
            File[] globals = new File(dir, "global").listFiles((d, name) -> name.endsWith(".cfg"));
            if (globals != null) {
                Arrays.sort(globals);
                for (int i = 0; i < globals.length; i++) {
                    loadFile(globals[i], false);
                }
            }
            if (appGroup_ != null) {
                loadFile(new File(dir, "appgroup/" + appGroup_ + ".cfg"), false);
            }
            if (appName_ != null) {
                loadFile(new File(dir, "app/" + appName_ + ".cfg"), false);
            }
        }
        String jarFile = argument("JARConfigFile", null);
        if (jarFile != null) {
            String resource = jarFile.startsWith("/") ? jarFile : "/" + jarFile;
            InputStream in = AppConfigTree.class.getResourceAsStream(resource);
            if (in == null) {
                throw new AppConfigException("JAR config file not found on the classpath: " + jarFile);
            }
            try (InputStream stream = in) {
                loadEntries(PropertyListParser.parseStream(stream, jarFile), jarFile);
            } catch (IOException e) {
                throw new AppConfigException(e.getMessage(), e);
            }
        }
        if (root != null) {
            File dir = new File(root, CONFIG_DIR);
            String site = argument("site", null);
            if (site != null) {
                loadFile(new File(dir, "site/" + site + ".cfg"), false);
            }
            loadFile(new File(dir, "machine/" + machine + ".cfg"), false);
            loadFile(new File(dir, "user/" + user + ".cfg"), false);
        }
        Object overrides = arguments_.get("override");
        if (overrides instanceof List) {
            for (Iterator i = ((List) overrides).iterator(); i.hasNext();) {
                loadFile(new File((String) i.next()), true);
            }
        } else if (overrides instanceof String && ((String) overrides).length() > 0) {
            loadFile(new File((String) overrides), true);
        }
        for (Iterator i = arguments_.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            setEntry(ANY + "." + ANY + "." + entry.getKey(), entry.getValue(), "command line", false);
        }
    }

    /**
     * "--name=value" stores the value parsed as a configuration value (a plain string when it does
     * not parse); a bare "--name" stores "true"; empty and other arguments are skipped.
     */
    private void parseArguments(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg == null || !arg.startsWith("--")) {
                continue;
            }
            String body = arg.substring(2);
            int eq = body.indexOf('=');
            if (eq < 0) {
                arguments_.put(body, "true");
                continue;
            }
            String text = body.substring(eq + 1);
            Object value;
            try {
                value = PropertyListParser.parseObject(text);
            } catch (IOException | RuntimeException e) {
                value = text;
            }
            arguments_.put(body.substring(0, eq), value);
        }
    }

    private String argument(String name, String defaultValue) {
        Object value = arguments_.get(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    private void publish(String key, String value) {
        if (value != null) {
            macros_.addMacro("$" + key, value);
            setEntry(ANY + "." + ANY + "." + key, value, "AppConfig", false);
        }
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    private void loadFile(File file, boolean required) {
        if (!file.isFile()) {
            if (required) {
                throw new AppConfigException("Config file not found: " + file);
            }
            return;
        }
        try {
            loadEntries(PropertyListParser.parsePath(file.getPath()), file.getPath());
        } catch (IOException e) {
            throw new AppConfigException(e.getMessage(), e);
        }
    }

    private void loadEntries(List pairs, String source) {
        for (Iterator i = pairs.iterator(); i.hasNext();) {
            Pair pair = (Pair) i.next();
            separateKey(pair.key);
            setEntry(pair.key, pair.value, source, false);
        }
    }

    /**
     * Stores a value at a full key; a key ending in '+' appends to the value there.
     */
    private void setEntry(String fullKey, Object value, String source, boolean isDefault) {
        boolean append = fullKey.endsWith("+");
        String key = append ? fullKey.substring(0, fullKey.length() - 1) : fullKey;
        BranchNode node = root_.findNode(key, true);
        if (node.getValue() != null && isDefault) {
            node.insertDefaultValue(value, fullKey, source);
        } else if (node.getValue() != null && append) {
            node.append(value, key, source);
        } else {
            node.setValue(new ValueNode(value, key, source, isDefault ? DEFAULT_PRIORITY : MASTER_PRIORITY, macros_));
        }
    }

    /**
     * Splits a full key into domain, realm and key; a trailing '+' is dropped.
     */
    public static String[] separateKey(String fullKey) {
        String key = fullKey.endsWith("+") ? fullKey.substring(0, fullKey.length() - 1) : fullKey;
        int first = key.indexOf('.');
        int second = first < 0 ? -1 : key.indexOf('.', first + 1);
        if (second < 0 || second == key.length() - 1) {
            throw new AppConfigException("Key must have the form <domain>.<realm>.<key>: " + fullKey);
        }
        return new String[] {key.substring(0, first), key.substring(first + 1, second), key.substring(second + 1)};
    }

    /**
     * The domain and realm prefixes a lookup tries, the most specific first.
     */
    private List scopes() {
        LinkedHashSet scopes = new LinkedHashSet();
        scopes.add(domain_ + "." + realmName_);
        scopes.add(domain_ + "." + ANY);
        scopes.add(ANY + "." + realmName_);
        scopes.add(ANY + "." + ANY);
        return new ArrayList(scopes);
    }

    /**
     * The node that holds the value for a key, or null.
     */
    public BranchNode findNode(String key) {
        for (Iterator i = scopes().iterator(); i.hasNext();) {
            BranchNode node = root_.findNode(i.next() + "." + key, false);
            if (node != null && node.getValue() != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Every value that applies to this domain and realm, by key, the more specific winning.
     */
    private Map effectiveValues() {
        Map result = new LinkedHashMap();
        List scopes = scopes();
        for (int s = scopes.size() - 1; s >= 0; s--) {
            BranchNode node = root_.findNode((String) scopes.get(s), false);
            if (node != null) {
                List values = new ArrayList();
                node.findAllValueNodes(values);
                for (Iterator i = values.iterator(); i.hasNext();) {
                    ValueNode value = (ValueNode) i.next();
                    result.put(separateKey(value.getFullKey())[2], value);
                }
            }
        }
        return result;
    }

    public String getApplicationName() { return appName_; }
    public String getApplicationGroup() { return appGroup_; }
    public String getMachine() { return findString("machine"); }
    public String getDomain() { return findString("domain"); }
    public String getUser() { return findString("user"); }
    public String[] getArguments() { return args_.clone(); }

    public synchronized Realm getRealm() {
        if (realm_ == null) {
            realm_ = createRealm(findString("realm"));
        }
        return realm_;
    }

    /**
     * A realm of this name; when the configuration lists the valid realms, the name must be one.
     */
    public Realm createRealm(String name) {
        Vector valid = findVector(Realm.VALID_REALMS_KEY);
        if (valid != null && !valid.contains(name)) {
            throw new AppConfigException("Invalid realm: " + name + " is not in " + Realm.VALID_REALMS_KEY);
        }
        return Realm.createRealm(name);
    }

    public boolean isProduction() {
        return "prod".equalsIgnoreCase(getDomain());
    }

    public String dumpConfig() {
        return dumpConfig(null);
    }

    /**
     * The entries that apply to this domain and realm, each under the file it came from, in the
     * configuration file format; with a prefix (which may hold '*' components), only those below
     * it.
     */
    public synchronized String dumpConfig(String prefix) {
        StringBuffer out = new StringBuffer();
        for (Iterator i = scopes().iterator(); i.hasNext();) {
            BranchNode node = root_.findNode((String) i.next(), false);
            if (node == null) {
                continue;
            }
            if (prefix == null) {
                node.printTo(out);
            } else {
                for (Iterator n = node.findNodes(prefix).iterator(); n.hasNext();) {
                    ((BranchNode) n.next()).printTo(out);
                }
            }
        }
        return out.toString();
    }

    public synchronized Object findObject(String key) {
        BranchNode node = findNode(key);
        return node == null ? null : node.getValue().value();
    }

    public String findString(String key) {
        return Conversions.getString(findObject(key));
    }

    public Map findMap(String key) {
        return Conversions.getMap(findObject(key));
    }

    public Vector findVector(String key) {
        Object value = findObject(key);
        return value instanceof Vector ? (Vector) value : null;
    }

    /**
     * Every value at or below the key, by key.
     */
    public synchronized Map findObjects(String key) {
        Map result = new LinkedHashMap();
        for (Iterator i = effectiveValues().entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String k = (String) entry.getKey();
            if (k.equals(key) || k.startsWith(key + ".")) {
                result.put(k, ((ValueNode) entry.getValue()).value());
            }
        }
        return result;
    }

    /**
     * Every value whose key starts with the text of the prefix, by key.
     */
    public synchronized Map findObjectsByPrefix(String keyPrefix) {
        Map result = new LinkedHashMap();
        for (Iterator i = effectiveValues().entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (((String) entry.getKey()).startsWith(keyPrefix)) {
                result.put(entry.getKey(), ((ValueNode) entry.getValue()).value());
            }
        }
        return result;
    }

    private Number convert(String key, Object value, String type) {
        try {
            if (type.equals("int")) {
                return Conversions.getInteger(value);
            } else if (type.equals("long")) {
                return Conversions.getLong(value);
            }
            return Conversions.getDouble(value);
        } catch (NumberFormatException e) {
            throw new AppConfigException("Value of " + key + " is not a valid " + type + ": " + value, e);
        }
    }

    private static <T extends Comparable<T>> T checkRange(String key, T value, T min, T max) {
        if (value != null && (value.compareTo(min) < 0 || value.compareTo(max) > 0)) {
            throw new AppConfigException("Value of " + key + " is " + value + ", outside [" + min + ", " + max + "]");
        }
        return value;
    }

    public Integer findInteger(String key) {
        return (Integer) convert(key, findObject(key), "int");
    }

    public Integer findInteger(String key, int minValue, int maxValue) {
        return checkRange(key, findInteger(key), minValue, maxValue);
    }

    public Long findLong(String key) {
        return (Long) convert(key, findObject(key), "long");
    }

    public Long findLong(String key, long minValue, long maxValue) {
        return checkRange(key, findLong(key), minValue, maxValue);
    }

    public Double findDouble(String key) {
        return (Double) convert(key, findObject(key), "double");
    }

    public Double findDouble(String key, double minValue, double maxValue) {
        return checkRange(key, findDouble(key), minValue, maxValue);
    }

    public Boolean findBoolean(String key) {
        return Conversions.getBoolean(findObject(key));
    }

    /**
     * Appends to the string at the key, in a new value node where it stands, or stores it under
     * {@code *.*.<key>}.
     */
    public synchronized void insertString(String key, String value) {
        BranchNode node = findNode(key);
        if (node == null) {
            setEntry(ANY + "." + ANY + "." + key, value, "insertString", false);
            return;
        }
        ValueNode old = node.getValue();
        Object current = old.value();
        if (!(current instanceof String)) {
            throw new AppConfigException("insertString on a value that is not a string: " + key);
        }
        node.setValue(new ValueNode(current + value, old.getFullKey(), "insertString", MASTER_PRIORITY, macros_));
    }

    /**
     * Stores the value under {@code *.*.<key>} unless the key already has one.
     */
    private synchronized void insertIfAbsent(String key, Object value, String source) {
        if (findNode(key) == null) {
            setEntry(ANY + "." + ANY + "." + key, value, source, false);
        }
    }

    public void insertMap(String key, Map value) { insertIfAbsent(key, value, "insertMap"); }
    public void insertVector(String key, Vector value) { insertIfAbsent(key, value, "insertVector"); }
    public void insertInteger(String key, int value) { insertIfAbsent(key, String.valueOf(value), "insertInteger"); }
    public void insertLong(String key, long value) { insertIfAbsent(key, String.valueOf(value), "insertLong"); }
    public void insertDouble(String key, double value) { insertIfAbsent(key, String.valueOf(value), "insertDouble"); }
    public void insertBoolean(String key, boolean value) { insertIfAbsent(key, String.valueOf(value), "insertBoolean"); }

    public void loadDefaultEntries(String config, String sourceName) {
        loadDefaultEntries(new StringReader(config), sourceName);
    }

    /**
     * Adds the entries of a configuration under {@code *.*.<key>} as defaults: a key without a value
     * gets it, and one with a value keeps it, lists taking the default elements in front and maps
     * the default entries they lack.
     */
    public synchronized void loadDefaultEntries(Reader config, String sourceName) {
        List pairs;
        try {
            pairs = PropertyListParser.parseStream(config, sourceName);
        } catch (IOException e) {
            throw new AppConfigException(e.getMessage(), e);
        }
        for (Iterator i = pairs.iterator(); i.hasNext();) {
            Pair pair = (Pair) i.next();
            setEntry(ANY + "." + ANY + "." + pair.key, pair.value, sourceName, true);
        }
    }

    /**
     * The listener hears every change of the key's value, in any domain and realm scope.
     */
    public synchronized void addUpdateListener(String key, IAppConfigUpdateListener listener) {
        for (Iterator i = scopes().iterator(); i.hasNext();) {
            root_.findNode(i.next() + "." + key, true).addUpdateListener(listener);
        }
    }

    public synchronized void removeUpdateListener(String key, IAppConfigUpdateListener listener) {
        for (Iterator i = scopes().iterator(); i.hasNext();) {
            BranchNode node = root_.findNode(i.next() + "." + key, false);
            if (node != null) {
                node.removeUpdateListener(listener);
            }
        }
    }
}
