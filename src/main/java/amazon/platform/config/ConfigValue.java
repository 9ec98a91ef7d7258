package amazon.platform.config;

import java.util.List;
import java.util.Map;

/**
 * A representation of a configuration key.
 * <br>
 * We think it is also a useful item in the literature to distinguish
 * between a <i>key</i> that identifies a <i>value</i>, and the
 * <i>values</i> themselves.  A single item in the AppConfig
 * literature is thus normally referred to as a <i>key value</i>,
 * which is the union of these two things.
 * <br>
 * A <code>ConfigValue</code> therefore contains the bits of a key value
 * (the key and the value), with an optional default used when the key
 * is not set.
 *
 * @see BranchNode
 */
public class ConfigValue {

  /**
   * Node from which the configuration value originates
   */
  private BranchNode  node_;
  private final String      key_;
  /**
   * Holds a Map or List as given, or the String form of an atomic default; stays null when no
   * default was supplied.
   */
  private Object defaultValue_;

  /**
   * When null, the global AppConfig.instance() is used on the first lookup.
   */
  private AppConfigTree confTree_;

  /**
   * Constructor.
   *
   * @param key key value
   * @param defaultVal default value to be used if the key is not set
   */
  public ConfigValue(AppConfigTree confTree, String key, Object defaultVal) {
    key_ = key;
    confTree_ = confTree;
    if (defaultVal == null) {   // Default will not be set
      return;
    }

    if ((defaultVal instanceof Map) || (defaultVal instanceof List)) {
      defaultValue_ = defaultVal;
    }

    // If this default value is of the supported atomic type(which includes String type)
    // convert it to String.

    else if ((defaultVal instanceof String) ||
        (defaultVal instanceof Integer) ||
        (defaultVal instanceof Long)    ||
        (defaultVal instanceof Double)  ||
        (defaultVal instanceof Boolean)) {
      // Atomic defaults are kept as text so the typed getters parse them the same way as
      // configured values: Integer 5 is stored as "5", and getIntegerValue() returns 5 again.
      defaultValue_ = defaultVal.toString();
    }

    // No other default type is supported.

    else {
      String error = "Unsupported type for default value: " +
      defaultVal.getClass().getName() +
      "(key = " +
      key +
      ")";

      // Only Map, List, String, Integer, Long, Double and Boolean defaults are accepted, so a bad
      // default fails at construction rather than at lookup.
      throw new AppConfigException(error);
    }
  }

  public ConfigValue(String key, Object defaultVal) {
	this(null, key, defaultVal);
  }

  public ConfigValue(AppConfigTree confTree, String key) {
    this(confTree, key, null);
  }
	
  public ConfigValue(String key) {
    this(key, null);
  }

  public ConfigValue(String key, double value) {
    this(key, new Double(value));
  }

  public ConfigValue(String key, int value) {
    this(key, new Integer(value));
  }

  public ConfigValue(String key, long value) {
    this(key, new Long(value));
  }


  public ConfigValue(String key, boolean value) {
    this(key, Boolean.valueOf(value));
  }

  /**
   * Creates a value bound to an already known node.
   */
  ConfigValue(BranchNode node, String key) {
    // The node is already known, so no default is set and no tree is consulted.
    this.node_ = node;
    this.key_ = key;
  }

  /**
   * Retrieves the key of this value in the hierarchy.
   *
   * @return the hierarchic format key associated with this value
   */
  public String getKey() {
    return key_;
  }

  /**
   * Retrieves the string contents of this value, or <code>null</code> if
   * there wasn't one.
   *
   * @return the string value, or <code>null</code>
   */
  public String getStringValue() {
    return Conversions.getString(getObject());
  }

  /**
   * Retrieves the map contents of this value, or <code>null</code> if
   * there wasn't one.
   *
   * @return the Map value, or <code>null</code>
   */
  public Map getMapValue() {
    return Conversions.getMap(getObject());
  }

  /**
   * Retrieves the list contents of this value, or <code>null</code> if
   * there wasn't one.
   *
   * @return the list value, or <code>null</code>
   */
  public List getListValue() {
    return Conversions.getList(getObject());
  }

  /**
   * Retrieves the double contents of this value, or <code>null</code> if
   * there wasn't one.
   *
   * @return the double value, or <code>null</code>
   */
  public Double getDoubleValue() {
    return Conversions.getDouble(getObject());
  }

  /**
   * Retrieves the integer contents of this value, or <code>null</code> if
   * there wasn't one.
   *
   * @return the integer value, or <code>null</code>
   */
  public Integer getIntegerValue() {
    return Conversions.getInteger(getObject());
  }

  /**
   * Retrieves the boolean contents of this value, or <code>null</code> if
   * there wasn't one.
   *
   * @return the boolean value, or <code>null</code>
   */
  public Boolean getBooleanValue() {
    return Conversions.getBoolean(getObject());
  }

  /**
   * Retrieves the raw contents of this value.
   *
   * @return the Object value associated with this key value, or <code>null</code>.
   */
  public Object getObject() {
    // The lookup is retried on every call until a node is found; after that the same node is
    // reused.
    if(node_ == null) {
      findNode();
    }

    // A configured value always takes precedence; the default is returned only when the node is
    // missing or holds no value.
    if (node_ != null && node_.getValue() != null) {
      return node_.getValue().value();
    }
    else {
      return defaultValue_;
    }
  }

  /**
   * Find a node for the given key
   */
  private void findNode(){
    // The fallback tree is stored, so the global instance is fetched again only while it is null.
    if (confTree_ == null) {
      confTree_ = AppConfig.instance();
    }

    // With no tree available the node stays null, and getObject() returns the default.
    if (confTree_ != null) {
      node_ = confTree_.findNode(key_);
    }
  }

}
