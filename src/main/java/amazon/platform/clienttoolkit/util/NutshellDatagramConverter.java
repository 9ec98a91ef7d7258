/*
 * Converts a map of strings to supported values into a compact tagged byte form and back.
 * NutshellEncoder appends to a growable array: each value is a one-byte tag then a big-endian
 * payload, maps sit between '{' and '}' with string keys before their values, and lists sit
 * between '[' and ']'. A string may be interned: its first occurrence is written under SYMBOL and
 * numbered from 0, and later occurrences become SYMBOL_REF with that number. NutshellDecoder walks
 * the bytes with one cursor and rebuilds the same numbering by appending each SYMBOL string as it
 * reads it, so both sides depend on identical stream order. Maps nested below the requested depth
 * come back as SerializedDatagram objects that re-encode on demand.
 */
package amazon.platform.clienttoolkit.util;

import amazon.platform.jms.SerializedDatagram;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Nutshell datagram converter.
 *
 *         NULL             := 0x08;
 *         UTF8             := 0x09;
 *         DOUBLE           := 0x0A;
 *         BOOLEAN          := 0x0B;
 *         SHORT            := 0x0C;
 *         INT              := 0x0D;
 *         LONG             := 0x0E;
 *         BYTE_ARRAY       := 0x10;  // byte[]
 */
public class NutshellDatagramConverter extends BufferDatagramConverter
{
    /**
     * Maps and lists are bracketed by these ASCII brace and bracket bytes; the constants after
     * them are one-byte tags placed before single values.
     */
    private static final byte COMPLEX_BEGIN = (byte) '{';
    private static final byte COMPLEX_END   = (byte) '}';
    private static final byte LIST_BEGIN    = (byte) '[';
    private static final byte LIST_END      = (byte) ']';
    private static final byte NULL          = 0x08;

    private static final byte STRING      = 0x09;

    private static final byte DOUBLE      = 0x0A;
    private static final byte BOOLEAN     = 0x0B;
    private static final byte SHORT       = 0x0C;
    private static final byte INTEGER     = 0x0D;
    private static final byte LONG        = 0x0E;
    /**
     * BYTE_ARRAY and BINARY share the layout of a 4-byte big-endian length and then raw bytes; the
     * decoder returns a byte[] for the first and a ByteBuffer for the second.
     */
    private static final byte BYTE_ARRAY  = 0x10;
    private static final byte BINARY      = 0x16;
    private static final byte DATE        = 0x11;


    private static final byte STRING_ID    =0x17;
    /**
     * SYMBOL carries a string inline and defines the next symbol number.
     */
    private static final byte SYMBOL       =0x18;
    private static final byte SYMBOL_REF   =0x19;//x{19<integer>}

    /**
     * Decides for each string whether the encoder interns it as a symbol.
     */
    private final SymbolStrategy symbolStrategy;

    public NutshellDatagramConverter()
    {
        this(false);
    }

    /**
     * The flag applies to every string, keys and values alike, because the strategy ignores both
     * of its arguments; with false, every string is written under the plain STRING tag.
     */
    public NutshellDatagramConverter(final boolean internStrings)
    {

        symbolStrategy = new SymbolStrategy()
        {
            @Override public boolean shouldIntern(String string, boolean isMapKey)
            {
                return internStrings;
            }
        };
    }

    /**
     * The encoding argument is unused, and a fresh encoder per call means symbol numbering
     * restarts at 0 for each message.
     */
    @Override
    public byte[] serialize(Map message, String encoding) throws EncodingException
    {
        return new NutshellEncoder(symbolStrategy).encode(message);
    }

    @Override
    public Object createSerialized(byte[] bytes)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSerialized(Object element) {
        return (element instanceof SerializedDatagram);
    }

    /**
     * Accepts only objects for which isSerialized is true; anything else fails the cast with
     * ClassCastException.
     */
    @Override
    public byte[] getSerializedBytes(Object serialized) {
        return ((SerializedDatagram)serialized).getBytes();
    }

    /**
     * Integer.MAX_VALUE as depth means every nested map is decoded into a Map.
     */
    @Override
    public Map deserialize(byte[] buf)
            throws DecodingException {
        return deserialize(buf, Integer.MAX_VALUE);
    }

    @Override
    public Map deserialize (byte[] buf, int depth)
            throws DecodingException {
        return deserialize(buf, 0, buf.length, depth);
    }

