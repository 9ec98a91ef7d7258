package amazon.platform.config;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Encapsulates the value and characteristics of a single app config value.
 * This class holds the mapping key in the app config hashtable, value associated
 * with that key and extra parameters like priority and where was it defined.
 */
class ValueNode
{
    /**
     * Macros used by value() for the one-time expansion of the stored value.
     */
    private Macros macros ;
    /**
     * Not final, because value() replaces the raw value with its macro-expanded form on first
     * access.
     */
    private Object value;

    // the fully qualified key name (from the root)
    private final String fullKey;

    // where the key and value were defined
    private final String fileFrom;

    // priority of this value (whether it's a default or master app config)
    final int priority;

    // Set once the value has been accessed and its macros expanded
    private boolean accessed;

    // number of elements in the defaultValue list
    private int defaultValueListSize;

    /** constructor **/
    ValueNode(Object value, String fullKey, String fileFrom, int priority, Macros macros)
    {
        this.value = value;
        this.fullKey = fullKey;
        this.fileFrom = fileFrom;
        this.priority = priority;
        this.macros = macros;
        // Expansion is lazy: nothing is expanded until value() is first called.
        this.accessed = false;
    }

    /**
     * Append a new value (newValue) to this one.
     * If this is a map value, the new entries are inserted into the existing value.
     * If this is a list entry, the new elements are appended to this value.
     * Otherwise, this method throws an exception.
     */
    public void append(Object newValue, String fullKey, String fileFrom)
    {
        // Appending requires a node that already holds a value; there is nothing to merge into
        // otherwise.
        if (value == null)
        {
            throw (new AppConfigException("append called on an empty value node!"));
        }

        // Checked before the type tests, so a null never reaches the getClass() call in the error
        // message below.
        if (newValue == null)
        {
            // when a user appends nothing - nothing changes
            return ;
        }

        // Map onto Map uses putAll, so keys in the new map overwrite existing ones. List onto List
        // adds at the end. Any other pair, including two Strings, is rejected.
        if (value instanceof Map && newValue instanceof Map)
        {
            ((Map)value).putAll((Map)newValue);
        }
        else
        if (value instanceof List && newValue instanceof List)
        {
            ((List)value).addAll((List)newValue);
        }
        else
        {
            throw (new AppConfigException("Append attempted for distinct types: "+
                newValue.getClass().getName()+", "+value.getClass().getName()));
        }
    }

    /**
     * Prepend a new value to this one - ie places it into 
     * the beginning of this value(which must be a vector or map). 
     * If the new value is a map and this value vector - an exception is thrown.
     * @param newValue the value
     * @param fullKey the name; a trailing + places the elements after earlier defaults
     * @param fileFrom the origin of the value (NOT used)
     */
    public void insertDefaultValue(Object newValue, String fullKey, String fileFrom)
    {
        if (value == null)
        {
            throw (new AppConfigException("insertDefaultValue called on an empty value node!"));
        }
        
        // A trailing '+' selects where list defaults go; it is only acted on for Map and Vector
        // values.
        boolean append = fullKey.endsWith("+");
        
        if (newValue == null)
        {
            // when a user prepends nothing - nothing changes
            return ;
        }

        // For maps the existing entries win and defaults only fill keys that are absent.
        if (value instanceof Map && newValue instanceof Map)
        {
        	if(append)
            {
                throw (new AppConfigException("+= is not supported for default configs of a Map type. key=\""+fullKey+"\""));
            }
        	// here we have to be careful what we insert
        	// we iterate over the default values and 
        	// add them to the map ONLY when they 
        	// are not currently there (if there is 
        	// a value - then it stays)
        	Map mValue = (Map)value;
        	// A key already present is kept even if it is mapped to null, because containsKey is
        	// true for it.
        	Map mNewValue = (Map)newValue;
        	Iterator i = mNewValue.entrySet().iterator();
        	while(i.hasNext())
        	{
        		Map.Entry entry = (Map.Entry)i.next();
        		if(!mValue.containsKey(entry.getKey()))
        		{
        			mValue.put(entry.getKey(), entry.getValue());
        		}
        	}        			
        }
        else
        if (value instanceof Vector && newValue instanceof List)
        {
            // current implementation requires that all
            // elements should be inserted at the 
            // start of the list (so they are 
            // above any overrides).
            // To make sure we do not mess up with the ordering of
            // multiple defaults we first add the existing
            // defaults (by inserting at position 0, AND 
            // then those to this one by inserting at 
            // position defaultValueListSize.
            List nValue = (List) newValue;
            ((Vector)value).addAll(append ? defaultValueListSize : 0, nValue);
            // Counts every default element at the head of the list, in both forms, so a later '+'
            // default lands after all earlier ones. Example: value [o], default [a,b] gives
            // [a,b,o] with count 2; then [c] with '+' is inserted at 2, giving [a,b,c,o] with
            // count 3.
            defaultValueListSize += nValue.size();
        }
        else 
        if(value instanceof String && newValue instanceof String)
        {
        	// ignored - the existing string value stays
        }
        else
        {
            // Any other pairing throws, including a Map default for a Vector value, or a List
            // default for a List value that is not a Vector.
            throw (new AppConfigException("Prepend attempted for distinct types: "+
                    newValue.getClass().getName()+", "+value.getClass().getName()));
        }
    }

