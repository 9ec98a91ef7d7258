/*
 * Configures one bean: another factory creates the raw object, and this one supplies its
 * properties and an optional init method. init turns each spec entry, except the four reserved
 * keys, into a child factory named ".name" under this instance. It then resolves valueInitMethod,
 * builds a PropertiesSetter for the object class and drops the spec. Creation is split in two:
 * instantiateInstance only makes the object and names it if it is IConfigurable, and initInstance
 * later sets properties, runs checkConfiguration and calls the init method, so a caller can keep
 * the new object before its properties are resolved.
 */
package amazon.platform.config.instance;

import amazon.platform.config.AppConfig;
import amazon.platform.config.AppConfigException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class ObjectInstanceFactory extends InstanceFactoryBase {
  private static final Logger log = LogManager.getLogger(ObjectInstanceFactory.class);
  
  /**
   * Used as a set: these keys steer how the object is built and are never turned into bean
   * properties.
   */
  private static final Map reservedProperties_ = new HashMap();

  static {
    reservedProperties_.put("valueClass", Boolean.TRUE);
    reservedProperties_.put("valueFactory", Boolean.TRUE);
    reservedProperties_.put("valueScope", Boolean.TRUE);
    reservedProperties_.put("valueInitMethod", Boolean.TRUE);
  }
  
  /**
   * Creates factory.
   * @param instanceName instance name
   * @param factory factory which creates the value of the object being configured
   * @param properties keys in the map being individual properties of this bean.  
   */
  public ObjectInstanceFactory(InstanceName instanceName,
    InstanceFactoryBase factory, Map properties) {
    super(instanceName);
    assert factory != null;
    assert properties != null;
    factory_ = factory;
    propertiesSpec_ = properties;
  }

  public void init(FactoryInstantiationContext ctx) {
    for (Iterator iter = propertiesSpec_.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      String name = (String) entry.getKey();
      if(!reservedProperties_.containsKey(name)) {
        InstanceFactoryBase value = InstanceFactoryFactory.createInstanceFactory(
            new InstanceName("." + name, instanceName_),
            entry.getValue(),  ctx);
        properties_.put(name, value);
      }
    }

    String initName = (String) propertiesSpec_.get("valueInitMethod");
    Class instanceClass = factory_.getInstanceClass();
    if (initName != null) {
      try {
        // IConfigurable classes may not name an init method; they are checked through
        // checkConfiguration in initInstance.
        if(IConfigurable.class.isAssignableFrom(instanceClass)) {
          throw new AppConfigException("valueInitMethod is illegal for "
            + instanceClass.getName()
            + " as it implements IConfigurable interface");
        }
        // Only a public no-argument method is found; a missing one raises NoSuchMethodException,
        // which is wrapped below.
        initMethod_ = instanceClass.getMethod(initName);
      } catch (AppConfigException e) {
        throw e;
      } catch (Exception e) {
        throw new AppConfigException("Invalid valueInitMethod: " + initName
          + " for class " + instanceClass.getName(), e);
      }
    }
    
    propertiesSpec_ = null;

    setter_ = new PropertiesSetter(instanceClass);
  }

  public Object instantiateInstance(IInstantiationContext ctx) {
    if (log.isDebugEnabled())
      log.debug("createInstance of " + getInstanceName() + " of type "
        + factory_.getInstanceClass().getName() + "...");
    try {
      Object result = factory_.createInstance(ctx);
      if (result instanceof IConfigurable) {
        IConfigurable configurableResult = (IConfigurable) result;
        // When AppConfig.useLongInstanceNames is true the full instance name is given, otherwise
        // the short toString form; the flag is read on every call.
        boolean useLongInstanceNames = AppConfig.findBoolean("AppConfig.useLongInstanceNames", false);
        if (useLongInstanceNames) {
          configurableResult.setInstanceName(instanceName_.getFullName());
        }
        else {
          configurableResult.setInstanceName(instanceName_.toString());
        }
      }
      return result;
    } catch (Exception e) {
      throw new RuntimeException(getInstanceName()
        + " cannot be instantiated using default constructor", e);
    }
  }

  public void initInstance(Object instance, IInstantiationContext ctx) {
    try {
      // Order matters: properties are set first (fail=true, so the first bad property aborts),
      // then checkConfiguration sees them, then the init method runs on the configured object.
      setter_.setProperties(instance, properties_, true, ctx);
      if(instance instanceof IConfigurable) {
        IConfigurable configurableResult = (IConfigurable) instance;
        configurableResult.checkConfiguration();
      }
      if (initMethod_ != null) {
        log.debug("invoking " + initMethod_.getName() + " on "
          + instanceName_.toString());
        initMethod_.invoke(instance);
      }
    } catch (Exception e) {
      // Any failure, including an AppConfigException from the setter, is wrapped again with the
      // instance name in front.
      throw new RuntimeException(getInstanceName() + ": " + e.getMessage(), e);
    }
    if (log.isDebugEnabled())
      log.debug("done createInstance of " + getInstanceName()
        + " of type " + factory_.getInstanceClass().getName());
  }

  public Class getInstanceClass() {
    return factory_.getInstanceClass();
  }

  private final InstanceFactoryBase factory_;

  /**
   * Factories of the property values, keyed by property names.
   */
  private final Map properties_ = new LinkedHashMap();
  private Map propertiesSpec_;

  private PropertiesSetter setter_;

  /**
   * Initialization method to call.
   */
  private Method initMethod_;

  protected void toString(ToStringCollector c) {
    c.append(instanceName_.getLinkName() + "{");
    c.nl();
    c.incIndent();
    c.append("valueClass = ");
    factory_.toString(c);
    c.append(";");
    c.nl();
    // Properties print in spec order because properties_ is a LinkedHashMap.
    for (Iterator iter = properties_.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      InstanceFactoryBase value = (InstanceFactoryBase) entry.getValue();
      c.append(key + " = ");
      value.toString(c);
      c.append(";");
      c.nl();
    }
    c.decIndent();
    c.append("}");
  }
}