    /**
     * The encoding reaches the static overload, which does not pass it on to the decoder.
     */
    @Override
    public Map deserialize (byte[] buf, int depth, String encoding)
            throws DecodingException {
        return deserialize(buf, 0, buf.length, depth, encoding);
    }

    public static Map deserialize(byte[] buf, int offset, int length)
            throws DecodingException {
        return deserialize(buf, offset, length, Integer.MAX_VALUE);
    }

    public static Map deserialize(byte[] buf, int offset, int length, int depth)
            throws DecodingException {
        return deserialize(buf, offset, length, depth, null);
    }

    /**
     * Copying the range lets the decoder start its cursor at 0, and a read past the end hits the
     * copy's bounds instead of neighbouring bytes; for example offset 10 and length 20 give a
     * 20-byte array holding buf[10] to buf[29].
     */
    public static Map deserialize(byte[] buf, int offset, int length, int depth, String encoding)
            throws DecodingException {
      return new NutshellDecoder().decode(Arrays.copyOfRange(buf, offset, offset + length), depth);
    }

    @Override
    public byte[] serialize(Map message)
            throws EncodingException {
        return serialize(message, null);
    }

    /**
     * Callback consulted once for each string that has no symbol number yet.
     */
    private interface SymbolStrategy
    {
        public boolean shouldIntern(String string, boolean isMapKey);
    }

    /**
     * Single-use writer: one instance encodes one message, and its symbol table, buffer and cursor
     * all carry state from one write to the next.
     */
    private static class NutshellEncoder
    {
        /**
         * Maps each interned string to the number it got on first write; symCounter is the next
         * number to hand out.
         */
        private Map symbols = new HashMap();
        private int symCounter = 0;
        /**
         * Starts at 1024 bytes; capacity mirrors buff.length, and position is both the count of
         * bytes written and the next index to write.
         */
        private byte[] buff = new byte[1024];
        private int capacity = buff.length;
        private int position = 0;
        private final SymbolStrategy strategy;

        NutshellEncoder (SymbolStrategy strategy)
        {
            this.strategy = strategy;
        }

        /**
         * Only the written prefix of the buffer is returned; every exception from the walk,
         * including unknown types, bad key casts and mixed lists, leaves as an EncodingException.
         */
        public byte[] encode(final Map message) throws EncodingException
        {
            try {
                serializeMap(message);
                byte result[] = new byte[position];
                System.arraycopy(buff, 0, result, 0, position);
                return result;
            } catch (Exception e) {
                throw new EncodingException("", e);
            }
        }

        /**
         * Entries follow the map's own iteration order and each key is cast to String, so a
         * non-String key raises ClassCastException; an empty map encodes as the two bytes '{' '}'.
         */
        private void serializeMap(Map message) throws IOException, EncodingException
        {

            if (capacity - position < 1) {
                resize(1);
            }
            buff[position++] = COMPLEX_BEGIN;

            Iterator iter = message.entrySet().iterator();
            int i = 0;
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                // Keys carry their own STRING, SYMBOL or SYMBOL_REF tag, and serializeObject
                // writes the value's tag, so no extra separator is needed.
                writeStringOrSymbol((String)entry.getKey () , true);
                serializeObject (entry.getValue ());
            }

            if (capacity - position < 1) {
                resize(1);
            }
            buff[position++] = COMPLEX_END;
        }

        /**
         * The tag returned for the first element fixes the list's type, and each later element is
         * checked only after it has been written; the exception then aborts the whole encode, so
         * the partial bytes are never returned.
         */
        private void serializeList(Collection message) throws IOException, EncodingException
        {

            if (capacity - position < 1) {
                resize(1);
            }
            buff[position++] = LIST_BEGIN;

            Iterator iter = message.iterator();
            byte listType = 0;
            if (iter.hasNext())
            {
                Object first = iter.next();
                listType = serializeObject(first);
            }
            while (iter.hasNext())
            {
                // Strings always report STRING even when written as SYMBOL or SYMBOL_REF, and maps
                // report COMPLEX_BEGIN whatever they hold, so [1, "a"] fails while two maps with
                // different keys pass.
                if (serializeObject(iter.next()) != listType)
                {
                    throw new EncodingException("lists must not contain heterogeneous types");
                }
            }

            if (capacity - position < 1) {
                resize(1);
            }
            buff[position++] = LIST_END;
        }

