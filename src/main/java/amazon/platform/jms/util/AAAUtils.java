package amazon.platform.jms.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AAAUtils
{
  private static final Logger log = LogManager.getLogger(AAAUtils.class);

  private static final String NULL_INDICATOR = "N:null";
  private static final Pattern COMMA_SEPARATED_LIST_SPLIT_PATTERN = Pattern.compile(",[ \t]*");
  private static final Pattern QUOTE_PATTERN = Pattern.compile("\"", Pattern.LITERAL);
  private static final Pattern DOUBLE_QUOTE_PATTERN = Pattern.compile("\"\"", Pattern.LITERAL);

  // Utilities for converting property values to Strings for signing
  private static final Map<Class<?>, String> propertyClassToTypeIndicatorMap = new HashMap<Class<?>, String>();
  private static final Map<String, Class<?>> typeIndicatorToPropertyClassMap = new HashMap<String, Class<?>>();

  // Utilities for determining if a property is signable (application-defined and set on outgoing messages)
  private static final Set<String> jmsManagedProperties = new HashSet<String>();
  private static final Set<String> unsignablePropertyPrefixes = new HashSet<String>();

  private enum SignableMessageField
  {
    JMSCorrelationID
    {
      @Override
      public String getValue(Message message) throws JMSException
      {
        return message.getJMSCorrelationID();
      }
    },
    JMSPriority
    {
      @Override
      public String getValue(Message message) throws JMSException
      {
        return Integer.toString(message.getJMSPriority());
      }
    },
    JMSType
    {
      @Override
      public String getValue(Message message) throws JMSException
      {
        return message.getJMSType();
      }
    },
    JMSReplyTo
    {
      @Override
      public String getValue(Message message) throws JMSException
      {
        Destination dest = message.getJMSReplyTo();
        if (dest == null)
        {
          // A missing reply-to still yields a value, so JMSReplyTo always appears among the signed
          // headers.
          return "null";
        }
        else if (dest instanceof TemporaryQueue)
        {
          return "temp-queue://" + ((TemporaryQueue) dest).getQueueName();
        }
        else if (dest instanceof TemporaryTopic)
        {
          return "temp-topic://" + ((TemporaryTopic) dest).getTopicName();
        }
        else if (dest instanceof Queue)
        {
          return "queue://" + ((Queue) dest).getQueueName();
        }
        else if (dest instanceof Topic)
        {
          return "topic://" + ((Topic) dest).getTopicName();
        }
        else
        {
          throw new JMSException("Unrecognized destination type for JMSReplyTo: " + dest.getClass());
        }
      }
    };

    public abstract String getValue(Message message) throws JMSException;
  }

  private static final Map<String, SignableMessageField> messageFieldsToSign = new HashMap<String, SignableMessageField>();

  private static final String AAA_JMS_INTERFACE_IMPL_CLASS_NAME = "amazon.platform.jms.util.AmznJmsAAAImpl";
  private static AmznJmsAAAInterface aaaJMSInterface;
  private static String aaaLoadFailedErrorMessage;
  private static boolean checkedForAAAInterface = false;

  static
  {
    addPropertyTypeIndicator(Boolean.class, "Z");
    addPropertyTypeIndicator(Byte.class, "B");
    addPropertyTypeIndicator(Short.class, "S");
    addPropertyTypeIndicator(Integer.class, "I");
    addPropertyTypeIndicator(Long.class, "L");
    addPropertyTypeIndicator(Float.class, "F");
    addPropertyTypeIndicator(Double.class, "D");
    // Character and String get distinct indicators
    addPropertyTypeIndicator(Character.class, "C");
    // String uses [C so that it differs from Character's C. Each indicator must be unique, or the
    // reverse map would lose one of the classes.
    addPropertyTypeIndicator(String.class, "[C");

    jmsManagedProperties.addAll(Arrays.asList(new String[] { "JMSTimeStamp", "JMSExpiration",
        "JMSXDeliveryCount", "JMSDeliveryMode", "JMSMessageID", "JMSDestination" }));

    // ActiveMQ-specific properties are never signed
    unsignablePropertyPrefixes.add("ActiveMQ.");

    // Each field is keyed by its enum name, which is also its header name.
    for (SignableMessageField field : SignableMessageField.values())
    {
      messageFieldsToSign.put(field.name(), field);
    }
  }

  private static void addPropertyTypeIndicator(Class<?> clazz, String indicator)
  {
    // Both maps are filled together, so every indicator written on encode can be resolved on
    // decode.
    propertyClassToTypeIndicatorMap.put(clazz, indicator);
    typeIndicatorToPropertyClassMap.put(indicator, clazz);
  }

  /**
   * Returns the AAA JmsInterface implementation, loading it on first use, or null if it could not be loaded.
   * 
   */
  public static synchronized AmznJmsAAAInterface getAAAInterface()
  {
    // Loading is tried once. Success and every handled failure set checkedForAAAInterface, so
    // later calls return the cached result, which may be null. Any other throwable leaves the flag
    // unset, and the next call tries again.
    if (!checkedForAAAInterface)
    {
      loadAAAJMSInterface();
    }
    return aaaJMSInterface;
  }

  private static void loadAAAJMSInterface()
  {
    Class<?> clazz;
    try
    {
      clazz = Class.forName(AAA_JMS_INTERFACE_IMPL_CLASS_NAME);
    }
    catch (ClassNotFoundException e)
    {
      handleAAAInstantiationError("Could not find AAA implementation. "
          + "If you need AAA make sure you have a dependency on AmznJmsAAAExtensions.");
      return;
    }
    try
    {
      // A class that does not implement AmznJmsAAAInterface fails at this cast and is reported
      // through the ClassCastException handler.
      aaaJMSInterface = (AmznJmsAAAInterface) clazz.newInstance();
      aaaLoadFailedErrorMessage = null;
      checkedForAAAInterface = true;
    }
    catch (ExceptionInInitializerError e)
    {
      handleAAAInstantiationError(e);
    }
    catch (InstantiationException e)
    {
      handleAAAInstantiationError(e);
    }
    catch (IllegalAccessException e)
    {
      handleAAAInstantiationError(e);
    }
    catch (ClassCastException e)
    {
      handleAAAInstantiationError(AAA_JMS_INTERFACE_IMPL_CLASS_NAME + " does not implement "
          + AmznJmsAAAInterface.class.getName() + ".");
    }
  }

  private static void handleAAAInstantiationError(String message)
  {
    aaaLoadFailedErrorMessage = "AAA extensions could not be loaded: " + message;
    aaaJMSInterface = null;
    checkedForAAAInterface = true;
    log.warn(aaaLoadFailedErrorMessage);
  }

  /**
   * Handles an error encountered instantiating the AAA JmsInterface implementation.
   * 
   */
  private static void handleAAAInstantiationError(Throwable e)
  {
    aaaLoadFailedErrorMessage = "AAA extensions could not be loaded: " + e.getMessage();
    aaaJMSInterface = null;
    checkedForAAAInterface = true;
    log.warn(aaaLoadFailedErrorMessage, e);
  }

  /**
   * Returns an error message if AAA the AAA modules could not be correctly loaded, or null if nothing is wrong.
   */
  public static String getAAALoadFailedErrorMessage()
  {
    getAAAInterface(); // Make sure we've check if the extensions are present
    return aaaLoadFailedErrorMessage;
  }

  /**
   * Converts a property value into a String to be included in the message signature. The encoding includes the
   * type of the value. The string starts with the type prefix as defined in propertyClassToTypeIndicatorMap,
   * followed by a colon (:), and then the string representation of the property value.
   * 
   * @param property
   *          The message property.
   * @return The String representation of the parameter.
   * @throws JMSException
   *           If the class of property is not Boolean, Byte, Short, Integer, Long, Float, Double, Character, or String.
   */
  public static String getPropertyStringToSign(Object property) throws JMSException
  {
    // Null is encoded as N:null. N is not a type indicator, so this cannot clash with a typed
    // value.
    if (property == null)
    {
      return NULL_INDICATOR;
    }

    String classIndicator = propertyClassToTypeIndicatorMap.get(property.getClass());
    if (classIndicator == null)
    {
      throw new JMSException(property.getClass().getName()
          + " is not a supported type for properties. Only simple types are supported.");
    }
    // An Integer 42, for example, becomes I:42. The lookup uses the exact class, so only the
    // listed wrapper classes and String match.
    return classIndicator + ":" + property.toString();
  }

  /**
   * Converts a property value for signing into the actual value. The input must be a list built by
   * getHeaderListForSigning.
   * 
   * @param values
   *          A list of Strings corresponding to the values of the given property held encoded as strings.
   * @return The unencoded property value.
   * @throws IllegalArgumentException
   *           If the input list is not a valid encoding.
   */
  public static Object getObjectFromPropertyHeaderValueList(String property, List<String> values)
  {
    // A signing list always holds exactly one value, so any other size is rejected.
    if (values.size() != 1)
    {
      throw new IllegalArgumentException("Values passed to getObjectFromPropertyHeaderValueList must have been created"
          + " using getHeaderListForSigning");
    }
    String value = values.get(0);
    // getHeaderListForSigning stores message fields without a type prefix, so they are returned as
    // they are.
    if (messageFieldsToSign.containsKey(property))
    {
      return value;
    }
    else if (value.equals(NULL_INDICATOR))
    {
      return null;
    }
    else
    {
      // Only the first colon separates the indicator, so the value itself may contain colons, as
      // in [C:a:b.
      int firstColon = value.indexOf(":");
      if (firstColon == -1)
      {
        throw new IllegalArgumentException();
      }
      String type = value.substring(0, firstColon);
      Class<?> clazz = typeIndicatorToPropertyClassMap.get(type);
      if (clazz == null)
      {
        throw new IllegalArgumentException();
      }
      return TypeConversionSupport.convert(value.substring(firstColon + 1), clazz);
    }
  }

  /**
   * Should be called to determine if a property should be included in the message signature. The property must not
   * be managed by JMS and must not start with one of the unsignable prefixes.
   * 
   * @param name
   *          The name of the property.
   * @return True if the property should be signed, otherwise false.
   */
  public static boolean isSignableProperty(String name)
  {
    // JMS-managed names, and names starting with an unsignable prefix such as ActiveMQ., are never
    // signed.
    if (jmsManagedProperties.contains(name))
    {
      return false;
    }

    for (String prefix : unsignablePropertyPrefixes)
    {
      if (name.startsWith(prefix))
      {
        return false;
      }
    }

    return true;
  }

  public static String[] splitCSVList(String list)
  {
    // Splits on a comma plus any spaces or tabs that follow it. As with Pattern.split, trailing
    // empty items are dropped.
    return COMMA_SEPARATED_LIST_SPLIT_PATTERN.split(list);
  }

  public static String convertToCSVList(Collection<String> values)
  {
    // Items are joined with bare commas, which splitCSVList reads back.
    StringBuilder stringBuilder = new StringBuilder();
    boolean first = true;
    for (String name : values)
    {
      if (!first)
      {
        stringBuilder.append(",");
      }
      else
      {
        first = false;
      }
      stringBuilder.append(name);
    }
    return stringBuilder.toString();
  }

  public static SortedMap<String, List<String>> getAAAHeadersForEncode(Message message) throws JMSException
  {
    // A TreeMap keeps header names sorted, so the same message always yields the same header
    // order.
    SortedMap<String, List<String>> aaaHeaders = new TreeMap<String, List<String>>();

    Enumeration<String> propertyNames = message.getPropertyNames();
    while (propertyNames.hasMoreElements())
    {
      String propertyName = propertyNames.nextElement();
      if (isSignableProperty(propertyName))
      {
        aaaHeaders.put(propertyName, getHeaderListForSigning(message, propertyName));
      }
    }
    // Message fields are added after properties, so they replace any property with the same name.
    // Fields whose value is null are left out; JMSPriority and JMSReplyTo are never null here.
    for (SignableMessageField field : SignableMessageField.values())
    {
      String value = field.getValue(message);
      if (value != null)
      {
        aaaHeaders.put(field.name(), Collections.singletonList(value));
      }
    }

    return aaaHeaders;
  }

  public static Map<String, List<String>> getAAAHeadersForDecode(Message message, Set<String> aaaModifiedHeaders)
      throws JMSException
  {
    Map<String, List<String>> aaaHeaders = new HashMap<String, List<String>>();

    // application properties
    Enumeration<String> propertyNames = message.getPropertyNames();
    while (propertyNames.hasMoreElements())
    {
      String propertyName = propertyNames.nextElement();
      // Headers listed as modified must be String properties. Their value is split back into a
      // list using the quoted list format.
      if (aaaModifiedHeaders.contains(propertyName))
      {
        Object propertyValue = getPropertyValue(message, propertyName);
        if (propertyValue instanceof String)
        {
          aaaHeaders.put(propertyName, getHeaderListForAAAModifiedProperty((String) propertyValue));
        }
        else
        {
          throw new JMSException("Property marked as modified by AAA was not a string.");
        }
      }
      else
      {
        if (!(jmsManagedProperties.contains(propertyName)))
        {
          aaaHeaders.put(propertyName, getHeaderListForSigning(message, propertyName));
        }
      }
    }

    // 'JMS' fields
    for (SignableMessageField field : SignableMessageField.values())
    {
      String value = field.getValue(message);
      if (value != null)
      {
        if (aaaModifiedHeaders.contains(field.name()))
        {
          aaaHeaders.put(field.name(), getHeaderListForAAAModifiedProperty(value));
        }
        else
        {
          aaaHeaders.put(field.name(), Collections.singletonList(value));
        }
      }
    }

    return aaaHeaders;
  }

  public static Set<String> getAAAModifiedHeaders(Message message) throws JMSException
  {
    // The header holds a comma-separated list of names. When it is absent, an empty immutable set
    // is returned.
    String aaaModifiedHeadersStr = message.getStringProperty("AMZN-AAA-MODIFIED-PROPERTIES");
    if (aaaModifiedHeadersStr != null)
    {
      return new HashSet<String>(Arrays.asList(splitCSVList(aaaModifiedHeadersStr)));
    }
    else
    {
      return Collections.emptySet();
    }
  }

  private static Object getPropertyValue(Message message, String propertyName) throws JMSException
  {
    // A property whose name matches a message field is read from that field, not from the message
    // properties.
    SignableMessageField field = messageFieldsToSign.get(propertyName);
    if (field != null)
    {
      return field.getValue(message);
    }
    else
    {
      return message.getObjectProperty(propertyName);
    }
  }

  private static List<String> getHeaderListForSigning(Message message, String propertyName) throws JMSException
  {
    SignableMessageField field = messageFieldsToSign.get(propertyName);
    if (field != null)
    {
      return Collections.singletonList(field.getValue(message));
    }
    else
    {
      return Collections.singletonList(AAAUtils.getPropertyStringToSign(message.getObjectProperty(propertyName)));
    }
  }

  /**
   * Converts an outgoing (post AAA processing) list of header values to a property value.
   * 
   */
  public static String getPropertyValueForAAAModifiedHeaderValues(List<String> values)
  {
    // A single value is left bare unless it starts with a quote, because the reader would then
    // take it for the quoted list form. For example, [x] gives x, and [a"b, c] gives "a""b","c",
    // which getHeaderListForAAAModifiedProperty turns back into the same list.
    if (values.size() == 1 && !values.get(0).startsWith("\""))
    {
      // Common case - a single value that needs no quoting
      return values.get(0);
    }
    else
    {
      // We can't tell if the value should be interpreted as a multi-valued property as there is no special encoding
      // done to the header value. Just always use the encoding that requires that the property is multi-valued
      StringBuilder builder = new StringBuilder();
      boolean isFirst = true;
      for (String value : values)
      {
        if (!isFirst)
        {
          builder.append(',');
        }
        else
        {
          isFirst = false;
        }
        builder.append('"');
        builder.append(QUOTE_PATTERN.matcher(value).replaceAll("\"\"")); // String.replaceAll() uses regex
        builder.append('"');
      }
      return builder.toString();
    }
  }

  /**
   * Converts an incoming (coming from the producer) header value to a list of header values. May be a single value
   * or a multivalued field.
   * 
   */
  public static List<String> getHeaderListForAAAModifiedProperty(String value) throws JMSException
  {
    // Only values that start with a quote use the quoted list form. Any other value is a single
    // item, even if it contains commas.
    if (!value.startsWith("\""))
    {
      return Collections.singletonList(value);
    }
    else
    {
      List<String> values = new ArrayList<String>();
      int fieldStart = 1; // index 0 is the opening double quote checked above
      do
      {
        // Find the end of this field. This may not be so easy as this is a multi-valued field.
        int searchStart = fieldStart;
        int fieldEnd;
        // A quote followed by another quote is an escaped quote. Only a single quote, or one at
        // the very end of the value, closes the field.
        checkNextEndQuote: while (true)
        {
          fieldEnd = value.indexOf('\"', searchStart);
          if (fieldEnd == -1)
          {
            // A field with no closing quote is rejected, including a value that is only one quote.
            throw new JMSException("Invalid AAA property: " + value);
          }
          else if (fieldEnd == (value.length() - 1) || value.charAt(fieldEnd + 1) != '"')
          {
            break checkNextEndQuote; // Found valid end quote
          }
          else
          {
            // We have an escaped quote, but we need a non-escaped to end the field
            // Skip the next quote since we've determined it's escaped
            searchStart = fieldEnd + 2;
          }
        }
        String fieldValue = value.substring(fieldStart, fieldEnd);
        values.add(DOUBLE_QUOTE_PATTERN.matcher(fieldValue).replaceAll("\""));

        // Move fieldStart past the comma to the start of the next field
        if (fieldEnd + 1 < value.length())
        {
          // There is more than one field
          if (value.charAt(fieldEnd + 1) != ',')
          {
            throw new JMSException("Invalid AAA property: " + value);
          }
          else
          {
            // After a comma, the next character must be the next field's opening quote.
            if (fieldEnd + 2 < value.length() && value.charAt(fieldEnd + 2) != '"')
            {
              throw new JMSException("Invalid AAA property: " + value);
            }
          }
        }
        // Skips the closing quote, the comma and the next opening quote. For "a""b","c" the first
        // field ends at index 5 and the next starts at 8, giving the list [a"b, c].
        fieldStart = fieldEnd + 3;
      }
      while (fieldStart < value.length());

      return values;
    }
  }
}
