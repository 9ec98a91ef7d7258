package amazon.platform.config.instance;

import amazon.platform.config.AppConfigException;
import amazon.platform.config.Conversions;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets properties to an object
 */
public final class PropertiesSetter {
  /**
   * Sets properties to an object ignoring any errors (only writes them to log).
   * @param object object whose properties being set
   * @param values properties, keyed by property names
   */
  public static void setPropertiesNoFail(Object object, Map values) {
    // With fail false, property errors are only logged; anything that still escapes, such as the
    // argument checks, comes out as an Error.
    try {
      setPropertiesImpl(object, values, false,
        new InstantiationContextImpl());
    } catch(Exception e) {
      throw new Error("Should never happen", e);
    }
  }

  /**
   * Sets properties to an object ignoring any errors (only writes them to log).
   * @param object object whose properties being set
   * @param values properties, keyed by property names
   */
  static void setPropertiesNoFail(Object object, Map values,
    IInstantiationContext ctx) {
    try {
      setPropertiesImpl(object, values, false, ctx);
    } catch(Exception e) {
      throw new Error("Should never happen", e);
    }
  }

  /**
   * Sets properties to an object.
   * @param object object whose properties being set
   * @param values properties, keyed by property names
   * @throws AppConfigException
   */
  public static void setProperties(Object object, Map values)
    throws AppConfigException
  {
    setPropertiesImpl(object, values, true,
      new InstantiationContextImpl());
  }

  /**
   * Sets properties to an object.
   * @param object object whose properties being set
   * @param values properties, keyed by property names
   * @throws AppConfigException
   */
  static void setProperties(Object object, Map values,
    IInstantiationContext ctx) throws AppConfigException
  {
    setPropertiesImpl(object, values, true, ctx);
  }

  /**
   * Sets properties to an object.
   * @param object object whose properties being set
   * @param values properties, keyed by property names
   * @throws AppConfigException
   */
  private static void setPropertiesImpl(Object object, Map values, boolean fail,
    IInstantiationContext ctx)
    throws AppConfigException
  {
    PropertiesSetter setter = new PropertiesSetter(object.getClass());
    setter.setProperties(object, values, fail, ctx);
  }
 
  /**
   * Reports error on Failure creating objects or setting their properties
   * @param fail If true then configuration loading will be aborted
   * @param e Exception
   * @param error error Human-readable description
   */
  private static void reportError(boolean fail, Throwable e, String error) {
    if (fail)
      throw new AppConfigException(error, e);
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    log.warn(error + ": " + sw.toString());
  }

  private static Object convertValue(String name, Object value,
      Class param) throws Exception {
    Object mapValue = value;
    // A null for a primitive parameter is rejected before any conversion.
    if(param.isPrimitive() && value == null) {
      throw new Exception("cannot set primitive property "
        + name + "to null");
    }
    if(value != null) {
      // A factory value is resolved first, so the conversions below apply to the value it creates.
      if(value instanceof IInstanceFactory) {
        value = ((IInstanceFactory) value).createInstance();
      }
      if(param.isArray()) {
        Class valueClass = value.getClass();
        // A List is turned into an array of the parameter's component type, converting each
        // element recursively under a name like ports[0]. An array property given anything other
        // than a List is passed through unchanged.
        if(List.class.isAssignableFrom(valueClass)) {
          Class arrayElementType = param.getComponentType();
          List valueList = (List) value;
          Object array = Array.newInstance(arrayElementType, valueList.size()); 
          int i = 0;
          for(Iterator iter = valueList.iterator();
            iter.hasNext(); i++) {
            Object element = convertValue(name + "[" + i + "]",
              iter.next(), arrayElementType);
            Array.set(array, i, element);
          }
          value = array;
        }
      } else {
        // For non-array parameters the string "null" means null, and it is checked before the type
        // conversions.
        if(value.equals("null")) {
          return null;
        } else if(param == boolean.class || param == Boolean.class) {
          value = Conversions.getBoolean(value);
        } else if(param == int.class || param == Integer.class) {
          value = Conversions.getInteger(value);
        } else if(param == long.class || param == Long.class) {
          value = Conversions.getLong(value);
        } else if(param == double.class || param == Double.class) {
          value = Conversions.getDouble(value);
        } else if(param.isEnum()) {
          value = Conversions.getEnum(value, param);
        }
      }
      // A conversion that yields null counts as a failure.
      if(value == null) {
        throw new Exception("Cannot convert " + mapValue + " to " + param.getName());
      }
    }
    return value;
  }

