package amazon.platform.clienttoolkit.util;

import amazon.platform.jms.SerializedDatagram;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes a Map as an Ion 1.0 document, binary or text, and reads either form back. Maps are
 * structs, Collections lists, Strings strings, Integer/Long/Short ints, Double floats, Booleans
 * bools, Dates timestamps (UTC, milliseconds), byte[] and ByteBuffer blobs, null null. Ion strings
 * are always UTF-8, so the encoding argument changes nothing. Ints read back as Integer when they
 * fit, else Long or BigInteger; blobs read back as byte[]. Containers below the decoding depth are
 * returned as SerializedDatagram holding a binary Ion document of that value.
 */
public class IonDatagramConverter {

    private static final byte[] BVM = {(byte) 0xE0, 0x01, 0x00, (byte) 0xEA};
    /** System symbols 1-9 of Ion 1.0; local symbols start after them. */
    private static final String[] SYSTEM_SYMBOLS = {null, "$ion", "$ion_1_0", "$ion_symbol_table", "name",
        "version", "imports", "symbols", "max_id", "$ion_shared_symbol_table"};
    private static final int ION_SYMBOL_TABLE = 3;
    private static final int SYMBOLS = 7;

    private final boolean text;

    public IonDatagramConverter(boolean text) {
        this.text = text;
    }

    public byte[] serialize(Map message, String encoding) {
        if (text) {
            StringBuilder out = new StringBuilder("$ion_1_0 ");
            writeText(message, out);
            return out.toString().getBytes(StandardCharsets.UTF_8);
        }
        return writeBinary(message);
    }

    public static Map deserialize(byte[] buf, int offset, int length, int depth, String encoding) {
        Object value;
        if (length >= 4 && buf[offset] == BVM[0] && buf[offset + 1] == BVM[1] && buf[offset + 2] == BVM[2]
                && buf[offset + 3] == BVM[3]) {
            value = new BinaryReader(buf, offset + 4, offset + length).readDocument(depth);
        } else {
            value = new TextReader(new String(buf, offset, length, StandardCharsets.UTF_8)).readDocument(depth);
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Ion document does not hold a struct");
        }
        return (Map) value;
    }

    // ---------------------------------------------------------------- binary writing