        /**
         * Writes one value with its tag and returns a tag that stands for its type, which
         * serializeList uses to compare elements. A null value matches no branch and fails at
         * value.getClass() with NullPointerException.
         */
        private byte serializeObject (Object value)  throws IOException, EncodingException
        {

            if (value instanceof Map) {
                serializeMap((Map)value);
                return COMPLEX_BEGIN;
            } else if (value instanceof Collection) {
                serializeList((Collection)value);
                return LIST_BEGIN;
            } else if (value instanceof String) {
                if (capacity - position < 1) {
                    resize(1);
                }

                writeStringOrSymbol((String) value, false);
                return STRING;
            } else if (value instanceof Integer) {
                // One tag byte plus four payload bytes.
                if (capacity - position < 5) {
                    resize(5);
                }
                int v = ((Integer)value).intValue();
                buff[position++] = INTEGER;
                writeInt(v);
                return INTEGER;
            }else if (value instanceof Date) {
                if (capacity - position < 9) {
                    resize(9);
                }
                // A Date is stored as milliseconds since the epoch in eight big-endian bytes; only
                // the DATE tag tells the decoder to rebuild a Date rather than a Long.
                long v = ((Date)value).getTime();
                buff[position++] = DATE;
                buff[position++] = (byte)(v >>> 56);
                buff[position++] = (byte)(v >>> 48);
                buff[position++] = (byte)(v >>> 40);
                buff[position++] = (byte)(v >>> 32);
                buff[position++] = (byte)(v >>> 24);
                buff[position++] = (byte)(v >>> 16);
                buff[position++] = (byte)(v >>> 8);
                buff[position++] = (byte)(v >>> 0);
                return DATE;
            }else if (value instanceof Long) {
                if (capacity - position < 9) {
                    resize(9);
                }
                long v = ((Long)value).longValue();
                buff[position++] = LONG;
                buff[position++] = (byte)(v >>> 56);
                buff[position++] = (byte)(v >>> 48);
                buff[position++] = (byte)(v >>> 40);
                buff[position++] = (byte)(v >>> 32);
                buff[position++] = (byte)(v >>> 24);
                buff[position++] = (byte)(v >>> 16);
                buff[position++] = (byte)(v >>> 8);
                buff[position++] = (byte)(v >>> 0);
                return LONG;
            } else if (value instanceof Short)
            {
                if (capacity - position < 3) {
                    resize(3);
                }
                // Two big-endian bytes, for example 0x1234 becomes 0x12 0x34.
                short v = ((Short)value).shortValue();
                buff[position++] = SHORT;
                buff[position++] = (byte)(v >>> 8);
                buff[position++] = (byte)(v >>> 0);
                return SHORT;
            } else if (value instanceof Boolean)
            {
                if (capacity - position < 2) {
                    resize(2);
                }
                buff[position++] = BOOLEAN;
                buff[position++] = (byte)(((Boolean)value).booleanValue() ? 0x1 : 0x0);
                return BOOLEAN;
            } else if (value instanceof Double) {
                if (capacity - position < 9) {
                    resize(9);
                }
                double d = ((Double)value).doubleValue();
                // doubleToLongBits stores the IEEE 754 bit pattern and folds every NaN into one
                // canonical pattern.
                long v = Double.doubleToLongBits(d);
                buff[position++] = DOUBLE;
                buff[position++] = (byte)(v >>> 56);
                buff[position++] = (byte)(v >>> 48);
                buff[position++] = (byte)(v >>> 40);
                buff[position++] = (byte)(v >>> 32);
                buff[position++] = (byte)(v >>> 24);
                buff[position++] = (byte)(v >>> 16);
                buff[position++] = (byte)(v >>> 8);
                buff[position++] = (byte)(v >>> 0);
                return DOUBLE;
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[])value;
                // Five covers the tag and the 4-byte length; a 3-byte array takes 8 bytes in all.
                int needed = bytes.length + 5;
                if (capacity - position < needed) {
                    resize(needed);
                }
                buff[position++] = BYTE_ARRAY;
                writeInt(bytes.length);
                System.arraycopy(bytes, 0, buff, position, bytes.length);
                position += bytes.length;
                return BYTE_ARRAY;
            } else if (value instanceof ByteBuffer)
            {
                ByteBuffer byteBuffer = (ByteBuffer)value;
                // Only the bytes between the buffer's position and limit are written.
                int length = byteBuffer.limit() - byteBuffer.position();
                int needed = 5 + length;
                if (capacity - position < needed) {
                    resize(needed);
                }

                buff[position++] = BINARY;
                writeInt(length);
                // This relative bulk get moves the caller's ByteBuffer position forward by length.
                byteBuffer.get(buff, position, length);
                position += length;
                return BINARY;
            }

