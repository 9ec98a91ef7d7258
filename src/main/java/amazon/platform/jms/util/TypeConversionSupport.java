/*
 * Converts a property value to the requested wrapper type by trying, in order, pass-through,
 * conversion to String, String parsing, and integer or float widening. Any pair that no branch
 * handles falls through to the one IllegalArgumentException at the end.
 */
package amazon.platform.jms.util;

/**
 * The JMS 1.1 conversions between message property types, plus String to Character for
 * single-character strings. A conversion JMS does not allow throws IllegalArgumentException; a
 * String that does not parse as the number asked for throws NumberFormatException.
 */
public final class TypeConversionSupport {

    private TypeConversionSupport() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        // Null converts to every type, and a value already of the type is returned unchanged, so
        // String to String and Short to Short never reach the branches below.
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (type == String.class) {
            if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
                return (T) value.toString();
            }
        } else if (value instanceof String) {
            String s = (String) value;
            // Boolean.valueOf never throws: anything but a case-insensitive "true", such as "yes",
            // gives false.
            if (type == Boolean.class) return (T) Boolean.valueOf(s);
            if (type == Byte.class) return (T) Byte.valueOf(s);
            if (type == Short.class) return (T) Short.valueOf(s);
            if (type == Integer.class) return (T) Integer.valueOf(s);
            if (type == Long.class) return (T) Long.valueOf(s);
            if (type == Float.class) return (T) Float.valueOf(s);
            if (type == Double.class) return (T) Double.valueOf(s);
            if (type == Character.class && s.length() == 1) return (T) Character.valueOf(s.charAt(0));
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer) {
            long n = ((Number) value).longValue();
            // Only widening reaches these casts, so none loses data: Integer is kept out of Short,
            // Byte 5 to Long gives 5L, and Integer to Short falls through to the throw.
            if (type == Short.class && !(value instanceof Integer)) return (T) Short.valueOf((short) n);
            if (type == Integer.class) return (T) Integer.valueOf((int) n);
            if (type == Long.class) return (T) Long.valueOf(n);
        } else if (value instanceof Float && type == Double.class) {
            return (T) Double.valueOf(((Float) value).doubleValue());
        }
        // The value is non-null here, and the NumberFormatException thrown by the parsers above is
        // itself an IllegalArgumentException.
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getSimpleName() + " property to "
                + type.getSimpleName());
    }
}