    private static byte[] writeBinary(Object value) {
        List<String> symbols = new ArrayList<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeValue(value, body, symbols);
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (String symbol : symbols) {
            writeTyped(8, symbol.getBytes(StandardCharsets.UTF_8), names);
        }
        ByteArrayOutputStream symbolList = new ByteArrayOutputStream();
        varUInt(SYMBOLS, symbolList);
        writeTyped(11, names.toByteArray(), symbolList);
        ByteArrayOutputStream struct = new ByteArrayOutputStream();
        writeTyped(13, symbolList.toByteArray(), struct);
        ByteArrayOutputStream annotations = new ByteArrayOutputStream();
        varUInt(ION_SYMBOL_TABLE, annotations);
        ByteArrayOutputStream wrapper = new ByteArrayOutputStream();
        varUInt(annotations.size(), wrapper);
        wrapper.writeBytes(annotations.toByteArray());
        wrapper.writeBytes(struct.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(BVM);
        writeTyped(14, wrapper.toByteArray(), out);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static void writeTyped(int type, byte[] content, ByteArrayOutputStream out) {
        if (content.length < 14) {
            out.write((type << 4) | content.length);
        } else {
            out.write((type << 4) | 14);
            varUInt(content.length, out);
        }
        out.writeBytes(content);
    }

    private static void varUInt(long value, ByteArrayOutputStream out) {
        int groups = 1;
        while (groups < 10 && (value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int bits = (int) ((value >>> (7 * i)) & 0x7F);
            out.write(i == 0 ? bits | 0x80 : bits);
        }
    }

    private static void varInt(long value, ByteArrayOutputStream out) {
        long magnitude = Math.abs(value);
        if (magnitude < 0x40) {
            out.write((int) (0x80 | (value < 0 ? 0x40 : 0) | magnitude));
            return;
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        varUInt(magnitude, rest);
        byte[] bytes = rest.toByteArray();
        if ((bytes[0] & 0x40) != 0) {
            out.write(value < 0 ? 0x40 : 0);
        } else if (value < 0) {
            bytes[0] |= 0x40;
        }
        out.writeBytes(bytes);
    }

    private static void writeValue(Object value, ByteArrayOutputStream out, List<String> symbols) {
        if (value == null) {
            out.write(0x0F);
        } else if (value instanceof Boolean) {
            out.write(0x10 | (((Boolean) value) ? 1 : 0));
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof BigInteger) {
            BigInteger number = value instanceof BigInteger ? (BigInteger) value : BigInteger.valueOf(((Number) value).longValue());
            byte[] magnitude = number.abs().toByteArray();
            int skip = magnitude[0] == 0 ? 1 : 0;
            byte[] content = new byte[magnitude.length - skip];
            System.arraycopy(magnitude, skip, content, 0, content.length);
            writeTyped(number.signum() < 0 ? 3 : 2, content, out);
        } else if (value instanceof Double) {
            writeTyped(4, ByteBuffer.allocate(8).putDouble((Double) value).array(), out);
        } else if (value instanceof Date) {
            writeTyped(6, timestamp((Date) value), out);
        } else if (value instanceof String) {
            writeTyped(8, ((String) value).getBytes(StandardCharsets.UTF_8), out);
        } else if (value instanceof byte[]) {
            writeTyped(10, (byte[]) value, out);
        } else if (value instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            writeTyped(10, bytes, out);
        } else if (value instanceof Iterable) {
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            for (Object item : (Iterable) value) {
                writeValue(item, items, symbols);
            }
            writeTyped(11, items.toByteArray(), out);
        } else if (value instanceof Map) {
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            for (Object o : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String name = String.valueOf(entry.getKey());
                int sid = symbols.indexOf(name);
                if (sid < 0) {
                    symbols.add(name);
                    sid = symbols.size() - 1;
                }
                varUInt(SYSTEM_SYMBOLS.length + sid, fields);
                writeValue(entry.getValue(), fields, symbols);
            }
            writeTyped(13, fields.toByteArray(), out);
        } else {
            throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as Ion");
        }
    }

    private static Calendar utc(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
    }

    private static byte[] timestamp(Date date) {
        Calendar c = utc(date);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varInt(0, out);
        varUInt(c.get(Calendar.YEAR), out);
        varUInt(c.get(Calendar.MONTH) + 1, out);
        varUInt(c.get(Calendar.DAY_OF_MONTH), out);
        varUInt(c.get(Calendar.HOUR_OF_DAY), out);
        varUInt(c.get(Calendar.MINUTE), out);
        varUInt(c.get(Calendar.SECOND), out);
        varInt(-3, out);
        int millis = c.get(Calendar.MILLISECOND);
        if (millis != 0) {
            out.writeBytes(BigInteger.valueOf(millis).toByteArray());
        }
        return out.toByteArray();
    }

    /** Inside a container below the decoding depth everything is decoded, to be written again whole. */
    private static int childDepth(int depth) {
        return depth < 1 ? Integer.MAX_VALUE : depth - 1;
    }

    /** A container below the decoding depth: its value again as a binary Ion document. */
    private static SerializedDatagram serialized(final Object value) {
        return new SerializedDatagram() {
            public byte[] getBytes() {
                return writeBinary(value);
            }

            public String toString() {
                return "SerializedDatagram(size=" + getBytes().length + ")";
            }
        };
    }

    // ---------------------------------------------------------------- binary reading

    private static final class BinaryReader {
        private final byte[] buf;
        private int pos;
        private final int end;
        private final List<String> symbols = new ArrayList<>(java.util.Arrays.asList(SYSTEM_SYMBOLS));

        BinaryReader(byte[] buf, int pos, int end) {
            this.buf = buf;
            this.pos = pos;
            this.end = end;
        }

        Object readDocument(int depth) {
            while (pos < end) {
                int descriptor = buf[pos] & 0xFF;
                if (descriptor >> 4 == 14) {
                    int length = length(descriptor);
                    int valueEnd = pos + length;
                    int annotationsLength = (int) readVarUInt();
                    int annotationsEnd = pos + annotationsLength;
                    boolean symbolTable = readVarUInt() == ION_SYMBOL_TABLE;
                    pos = annotationsEnd;
                    Object annotated = readValue(Integer.MAX_VALUE);
                    pos = valueEnd;
                    if (symbolTable && annotated instanceof Map) {
                        Object list = ((Map) annotated).get("symbols");
                        symbols.subList(SYSTEM_SYMBOLS.length, symbols.size()).clear();
                        if (list instanceof List) {
                            for (Object symbol : (List) list) {
                                symbols.add((String) symbol);
                            }
                        }
                        continue;
                    }
                    return annotated;
                }
                return readValue(depth);
            }
            throw new IllegalArgumentException("Ion document holds no value");
        }

        private int length(int descriptor) {
            pos++;
            int low = descriptor & 0x0F;
            int length = low == 14 ? (int) readVarUInt() : low == 15 ? 0 : low;
            if (length < 0 || pos + length > end) {
                throw new IllegalArgumentException("Ion value runs past the end of the buffer");
            }
            return length;
        }

        private long readVarUInt() {
            long value = 0;
            for (int i = 0; i < 10; i++) {
                if (pos >= end) {
                    throw new IllegalArgumentException("Truncated Ion VarUInt");
                }
                int b = buf[pos++] & 0xFF;
                value = (value << 7) | (b & 0x7F);
                if ((b & 0x80) != 0) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Ion VarUInt too long");
        }

        private long readVarInt() {
            if (pos >= end) {
                throw new IllegalArgumentException("Truncated Ion VarInt");
            }
            int first = buf[pos++] & 0xFF;
            boolean negative = (first & 0x40) != 0;
            long value = first & 0x3F;
            while ((first & 0x80) == 0) {
                if (pos >= end) {
                    throw new IllegalArgumentException("Truncated Ion VarInt");
                }
                first = buf[pos++] & 0xFF;
                value = (value << 7) | (first & 0x7F);
            }
            return negative ? -value : value;
        }

        private Object readValue(int depth) {
            if (pos >= end) {
                throw new IllegalArgumentException("Truncated Ion value");
            }
            int descriptor = buf[pos] & 0xFF;
            int type = descriptor >> 4;
            boolean isNull = (descriptor & 0x0F) == 15;
            int length = type == 1 ? 0 : length(descriptor);
            if (type == 1) {
                pos++;
            }
            int valueEnd = pos + length;
            if (isNull) {
                return null;
            }
            try {
                switch (type) {
                    case 1: return (descriptor & 0x0F) == 1;
                    case 2: case 3:
                        BigInteger magnitude = new BigInteger(1, slice(length));
                        BigInteger number = type == 3 ? magnitude.negate() : magnitude;
                        return number.bitLength() < 32 ? (Object) number.intValue()
                                : number.bitLength() < 64 ? (Object) number.longValue() : number;
                    case 4:
                        return length == 0 ? 0.0 : length == 4 ? (double) ByteBuffer.wrap(slice(4)).getFloat()
                                : ByteBuffer.wrap(slice(8)).getDouble();
                    case 6: return readTimestamp(valueEnd);
                    case 7: return symbols.get((int) new BigInteger(1, slice(length)).longValue());
                    case 8: return new String(slice(length), StandardCharsets.UTF_8);
                    case 10: case 9: return slice(length);
                    case 11: case 12: {
                        List<Object> list = new ArrayList<>();
                        while (pos < valueEnd) {
                            list.add(readValue(childDepth(depth)));
                        }
                        return depth < 1 ? serialized(list) : list;
                    }
                    case 13: {
                        Map<Object, Object> map = new HashMap<>();
                        while (pos < valueEnd) {
                            String name = symbols.get((int) readVarUInt());
                            map.put(name, readValue(childDepth(depth)));
                        }
                        return depth < 1 ? serialized(map) : map;
                    }
                    default:
                        throw new IllegalArgumentException("Unsupported Ion type " + type);
                }
            } finally {
                pos = valueEnd;
            }
        }

        private byte[] slice(int length) {
            byte[] bytes = new byte[length];
            System.arraycopy(buf, pos, bytes, 0, length);
            pos += length;
            return bytes;
        }

        private Date readTimestamp(int valueEnd) {
            readVarInt();
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
                Calendar.SECOND};
            for (int i = 0; i < fields.length && pos < valueEnd; i++) {
                int value = (int) readVarUInt();
                c.set(fields[i], fields[i] == Calendar.MONTH ? value - 1 : value);
            }
            if (pos < valueEnd) {
                long exponent = readVarInt();
                BigInteger coefficient = pos < valueEnd ? new BigInteger(slice(valueEnd - pos)) : BigInteger.ZERO;
                c.set(Calendar.MILLISECOND, (int) (coefficient.doubleValue() * Math.pow(10, exponent + 3)));
            }
            return c.getTime();
        }
    }

    // ---------------------------------------------------------------- text

    private static void writeText(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof BigInteger) {
            out.append(value);
        } else if (value instanceof Double) {
            double d = (Double) value;
            out.append(Double.isNaN(d) ? "nan" : Double.isInfinite(d) ? (d > 0 ? "+inf" : "-inf")
                    : Double.toString(d).replace('E', 'e') + (Double.toString(d).contains("E") ? "" : "e0"));
        } else if (value instanceof Date) {
            Calendar c = utc((Date) value);
            out.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03dZ", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND)));
        } else if (value instanceof String) {
            quote((String) value, '"', out);
        } else if (value instanceof byte[] || value instanceof ByteBuffer) {
            byte[] bytes;
            if (value instanceof byte[]) {
                bytes = (byte[]) value;
            } else {
                ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
            }
            out.append("{{").append(Base64.getEncoder().encodeToString(bytes)).append("}}");
        } else if (value instanceof Iterable) {
            out.append('[');
            String separator = "";
            for (Object item : (Iterable) value) {
                out.append(separator);
                writeText(item, out);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Object o : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                out.append(separator);
                quote(String.valueOf(entry.getKey()), '\'', out);
                out.append(':');
                writeText(entry.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else {
            throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as Ion");
        }
    }

    private static void quote(String text, char quote, StringBuilder out) {
        out.append(quote);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == quote || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7F) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append(quote);
    }

    private static final class TextReader {
        private final String text;
        private int pos;

        TextReader(String text) {
            this.text = text;
        }

        Object readDocument(int depth) {
            while (true) {
                skipSpace();
                if (text.startsWith("$ion_1_0", pos)) {
                    pos += "$ion_1_0".length();
                    continue;
                }
                Object value = readValue(depth);
                skipSpace();
                if (pos < text.length()) {
                    throw error("Text after the Ion value");
                }
                return value;
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + pos);
        }

        private void skipSpace() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (text.startsWith("//", pos)) {
                    int eol = text.indexOf('\n', pos);
                    pos = eol < 0 ? text.length() : eol + 1;
                } else if (text.startsWith("/*", pos)) {
                    int close = text.indexOf("*/", pos + 2);
                    if (close < 0) {
                        throw error("Unclosed comment");
                    }
                    pos = close + 2;
                } else {
                    return;
                }
            }
        }

        private void expect(char c) {
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw error("Expected '" + c + "'");
            }
            pos++;
        }

        private boolean next(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private Object readValue(int depth) {
            skipSpace();
            if (pos >= text.length()) {
                throw error("Missing Ion value");
            }
            char c = text.charAt(pos);
            if (text.startsWith("{{", pos)) {
                int close = text.indexOf("}}", pos);
                if (close < 0) {
                    throw error("Unclosed blob");
                }
                byte[] blob = Base64.getMimeDecoder().decode(text.substring(pos + 2, close).trim());
                pos = close + 2;
                return blob;
            }
            if (c == '{') {
                pos++;
                Map<Object, Object> map = new LinkedHashMap<>();
                while (!next('}')) {
                    if (!map.isEmpty()) {
                        expect(',');
                        if (next('}')) {
                            break;
                        }
                    }
                    skipSpace();
                    String name = pos < text.length() && (text.charAt(pos) == '\'' || text.charAt(pos) == '"')
                            ? readQuoted(text.charAt(pos)) : readToken();
                    expect(':');
                    map.put(name, readValue(childDepth(depth)));
                }
                return depth < 1 ? serialized(map) : map;
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                while (!next(']')) {
                    if (!list.isEmpty()) {
                        expect(',');
                        if (next(']')) {
                            break;
                        }
                    }
                    list.add(readValue(childDepth(depth)));
                }
                return depth < 1 ? serialized(list) : list;
            }
            if (c == '"') {
                return readQuoted('"');
            }
            if (c == '\'') {
                return readQuoted('\'');
            }
            return atom(readToken());
        }

        private String readToken() {
            int start = pos;
            while (pos < text.length() && ("{}[](),:\"' \t\r\n".indexOf(text.charAt(pos)) < 0
                    || text.charAt(pos) == ':' && text.substring(start, pos).matches("\\d{4}-\\d{2}-\\d{2}T.*"))) {
                pos++;
            }
            if (start == pos) {
                throw error("Unexpected character '" + text.charAt(pos) + "'");
            }
            return text.substring(start, pos);
        }

        private Object atom(String token) {
            if (token.equals("null") || token.startsWith("null.")) {
                return null;
            }
            if (token.equals("true") || token.equals("false")) {
                return Boolean.valueOf(token);
            }
            if (token.equals("nan")) {
                return Double.NaN;
            }
            if (token.equals("+inf") || token.equals("-inf")) {
                return token.charAt(0) == '+' ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
            }
            if (token.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
                return Date.from(java.time.OffsetDateTime.parse(token.replace("Z", "+00:00")).toInstant());
            }
            String number = token.replace("_", "");
            try {
                if (number.matches("-?\\d+")) {
                    BigInteger value = new BigInteger(number);
                    return value.bitLength() < 32 ? (Object) value.intValue()
                            : value.bitLength() < 64 ? (Object) value.longValue() : value;
                }
                return Double.valueOf(number.replace('d', 'e').replace('D', 'e'));
            } catch (NumberFormatException e) {
                if (token.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
                    return token;
                }
                throw error("Not an Ion value: " + token);
            }
        }

        private String readQuoted(char quote) {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw error("Unclosed string");
                }
                char c = text.charAt(pos++);
                if (c == quote) {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                int simple = "abtnfrv0?'\"/\\".indexOf(e);
                if (simple >= 0) {
                    out.append("\u0007\b\t\n\f\r\u000b\0?'\"/\\".charAt(simple));
                } else if (e == 'x' || e == 'u' || e == 'U') {
                    out.appendCodePoint(hex(e == 'x' ? 2 : e == 'u' ? 4 : 8));
                } else if (e == '\r' || e == '\n') {
                    if (e == '\r' && pos < text.length() && text.charAt(pos) == '\n') {
                        pos++;
                    }
                } else {
                    throw error("Unknown escape \\" + e);
                }
            }
        }

        private int hex(int digits) {
            String code = text.substring(pos, Math.min(pos + digits, text.length()));
            int value = code.matches("[0-9A-Fa-f]{" + digits + "}") ? Integer.parseUnsignedInt(code, 16) : -1;
            if (!Character.isValidCodePoint(value)) {
                throw error("Bad hex escape " + code);
            }
            pos += digits;
            return value;
        }
    }
}