  /**
   * Creates properties setter.
   * @param cls class whose instances properties being set
   */
  public PropertiesSetter(Class cls) {
    if (cls == null)
      throw new IllegalArgumentException("null cls");
    cls_ = cls;
    BeanInfo info;
    try {
      info = Introspector.getBeanInfo(cls);
    } catch (IntrospectionException e) {
      // The introspection cause is not attached to this exception.
      throw new AppConfigException("Cannot create PropertiesSetter for " + cls);
    }
    PropertyDescriptor[] properties = info.getPropertyDescriptors();
    for (int i = 0; i < properties.length; i++) {
      PropertyDescriptor property = properties[i];
      // Only properties that have a write method can be set. Their names follow bean
      // introspection, so setMaxSize gives the name maxSize.
      Method setter = property.getWriteMethod();
      if (setter != null) {
        // This makes setters callable even when the class itself is not public.
        setter.setAccessible(true);
        setters_.put(property.getName(), setter);
      }
    }
  }

  /**
   * Sets properties to an object.
   * @param object object whose properties being set
   * @param values properties, keyed by property names
   */
  public void set(Object object, Map values) {
    setProperties(object, values, true, new InstantiationContextImpl());
  }

  /**
   * Sets properties to an object ignoring any errors (only writes them to log).
   * @param object object whose properties being set
   * @param values properties, keyed by property names
   */
  public void setNoFail(Object object, Map values) {
    setProperties(object, values, false, new InstantiationContextImpl());
  }

  void setProperties(Object object, Map values, boolean fail,
    IInstantiationContext ctx) throws AppConfigException
  {
    if (object == null)
      throw new IllegalArgumentException("object is null");
    if (values == null)
      throw new IllegalArgumentException("values is null");
    // Subclass instances are accepted, since their setters are inherited from cls_.
    if (!cls_.isAssignableFrom(object.getClass()))
      throw new IllegalArgumentException("Invalid object type="
        + object.getClass().getName() + ", expected=" + cls_.getName());
    if (log.isDebugEnabled())
      log.debug("setting properties for " + cls_.getName());
    for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
      Object value = null;
      String name = "unknown";
      // Each property is handled in its own try, so with fail false one bad property does not stop
      // the rest.
      try {
        Map.Entry entry = (Map.Entry) i.next();
        name = (String) entry.getKey();
        value = entry.getValue();
        Method setter = (Method) setters_.get(name);
        if (setter == null)
          throw new AppConfigException(cls_.getName()
            + " has no property " + name);
        Class[] parameters = setter.getParameterTypes();
        // Introspected write methods take exactly one argument.
        Class param = parameters[0];
        if(value instanceof InstanceFactoryBase) {
          InstanceFactoryBase valueFactory = (InstanceFactoryBase) value;
          // A property typed as IInstanceFactory receives a wrapper around the factory instead of
          // a value created now.
          if(IInstanceFactory.class.isAssignableFrom(param)) {
            value = new InstanceFactoryImpl(valueFactory);
          } else {
            value = convertValue(name, valueFactory.createInstance(ctx), param);
          }
        } else {
          value = convertValue(name, value, param);
        }
        setter.invoke(object, value);
        if (log.isDebugEnabled())
          logPropertySet(value, name);
      } catch (Throwable e) {
        Throwable e1 = e;
        // The setter's own exception is reported rather than the reflection wrapper.
        if (e1 instanceof InvocationTargetException)
          e1 = ((InvocationTargetException) e1).getTargetException();
        String error = "Failed to set property " + name;
        // Building the message calls toString on the object and the value, which may throw; the
        // property name is still reported.
        try {
          error += " on object " + object + " to value " + value;
        }
        catch (Throwable ex) {
          log.error("Failure creating error message", ex);
        }
        reportError(fail, e1, error);
      }
    }
    if (log.isDebugEnabled())
      log.debug("done setting properties for "
        + object.getClass().getName());
  }

  private void logPropertySet(Object value, String name) {
    String valueString;
    if (value != null && value.getClass().isArray()) {
      // reflective access so that arrays of primitives are handled too
      int length = Array.getLength(value);
      StringBuffer sValue = new StringBuffer();
      sValue.append("(");
      for (int j = 0; j < length; j++) {
        Object element = Array.get(value, j);
        if (j != 0)
          sValue.append(", ");
        sValue.append(element);
      }
      sValue.append(")");
      valueString = sValue.toString();
    } else {
      valueString = String.valueOf(value);
    }
    log.debug("set " + name + " property to " + valueString);
  }

  private static Logger log = LogManager.getLogger(PropertiesSetter.class);

  private final Map setters_ = new HashMap();

  private final Class cls_;
}