    /**
     * The object's full key name
     */
    String getFullKey()
    {
        return fullKey;
    }

    /**
     * Returns the value of this node. The macro expansion happens here
     */
    Object value()
    {
        // Expansion runs once per node; later calls return the cached expanded value.
        if (!accessed)
        {
            value = macros.expandAllMacros(value);
            accessed = true;
        }
        return value;
    }

    /**
     * Serializes this value into the format used in the app config file.
     */
    void printTo(StringBuffer out)
    {
        // Printing goes through value(), so it triggers macro expansion and writes the expanded
        // values.
        Object oValue = value();
        
        // Only the top level is checked here, and only Vector counts as a list. An unsupported
        // type nested inside a Vector or Map throws from printObject instead.
        if (!(oValue instanceof String || oValue instanceof Map || oValue instanceof Vector))
        {
            out.append("# Unsupported type in configuration for key=\""+fullKey+"\" : "+
                oValue.getClass().getName());
        }
        else
        {
            out.append("# From file: ").append(fileFrom).append("\n");
            out.append(fullKey).append(" = ");
            printObject(oValue, out);
            out.append(";\n\n");
        }
    }

    /**
     * Serializes this object into the format used in the APP config file.
     * This method might recursively call itself (if "value" is a Vector or Map, 
     * the elements inside them are expanded)
     */
    private static void printObject(Object value, StringBuffer out)
    {
        if (value instanceof String)
        {
            // Each string, like each map key below, is passed through ensureConfigFormatOnWord
            // before it is written.
            out.append(PropertyListParser.ensureConfigFormatOnWord((String) value));
        }
        else
        if (value instanceof Vector)
        {
            printVector((Vector) value, out);
        }
        else
        if (value instanceof Map)
        {
            printMap((Map) value, out);
        }
        else
        {
            throw new AppConfigException("Unsupported type in config tree: " +
                value.getClass().getName());
        }
    }

    // Serializes a vector (uses printObject()). Used from printObject(Object,StringBuffer)
    private static void printVector(Vector value, StringBuffer out)
    {
        int count = value.size();
        out.append("( ");
        for (int i = 0; i < count; ++i)
        {
            printObject(value.elementAt(i), out);
            // The separator goes only between elements, so an empty vector prints as "(  )".
            if (i != count - 1)
            {
                out.append(", ");
            }
        }
        out.append(" )");
    }

   // Serializes a map (uses printObject()). Used from printObject(Object,StringBuffer)
    private static void printMap(Map value, StringBuffer out)
    {
        Set entrySet = value.entrySet();

        out.append("{ ");
        for (Iterator iter = entrySet.iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) iter.next();
            // Keys are printed via toString(). Every entry, including the last, is terminated by
            // "; ".
            out.append(PropertyListParser.ensureConfigFormatOnWord(entry.getKey().toString())).append(" = ");
            printObject(entry.getValue(), out);
            out.append("; ");
        }
        out.append(" } ");
    }
}
