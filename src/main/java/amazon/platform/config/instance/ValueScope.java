package amazon.platform.config.instance;

/**
 * The lowercase names are the valueScope strings used in configuration.
 */
public class ValueScope extends amazon.platform.tools.Enum {
  /**
   * Object is created for each call to fields which reference it.
   */
  public static final ValueScope LOCAL = createInstance("local");
  
  /**
   * Object is created once per bean and reused in that bean all 
   * references in the same bean. It may be created again in the 
   * the other beans.
   */
  public static final ValueScope INSTANTIATION = createInstance("instantiation");
  
  /**
   * Object is created once per config file and reused for all 
   * references in the same file. It may be created again in the 
   * the other config files.
   */
  public static final ValueScope FACTORY = createInstance("factory");
  
  /**
   * Object is created once per  virtual machine.
   */
  public static final ValueScope SINGLETON = createInstance("singleton");
  
  /**
   * Creates the value with the given name.
   * @param aName value name
   * @return value created
   */
  private static ValueScope createInstance(String aName) {
    return (ValueScope) createEnumValue(ValueScope.class, aName);
  }
  
  /**
   * Finds a value with the given name.
   * @param aName Name of the value to find.
   * @return Found value.
   */
  public static ValueScope getInstance(String aName) {
    // The lookup uses the same names passed to createInstance, such as instantiation.
    return (ValueScope) getEnumValue(ValueScope.class, aName);
  }
}
