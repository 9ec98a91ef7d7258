package amazon.platform.clienttoolkit.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import amazon.platform.jms.ObjectTransform;
import amazon.platform.jms.SerializedDatagram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DatagramConverterTest {

    private static final Date WHEN = new Date(1797486070123L);

    private static Map<String, Object> sample(boolean shortsAndBuffers) {
        Map<String, Object> inner = new HashMap<>();
        inner.put("name", "ünïcode ✓");
        inner.put("count", 42);
        inner.put("list", List.of("a", "b"));
        Map<String, Object> map = new HashMap<>();
        map.put("inner", inner);
        map.put("big", 1L << 40);
        map.put("ratio", 2.5);
        map.put("flag", true);
        map.put("when", WHEN);
        map.put("bytes", new byte[] {1, 2, 3});
        map.put("maps", List.of(Map.of("k", "v")));
        if (shortsAndBuffers) {
            map.put("small", (short) 7);
            map.put("buffer", ByteBuffer.wrap(new byte[] {9, 8}));
        }
        return map;
    }

    private static void assertRoundTrip(Map<String, Object> sent, Map received) {
        assertEquals(sent.keySet(), received.keySet());
        for (String key : sent.keySet()) {
            Object expected = sent.get(key);
            Object actual = received.get(key);
            if (expected instanceof byte[]) {
                assertArrayEquals((byte[]) expected, (byte[]) actual, key);
            } else if (expected instanceof ByteBuffer) {
                ByteBuffer buffer = actual instanceof ByteBuffer ? (ByteBuffer) actual : ByteBuffer.wrap((byte[]) actual);
                assertEquals(ByteBuffer.wrap(((ByteBuffer) expected).array()), buffer, key);
            } else if (expected instanceof Short && actual instanceof Integer) {
                assertEquals(((Short) expected).intValue(), actual, key);
            } else {
                assertEquals(expected, actual, key);
            }
        }
    }

    @Test
    void everyConverterRoundTripsANestedMap() throws Exception {
        Map<String, DatagramConverter> converters = Map.of(
                "tibrvd", new TibrvdDatagramConverter(), "nutshell", new NutshellDatagramConverter(true),
                "ion", new IonConverter(), "ion text", new IonConverter(true), "reverse ion", new ReverseIonConverter());
        for (Map.Entry<String, DatagramConverter> converter : converters.entrySet()) {
            Map<String, Object> sent = sample(true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            converter.getValue().serialize(out, sent);
            Map received = converter.getValue().deserialize(new ByteArrayInputStream(out.toByteArray()));
            assertRoundTrip(sent, received);
        }
        Map<String, Object> sent = sample(true);
        assertRoundTrip(sent, ObjectTransform.byteArrayToMap(ObjectTransform.mapToByteArray(sent, "UTF-16"), "UTF-16"));
        java.nio.ByteBuffer flipped = java.nio.ByteBuffer.allocate(8).put(new byte[] {1, 2, 3}).flip();
        assertEquals(java.nio.ByteBuffer.wrap(new byte[] {1, 2, 3}),
                ObjectTransform.byteArrayToMap(ObjectTransform.mapToByteArray(Map.of("bin", flipped))).get("bin"));
    }

    @Test
    void depthSliceAndEncoding() throws Exception {
        for (DatagramConverter converter : new DatagramConverter[] {new TibrvdDatagramConverter(),
                new NutshellDatagramConverter(), new IonConverter(), new IonConverter(true)}) {
            byte[] bytes = converter.serialize(sample(false));
            Map shallow = converter.deserialize(bytes, 1);
            SerializedDatagram inner = assertInstanceOf(SerializedDatagram.class, shallow.get("inner"), converter.getClass().getName());
            assertEquals("ünïcode ✓", converter.deserialize(inner.getBytes()).get("name"));

            byte[] padded = new byte[bytes.length + 3];
            System.arraycopy(bytes, 0, padded, 2, bytes.length);
            Map slice = converter instanceof TibrvdDatagramConverter ? TibrvdDatagramConverter.deserialize(padded, 2, bytes.length)
                    : converter instanceof IonConverter ? IonConverter.deserialize(padded, 2, bytes.length)
                    : NutshellDatagramConverter.deserialize(padded, 2, bytes.length);
            assertRoundTrip(sample(false), slice);
        }

        Map<String, Object> latin = Map.of("names", List.of("café", "naïve"), "name", "çà");
        TibrvdDatagramConverter tibrvd = new TibrvdDatagramConverter();
        byte[] bytes = tibrvd.serialize(latin, "ISO-8859-1");
        assertEquals(latin, tibrvd.deserialize(bytes, Integer.MAX_VALUE, "ISO-8859-1"));
        assertEquals(-1, new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("caf\u00c3"));
    }

    @Test
    void malformedBuffersAreDecodingErrors() throws Exception {
        for (DatagramConverter converter : new DatagramConverter[] {new TibrvdDatagramConverter(),
                new NutshellDatagramConverter(), new IonConverter(), new IonConverter(true), new ReverseIonConverter()}) {
            byte[] bytes = converter.serialize(sample(false));
            byte[] cut = Arrays.copyOf(bytes, bytes.length / 2);
            assertThrows(DatagramConverter.DecodingException.class, () -> converter.deserialize(cut), converter.getClass().getName());
        }
        assertThrows(DatagramConverter.EncodingException.class,
                () -> new TibrvdDatagramConverter().serialize(Map.of("mixed", List.of("a", 1))));
        javax.jms.JMSException unsupported = assertThrows(javax.jms.JMSException.class,
                () -> ObjectTransform.mapToByteArray(Map.of("outer", Map.of("inner", new Object()))));
        String message = unsupported.getMessage();
        assertTrue(message.startsWith("Field outer") && message.contains("inner"), message);
        assertEquals(message, unsupported.getMessage());
    }

    @Test
    void ionTextReadsStringEscapesAndRefusesUnknownOnes() throws Exception {
        IonConverter ion = new IonConverter(true);
        String text = "$ion_1_0 {s:\"Z\\xfcrich \\U0001f600 \\u00e9\\a\\b\\t\\n\\f\\r\\v\\?\\0\\'\\\"\\/\\\\ a\\\nb\"}";
        assertEquals("Z\u00fcrich \ud83d\ude00 \u00e9\u0007\b\t\n\f\r\u000b?\0'\"/\\ ab",
                ion.deserialize(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)).get("s"));
        assertThrows(DatagramConverter.DecodingException.class, () -> ion.deserialize("{s:\"\\q\"}".getBytes()));
    }
}
