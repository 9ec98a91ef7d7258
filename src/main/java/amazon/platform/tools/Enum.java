package amazon.platform.tools;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Enum
 *
 * A class to help simulate enum types
 *
 */
@SuppressWarnings("deprecation")
public class Enum implements Serializable
{
//  A Map of Maps for looking up Enums
    private static Hashtable s_enumClasses = new Hashtable();

/**
 *  Generates a whole set of enum values
 *
 * @param clazz - the class type of the enum (ie the class that extends Enum)
 * @param names - an array of enum option string values
 */
    protected static void createEnum(Class clazz, String [] names)
    {
        for (int i = 0; i < names.length; i++) {
            createEnumValue(clazz, names[i]);
        }
    }

/**
 * Returns an existing enum value, or null if there is none
 *
 * @param clazz - the Class of the enum type
 * @param name - name of the enum value to fetch
 */
    protected static Enum getEnumValue(Class clazz, String name) {
        Map enums = (Map)s_enumClasses.get(clazz);

        if (enums != null) {
            return (Enum)enums.get(name);

        } else {
            return null;
        }
    }

/**
 * Generates an enum value
 *
 * @param clazz - the class type of the enum (ie the class that extends Enum)
 * @param name - enum option string value
 */
    protected static Enum createEnumValue(Class clazz, String name) {
        // A name already registered returns the existing instance, so each class and name pair
        // maps to one object.
        Map enums = registerClass(clazz);

        Enum eNum = (Enum)enums.get(name);
        if (eNum == null) {
            try {
                // Needs an accessible no-argument constructor in the subclass; any failure is
                // rethrown unchecked.
                eNum = (Enum)clazz.newInstance();
                eNum.m_name = name;

                enums.put(name, eNum);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return eNum;
    }


    /**
     * Swaps a deserialized copy for the registered instance. It yields null if that name was never
     * created in this JVM.
     */
    private Object readResolve() throws ObjectStreamException {
        return getEnumValue(this.getClass(), m_name);
    }

    private static Map registerClass(Class clazz) {
        Map result = (Map)s_enumClasses.get(clazz);

        if (result == null) {
            result = new HashMap();
            s_enumClasses.put(clazz, result);
        }

        return result;
    }

//  ---------------------------------------

    protected String m_name = null;

    protected Enum() {

    }

    public String toString() {
        return m_name;
    }
    
    public boolean equals( Object obj ) {
        if( !( obj instanceof Enum ) ) {
            return false;
        }
        else {
            Enum e = (Enum)obj;
            return ( getClass().equals( e.getClass() ) && m_name.equals( e.m_name ) );
        }
    }

    public int hashCode()
    {
        return m_name.hashCode() ^ getClass().hashCode();
    }

}
