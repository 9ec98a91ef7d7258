// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): a message
// of typed fields in insertion order, with a binary form of its own (not the vendor's wire format):
// per field the name (UTF-8), id, type and data. Strings and nested messages are decoded when read,
// with the message's own encoding. Also the envelope and subject members that the native-bound
// transport code calls.
package com.tibco.tibrv;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TibrvMsg {

    /**
     * The library numbers these types differently (STRING, for one, is 8 there rather than 4), and
     * it also has types this stub lacks, such as I8, U8, F32 and the array types, so no type
     * number here matches the library's.
     */
    public static final short MSG = 1;
    public static final short DATETIME = 2;
    public static final short OPAQUE = 3;
    public static final short STRING = 4;
    public static final short BOOL = 5;
    public static final short I16 = 6;
    public static final short U16 = 7;
    public static final short I32 = 8;
    public static final short U32 = 9;
    public static final short I64 = 10;
    public static final short U64 = 11;
    public static final short F64 = 12;
    private static final String[] TYPE_NAMES = {"DEFAULT", "MSG", "DATETIME", "OPAQUE", "STRING", "BOOL", "I16",
        "U16", "I32", "U32", "I64", "U64", "F64"};

    private static final Map<Short, TibrvMsgEncoder> ENCODERS = new HashMap<>();
    private static final Map<Short, TibrvMsgDecoder> DECODERS = new HashMap<>();
    private static volatile String defaultEncoding = StandardCharsets.UTF_8.name();

    /** The encoding of this message's strings; set by name from outside, so kept as a String. */
    private String _encoding = defaultEncoding;
    /** Each field as added, or as read with its data still in wire form (byte[]). */
    private final List<TibrvMsgField> fields = new ArrayList<>();
    private final List<Boolean> raw = new ArrayList<>();
    private TibrvMsg envelope;
    private String sendSubject;
    private String replySubject;

    public TibrvMsg() {
    }

    public TibrvMsg(byte[] bytes) throws TibrvException {
        this(bytes, 0, bytes.length);
    }

    public TibrvMsg(byte[] bytes, int offset, int length) throws TibrvException {
        try {
            ByteBuffer in = ByteBuffer.wrap(bytes, offset, length);
            int count = in.getInt();
            if (count < 0) {
                throw new TibrvException("Malformed message: negative field count");
            }
            for (int i = 0; i < count; i++) {
                byte[] name = new byte[in.getShort()];
                in.get(name);
                int id = in.getInt();
                short type = in.getShort();
                byte[] data = new byte[in.getInt()];
                in.get(data);
                fields.add(new TibrvMsgField(new String(name, StandardCharsets.UTF_8), data, type, id));
                raw.add(true);
            }
            if (in.hasRemaining()) {
                throw new TibrvException("Malformed message: " + in.remaining() + " bytes after the last field");
            }
        } catch (RuntimeException e) {
            throw new TibrvException("Malformed message", e);
        }
    }

    public static void setHandlers(short type, TibrvMsgEncoder encoder, TibrvMsgDecoder decoder) {
        synchronized (ENCODERS) {
            ENCODERS.put(type, encoder);
            DECODERS.put(type, decoder);
        }
    }

    public static void setStringEncoding(String encoding) throws UnsupportedEncodingException {
        if (!Charset.isSupported(encoding)) {
            throw new UnsupportedEncodingException(encoding);
        }
        defaultEncoding = encoding;
    }

    public static String getTypeName(short type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "type " + type;
    }

    static byte[] defStringToBytes(String s) {
        return s == null ? null : s.getBytes(Charset.forName(defaultEncoding));
    }

    public void add(String name, Object data) throws TibrvException {
        add(name, data, (short) 0);
    }

    /** Type 0 infers the type from the data. */
    public void add(String name, Object data, short type) throws TibrvException {
        if (name == null || data == null) {
            throw new TibrvException("Name and data are required", 3);
        }
        fields.add(new TibrvMsgField(name, data, type == 0 ? typeOf(data) : type, 0));
        raw.add(false);
    }

    /**
     * Only these classes get a type. A Float or a Byte, which the library adds as an F32 or I8
     * field, is refused here with error 3, and so is a Java array, which the library adds as an
     * array field.
     */
    private static short typeOf(Object data) throws TibrvException {
        if (data instanceof TibrvMsg) return MSG;
        if (data instanceof Date || data instanceof TibrvDate) return DATETIME;
        if (data instanceof byte[]) return OPAQUE;
        if (data instanceof String) return STRING;
        if (data instanceof Boolean) return BOOL;
        if (data instanceof Short) return I16;
        if (data instanceof Integer) return I32;
        if (data instanceof Long) return I64;
        if (data instanceof Double) return F64;
        throw new TibrvException("Unsupported field data: " + data.getClass().getName(), 3);
    }

    public int getNumFields() {
        return fields.size();
    }

    public TibrvMsgField getFieldByIndex(int index) throws TibrvException {
        if (index < 0 || index >= fields.size()) {
            throw new TibrvException("No field at index " + index, 5);
        }
        TibrvMsgField field = fields.get(index);
        if (!raw.get(index)) {
            return field;
        }
        return new TibrvMsgField(field.name, decode(field.type, (byte[]) field.data), field.type, field.id);
    }

    /** The first field of that name, or null. */
    public TibrvMsgField getField(String name) throws TibrvException {
        return getField(name, 0);
    }

    /** The first field of that name and id (id 0 matches any), or null. */
    public TibrvMsgField getField(String name, int id) throws TibrvException {
        for (int i = 0; i < fields.size(); i++) {
            TibrvMsgField field = fields.get(i);
            if (field.name.equals(name) && (id == 0 || field.id == id)) {
                return getFieldByIndex(i);
            }
        }
        return null;
    }

    public Object get(String name) throws TibrvException {
        return get(name, 0);
    }

    public Object get(String name, int id) throws TibrvException {
        TibrvMsgField field = getField(name, id);
        return field == null ? null : field.data;
    }

    public int getAsInt(String name, int id) throws TibrvException {
        Object data = get(name, id);
        if (data instanceof Number) {
            return ((Number) data).intValue();
        }
        throw new TibrvException("Field " + name + " is not an integer", 21);
    }

    public byte[] getAsBytes() throws TibrvException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                TibrvMsgField field = fields.get(i);
                byte[] name = field.name.getBytes(StandardCharsets.UTF_8);
                byte[] data = raw.get(i) ? (byte[]) field.data : encode(field.type, field.data);
                out.writeShort(name.length);
                out.write(name);
                out.writeInt(field.id);
                out.writeShort(field.type);
                out.writeInt(data.length);
                out.write(data);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new TibrvException("Cannot write message", e);
        }
    }

    private byte[] encode(short type, Object data) throws TibrvException {
        ByteBuffer out;
        switch (type) {
            case MSG: return ((TibrvMsg) data).getAsBytes();
            case STRING: return ((String) data).getBytes(Charset.forName(_encoding));
            case OPAQUE: return (byte[]) data;
            case DATETIME:
                long time = data instanceof Date ? ((Date) data).getTime() : ((TibrvDate) data).getTime();
                return ByteBuffer.allocate(8).putLong(time).array();
            case BOOL: return new byte[] {(byte) (((Boolean) data) ? 1 : 0)};
            case I16: case U16: return ByteBuffer.allocate(2).putShort(((Number) data).shortValue()).array();
            case I32: case U32: return ByteBuffer.allocate(4).putInt(((Number) data).intValue()).array();
            case I64: case U64: return ByteBuffer.allocate(8).putLong(((Number) data).longValue()).array();
            case F64: return ByteBuffer.allocate(8).putDouble(((Number) data).doubleValue()).array();
            default:
                TibrvMsgEncoder encoder;
                synchronized (ENCODERS) {
                    encoder = ENCODERS.get(type);
                }
                if (encoder == null || !encoder.canEncode(type, data)) {
                    throw new TibrvException("No encoder for type " + type, 3);
                }
                return encoder.encode(type, data);
        }
    }

    private Object decode(short type, byte[] data) throws TibrvException {
        ByteBuffer in = ByteBuffer.wrap(data);
        try {
            switch (type) {
                case MSG:
                    TibrvMsg msg = new TibrvMsg(data);
                    msg._encoding = _encoding;
                    return msg;
                case STRING: return new String(data, Charset.forName(_encoding));
                case OPAQUE: return data;
                case DATETIME: return new TibrvDate(in.getLong());
                case BOOL: return data[0] != 0;
                case I16: return in.getShort();
                case U16: return in.getShort() & 0xFFFF;
                case I32: return in.getInt();
                case U32: return in.getInt() & 0xFFFFFFFFL;
                case I64: case U64: return in.getLong();
                case F64: return in.getDouble();
                default:
                    TibrvMsgDecoder decoder;
                    synchronized (ENCODERS) {
                        decoder = DECODERS.get(type);
                    }
                    if (decoder == null) {
                        throw new TibrvException("No decoder for type " + type, 3);
                    }
                    return decoder.decode(type, data);
            }
        } catch (RuntimeException e) {
            throw new TibrvException("Malformed field of type " + getTypeName(type), e);
        }
    }

    public void removeField(String name, int id) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).name.equals(name) && (id == 0 || fields.get(i).id == id)) {
                fields.remove(i);
                raw.remove(i);
                return;
            }
        }
    }

    void _addField(String name, int id, Object data, short type, short sizeType) throws TibrvException {
        add(name, data, type);
        fields.get(fields.size() - 1).id = id;
    }

    public TibrvMsg getEnvelope() {
        return envelope;
    }

    TibrvMsg getCreateEnvelope() {
        if (envelope == null) {
            envelope = new TibrvMsg();
        }
        return envelope;
    }

    public String getSendSubject() {
        return sendSubject;
    }

    public void setSendSubject(String subject) {
        sendSubject = subject;
    }

    public String getReplySubject() {
        return replySubject;
    }

    byte[] getSendSubjectAsBytes() {
        return defStringToBytes(sendSubject);
    }

    byte[] getReplySubjectAsBytes() {
        return defStringToBytes(replySubject);
    }
}
