package amazon.platform.config;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Static methods for converting between string and numeric values.
 */
public class Conversions {

  /**
   * Static method to return a {@link String} version of a parsed value in a
   * nicely encapsulated way
   * 
   * 
   * @param o
   *          the thing to pretend is a string
   * @return a {@link String} containing the contents of the original String if
   *         /o/ is a String, or <code>null</code> otherwise
   */
  static String getString(Object o) {
    if (o instanceof String) {
      return (String) o;
    } else
      return null;
  }

  /**
   * Static method to return a {@link Map} version of a parsed value in a nicely
   * encapsulated way
   * 
   * 
   * @param o
   *          the thing to pretend is a map
   * @return the original {@link Map} if /o/ is a Map, or <code>null</code>
   *         otherwise
   */
  static Map getMap(Object o) {
    if (o instanceof Map) {
      return (Map) o;
    } else
      return null;
  }

  /**
   * Static method to return a {@link List} version of a parsed value in a
   * nicely encapsulated way
   * 
   * 
   * @param o
   *          the thing to pretend is a list
   * @return the original {@link List} if /o/ is a List, or <code>null</code>
   *         otherwise
   */
  static List getList(Object o) {
    if (o instanceof List) {
      return (List) o;
    } else
      return null;
  }

  /**
   * Helper method for converting strings -> int
   */
  public static Integer getInteger(Object o) {
    // Strings are parsed, so "42" gives 42 and a non-numeric string throws NumberFormatException.
    // Other Number types are narrowed with intValue(), so Double 3.9 gives 3.
    if (o != null && o instanceof String) {
      return Integer.valueOf((String) o);
    } else if (o instanceof Integer) {
      return (Integer) o;
    } else if (o instanceof Number) {
      return Integer.valueOf(((Number) o).intValue());
    } else
      return null;
  }

  /**
   * Helper method for converting strings -> long
   */
  public static Long getLong(Object o) {
    // Follows the same rules as getInteger, converting other Number types through longValue().
    if (o != null && o instanceof String) {
      return Long.valueOf((String) o);
    } else if (o instanceof Long) {
      return (Long) o;
    } else if (o instanceof Number) {
      return Long.valueOf(((Number) o).longValue());
    } else
      return null;
  }

  /**
   * Helper method for converting strings -> double
   */
  public static Double getDouble(Object o) {
    // Strings go through Double.valueOf, so "1e3" gives 1000.0.
    if (o != null && o instanceof String) {
      return Double.valueOf((String) o);
    } else if (o instanceof Double) {
      return (Double) o;
    } else if (o instanceof Number) {
      return Double.valueOf(((Number) o).doubleValue());
    }

    else
      return null;
  }

  /**
   * Helper method for converting strings -> Boolean.
   * 
   * In the case of a <code>String</code> that starts with 'T', '1', or 'Y', it
   * will result in <code>true</code>, in the case of 'F', '0' or 'N' it is
   * <code>false</code>
   */
  public static Boolean getBoolean(Object o) {
    if (o != null && o instanceof String) {
      // Only the first character decides, ignoring case: "yes", "True" and "10" give true, "no"
      // and "0" give false, and "maybe" or "" throws.
      char first = ((String) o).isEmpty() ? ' ' : ((String) o).toUpperCase().charAt(0);

      if (first == 'T' || first == 'Y' || first == '1')
        return Boolean.TRUE;
      else if (first == 'F' || first == 'N' || first == '0')
        return Boolean.FALSE;
      else {
        throw new AppConfigException("Unable to convert string value to bool: " + (String) o);
      }
    } else if (o instanceof Boolean) {
      // Any value that is neither a String nor a Boolean, including Integer 1, yields null rather
      // than a conversion.
      return (Boolean) o;
    } else
      return null;
  }

  /**
   * Helper method for converting our string format to the enum of your choice
   * 
   * @param o
   *          the object to convert, typically a String
   * @param enumClass
   *          the class to load with these values
   * 
   * @return the Enum as asked for. Null if null was passed in.
   */
  public static Enum getEnum(Object o, Class enumClass) {
    // A null value returns before enumClass is checked, so a bad class is reported only for
    // non-null input.
    if (o == null) {
      return null;
    }

    if ((enumClass != null) && enumClass.isEnum()) {
      Enum result = null;

      if (o.getClass().equals(enumClass)) {
        // AppConfig returned an entity of the type the caller wants
        result = (Enum) o;
      } else if (o instanceof String) {
        // Do the work to go from string to enum.
        String s = (String) o;
        try {
          // Calls the enum's static valueOf, so the name must match a constant exactly, including
          // case; an unknown name becomes an AppConfigException.
          Method m = enumClass.getMethod("valueOf", new Class[] { String.class });
          result = (Enum) m.invoke(null, new Object[] { s });
        } catch (Exception e) {
          throw new AppConfigException(
              "Unable to convert string to enum: " + s);
        }
      }
      // A value that is neither the requested enum type nor a String gives null.
      return result;
    } else {
      throw new AppConfigException("enumClass null or not an enum.");
    }
  }
}