            throw new RuntimeException("unknow type: " + value.getClass());
        }

        /**
         * Writes four big-endian bytes without checking room, so each caller reserves them first.
         */
        private final void writeInt(int v)
        {
            buff[position++] = (byte)(v >>> 24);
            buff[position++] = (byte)(v >>> 16);
            buff[position++] = (byte)(v >>> 8);
            buff[position++] = (byte)(v >>> 0);
        }

        /**
         * Reserves strlen * 4 + 4 bytes up front, because one char yields at most three UTF-8
         * bytes and a surrogate pair yields four for two chars, plus the 4-byte length. For
         * "héllo" it reserves 24, writes 'h' in the ASCII loop, stops at 'é' (0xE9), writes C3 A9
         * and then "llo", and records a length of 6.
         */
        private final void writeString(String value) throws IOException {
            long utflen = 0;
            int c = 0, i = 0;

            /* use charAt instead of copying String to char array */
            int strlen = value.length();
            int maxlen = strlen * 4 + 4;

            if (capacity - position < maxlen) {
                resize(maxlen);
            }

            //we need to write the length value in bytes, this should come in front of the string's utf-8
            //bytes, so we store the position, write 4 "blanks" which we will overwrite later on,
            //break after utf-8 encoding and then fill in the actual utf-8 byte length
            int placeholder = position;
            position += 4;
            //scan ascii compatible
            for (i = 0; i < strlen; i++) {
                c = value.charAt(i);
                if (c > 0x007F) break;
                buff[position++] = (byte)c;
            }

            //scan the rest, encoding is utf-8, so in higher positions, we need another strategy
            for ( ; i < strlen; i++) {
                c = value.charAt(i);
                if (c <= 0x007F) {
                    buff[position++] = (byte)c;
                } else if (c <= 0x07FF) {
                    buff[position++] = (byte)(0xc0 | ((c >> 6) & 0x1F));
                    buff[position++] = (byte)(0x80 | ((c >> 0) & 0x3F));
                } else if (c >= 0xD800 && c <= 0xDFFF) {
                    // surrogate pair, two characters in one giving a high and a low surrogate
                    // c contains the higher (first) character of the surrogate pair

                    // a high/low surrogate pair is starting with 0xD800-0xDBFF,
                    // a lone low surrogate can't be encoded
                    if (c > 0xdbff) {
                        buff[position++] = '?';
                        continue;
                    }
                    //if last char, append question mark, nothing more we can do
                    if (i == strlen - 1) {
                        buff[position++] = '?';
                        continue;
                    }

                    //correct assumption -> step ahead
                    i += 1;

                    int c2 = value.charAt(i);
                    if (0xDBFF < c2 && c2 <= 0xDFFF) { //correct assumption confirmed
                        // For the pair D83D DE00: (0x3D << 10 | 0x200) + 0x10000 = 0x1F600,
                        // written as F0 9F 98 80.
                        int codepoint = 65536 + ((c & 0x03FF) << 10 | c2 & 0x03FF);
                        buff[position++] = (byte)(0xf0 | ((codepoint >> 18) & 0x07));
                        buff[position++] = (byte)(0x80 | ((codepoint >> 12) & 0x3F));
                        buff[position++] = (byte)(0x80 | ((codepoint >> 6) & 0x3F));
                        buff[position++] = (byte)(0x80 | ((codepoint >> 0) & 0x3F));
                        continue;
                    }

                    //c2 is not a low surrogate, so we append a question mark and step back
                    //to encode c2 on its own
                    buff[position++] = '?';
                    i -= 1;
                } else {
                    // Other BMP chars take three bytes, 1110xxxx 10xxxxxx 10xxxxxx.
                    buff[position++] = (byte)(0xe0 | ((c >> 12) & 0x0F));
                    buff[position++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                    buff[position++] = (byte)(0x80 | ((c >>  0) & 0x3F));
                }
            }

            //fill in the utf-8 byte length at the 4 blanks as a big-endian integer
            int numbytes = position - placeholder - 4;
            buff[placeholder++] = (byte)((numbytes >>> 24) & 0xFF);
            buff[placeholder++] = (byte)((numbytes >>> 16) & 0xFF);
            buff[placeholder++] = (byte)((numbytes >>>  8) & 0xFF);
            buff[placeholder++] = (byte)((numbytes >>>  0) & 0xFF);
        }

        /**
         * The symbol lookup comes before the strategy check, so once a string is interned every
         * later occurrence, as key or value, is a 5-byte reference. With interning on, {"a":"a"}
         * writes the key as SYMBOL "a" numbered 0 and the value as SYMBOL_REF 0.
         */
        private void writeStringOrSymbol(String value, boolean isMapKey) throws IOException
        {
            Integer i = (Integer)symbols.get(value);
            if (i != null) {
                if (capacity - position < 5) {
                    resize(5);
                }
                buff[position++] = SYMBOL_REF;
                writeInt(i);
            }
            else {
                if (strategy.shouldIntern(value, isMapKey)) {
                    if (capacity - position < 1) {
                        resize(1);
                    }
                    buff[position++] = SYMBOL;
                    writeString(value);
                    // The number is recorded after the string is written, which matches the
                    // decoder appending a symbol once it has read the string.
                    symbols.put(value, symCounter++);
                }
                else {
                    if (capacity - position < 1) {
                        resize(1);
                    }
                    buff[position++] = STRING;
                    writeString(value);
                }
            }
        }

        /**
         * Called only when fewer than required bytes remain; the new size is twice position plus
         * required, so position 1020 with 9 required gives 2058, and only the written prefix is
         * copied.
         */
        private final void resize(int required)
        {
            byte[] old = buff;
            capacity = (position + required) << 1;
            buff = new byte[capacity];
            System.arraycopy(old, 0, buff, 0, position);
        }
    }


    /**
     * Single-use reader whose cursor and symbol list run across the whole message; symbol i is the
     * i-th SYMBOL string met in stream order.
     */
    private static class NutshellDecoder
    {
        private final ArrayList symbols = new ArrayList();
        /**
         * Each read step advances pos past exactly the bytes it consumed, and the next step relies
         * on that.
         */
        int pos = 0;
        /**
         * Scratch chars for readString, reused across strings and grown when too small.
         */
        char[] cbuff = new char[80];
        /** Levels of maps still to decode; a map below them comes back as a SerializedDatagram. */
        private int depth;

        /**
         * The first byte must be '{' and the top-level map is always returned as a Map whatever
         * the depth. A truncated buffer raises ArrayIndexOutOfBoundsException, which is wrapped
         * like any other failure, and bytes after the closing '}' are ignored.
         */
        Map decode(byte buf[], int depth) throws DecodingException
        {
            this.depth = depth;
            try {

                if (buf[pos++]!=COMPLEX_BEGIN) {
                    throw new IllegalStateException("Message should start with map");
                }

                return readMap(buf);

            } catch (DecodingException de) {
                throw de;
            } catch (Exception e) {
                throw new DecodingException("", e);
            }
        }


        /**
         * Reads key and value pairs until a '}' byte stands where a key tag is expected; a
         * repeated key keeps its last value.
         */
        private final Map readMap(byte buf[]) throws DecodingException {
            Map map = new HashMap();
            byte b;
            while (COMPLEX_END != (b = buf[pos++])) {
                String key = readStringOrSymbol(buf, b);
                byte type = buf[pos++];
                Object value = readValue(buf, type);
                map.put(key,value);
            }
            return map;
        }

        /**
         * Reads a 4-byte length and then UTF-8 bytes into chars. Each byte yields at most one
         * char, since a 4-byte sequence becomes two chars, so utflen chars always fit.
         */
        private final String readString(byte[] buf) throws DecodingException {
            // Passing pos + 4 checks the length against the bytes left after the prefix, and a
            // negative length is rejected there too.
            int utflen= checkLength(buf, pos + 4, readInt(buf,pos));
            pos+=4;
            if(cbuff.length < utflen)
                cbuff = new char[utflen*2];
            char c, char2, char3, char4;
            char[] charbuff = cbuff;
            int count = pos;
            int end = pos+utflen;
            int charbuff_count = 0;
            // ASCII fast path; it stops at the first byte above 127 and leaves the rest to the
            // switch.
            while (count < end)
            {
                c = (char) (buf[count] & 0xff);
                if (c > 127) break;
                count++;
                charbuff[charbuff_count++] = c;
            }
            while (count< end) {
                c = (char) (buf[count] & 0xff);
                // The high nibble picks the sequence length: 0 to 7 one byte, 12 and 13 two bytes,
                // 14 three bytes; 8 to 11, stray continuation bytes, and 15 fall to default.
                switch (c >> 4) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                        count++;
                        charbuff[charbuff_count++] = c;
                        break;
                    case 12: case 13:
                    /* 110x xxxx   10xx xxxx*/
                        count += 2;
                        if (count > end)
                            throw new DecodingException(
                                    "malformed input: partial character at end");
                        // The cast sign-extends negative bytes, but only the top two bits are
                        // tested and the low six bits used.
                        char2 = (char) buf[count-1];
                        if ((char2 & 0xC0) != 0x80)
                            throw new DecodingException(
                                    "malformed input around byte " + count);
                        charbuff[charbuff_count++] = (char)(((c & 0x1F) << 6) |
                                (char2 & 0x3F));
                        break;
                    case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                        count += 3;
                        if (count > end)
                            throw new DecodingException(
                                    "malformed input: partial character at end");
                        char2 = (char) buf[count-2];
                        char3 = (char) buf[count-1];
                        if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                            throw new DecodingException(
                                    "malformed input around byte " + (count-1));
                        charbuff[charbuff_count++] = (char)(((c     & 0x0F) << 12) |
                                ((char2 & 0x3F) << 6)  |
                                ((char3 & 0x3F) << 0));
                        break;
                    default:
                        // Accepts only a lead byte of 11110xxx, which starts a 4-byte sequence.
                        if ((c >> 3) == 0x1E) {
                        /* 1111 0xxx  10xx xxxx 10xx xxxx 10xx xxxx */
                            count += 4;
                            if (count > end)
                                throw new DecodingException(
                                        "malformed input: partial character at end");
                            char2 = (char) buf[count - 3];
                            char3 = (char) buf[count - 2];
                            char4 = (char) buf[count - 1];
                            if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80) || ((char4 & 0xC0) != 0x80))
                                throw new DecodingException(
                                        "malformed input around byte " + (count-1));
                            int codepoint = ((c & 0x07) << 18) |
                                    ((char2 & 0x3F) << 12) |
                                    ((char3 & 0x3F) << 6) |
                                    ((char4 & 0x3F) << 0);
                            /* use surrogate format */
                            codepoint -= 0x10000;
                            // For 0x1F600: minus 0x10000 gives 0xF600, so the high surrogate is
                            // 0x3D + 0xD800 = 0xD83D and the low one 0x200 + 0xDC00 = 0xDE00, the
                            // reverse of the encoder.
                            charbuff[charbuff_count++] = (char)((codepoint >>> 10) + 0xD800);
                            charbuff[charbuff_count++] = (char)((codepoint & 0x3FF) + 0xDC00);
                        } else{
                            throw new DecodingException(
                                    "malformed input around byte " + count);
                        }
                }
            }
            // The loops moved only the local count, so the shared cursor skips the payload here.
            pos+=utflen;
            return new String(charbuff,  0, charbuff_count);
        }

        /** A map below the decoding depth: its value encoded again on its own. */
        private static SerializedDatagram serialized(final Map map) {
            return new SerializedDatagram() {
                public byte[] getBytes() {
                    try {
                        // The map is encoded again on each getBytes call with no interning, and
                        // because symbol references were resolved while reading, every string
                        // comes out under STRING; a failure is turned into an unchecked exception.
                        return new NutshellEncoder((string, isMapKey) -> false).encode(map);
                    } catch (EncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
        }

        /**
         * Reads tagged values until a ']' byte stands where a tag is expected; element types are
         * not compared on this side.
         */
        private final List readList(byte buf[]) throws DecodingException {
            List list = new ArrayList();
            byte b;
            while (LIST_END != (b = buf[pos++])) {
                Object value = readValue(buf, b);
                list.add(value);
            }
            return list;
        }

        /**
         * The first byte is not masked, so its sign gives the sign of the result; pos is not moved
         * and callers add 8.
         */
        private static final long readLong(byte[] buf, int curr) {
            return ((long)(buf[curr++]) << 56) +
                    ((long)(buf[curr++] & 255) << 48) +
                    ((long)(buf[curr++] & 255) << 40) +
                    ((long)(buf[curr++] & 255) << 32) +
                    ((long)(buf[curr++] & 255) << 24) +
                    (((buf[curr++] & 255) << 16) +
                            ((buf[curr++] & 255) << 8) +
                            ((buf[curr++] & 255) << 0));
        }

        /**
         * Same big-endian scheme as readLong over four bytes; callers add 4 to pos.
         */
        private static final int readInt(byte[] buf, int curr) {
            return (buf[curr++] << 24) +
                    (((buf[curr++] & 255) << 16) +
                            ((buf[curr++] & 255) << 8) +
                            ((buf[curr++] & 255) << 0));
        }

        /**
         * curr is the index of the first payload byte; with a 10-byte buffer, curr 6 and length 5,
         * 5 > 4 throws.
         */
        private static int checkLength(byte[] buf, int curr, int length) throws DecodingException {
            if (length < 0 || length > buf.length - curr) {
                throw new DecodingException("length out of range: " + length);
            }
            return length;
        }

        /**
         * A SYMBOL_REF must point at a symbol defined earlier anywhere in the message, since one
         * list serves every nesting level; an unknown number makes ArrayList.get throw, and decode
         * wraps it.
         */
        private final String readStringOrSymbol(byte buf[], byte type)
                throws DecodingException
        {
            switch (type)
            {
                case STRING:
                    return readString(buf);
                case SYMBOL_REF:
                    int symbol = readInt(buf, pos);
                    pos += 4;
                    return (String)symbols.get(symbol);
                case SYMBOL:
                    String value = readString(buf);
                    symbols.add(value);
                    return value;
            }
            throw new IllegalStateException("Expected string, symbol or reference");
        }

        /**
         * Reads the payload for a tag that has already been consumed, leaving pos just past the
         * value.
         */
        private Object readValue(byte buf[], byte type)
                throws DecodingException
        {
            Object value = null;
            switch (type)
            {
                case COMPLEX_BEGIN:
                    // Depth counts map levels returned as Map, the top level included: with depth
                    // 2 a child map is read at depth 1, and its own child maps are read whole
                    // under Integer.MAX_VALUE and wrapped. Depth 0 or below acts like 1.
                    int levels = depth;
                    // A map below the depth is read whole, to be encoded again as one datagram.
                    depth = levels < 2 ? Integer.MAX_VALUE : levels - 1;
                    value = readMap(buf);
                    // Restoring depth keeps sibling maps at the same level under the same limit.
                    depth = levels;
                    if (levels < 2) {
                        value = serialized((Map) value);
                    }
                    break;

                case LIST_BEGIN:
                    value = readList(buf);
                    break;

                case SYMBOL:
                case SYMBOL_REF:
                case STRING:
                    value = readStringOrSymbol(buf, type);
                    break;

                case INTEGER:
                    value = readInt(buf, pos);
                    pos +=4;
                    break;
                case DATE:
                    value = new Date(readLong (buf,pos));
                    pos +=8;
                    break;
                case LONG:
                    value = readLong(buf, pos);
                    pos +=8;
                    break;
                case SHORT:
                    // Two big-endian bytes; the Java operands are evaluated left to right, so the
                    // high byte is read first.
                    value = new Short((short)(((buf[pos++] & 255) << 8) + ((buf[pos++] & 255) << 0)));
                    break;
                case BOOLEAN:
                    // Any nonzero byte decodes as true.
                    value = (buf[pos++] == 0 ? Boolean.FALSE : Boolean.TRUE);
                    break;
                case DOUBLE:
                    long bits = readLong(buf, pos);
                    pos +=8;
                    value = new Double(Double.longBitsToDouble(bits));
                    break;
                case BYTE_ARRAY:
                    int length = checkLength(buf, pos + 4, readInt(buf, pos));
                    pos +=4;
                    byte[] bytes = new byte[length];
                    System.arraycopy(buf, pos, bytes, 0, length);
                    value = bytes;
                    pos += length;
                    break;
                case BINARY:
                    length = checkLength(buf, pos + 4, readInt(buf, pos));
                    pos += 4;
                    bytes = new byte[length];
                    System.arraycopy(buf, pos, bytes, 0, length);
                    // The wrapped buffer starts at position 0 with its limit equal to length.
                    value = ByteBuffer.wrap(bytes);
                    pos += length;
                    break;

                default:
                    throw new RuntimeException("Unexpected type: " + type);
            }

            return value;
        }

    }

}
