/*
 * Makes a 12-byte random identifier per instance and renders it as 20 characters from a 32-symbol
 * alphabet, five bits per character. externalize accepts only the TWENTY_CHARS_STRING format and
 * hands off to asBase32String, which maps the values from encodeToFiveBitInts through
 * base32ForwardMap.
 */
package amazon.platform.jms;

import java.util.concurrent.ThreadLocalRandom;

public class AmzId {

    public static final String TWENTY_CHARS_STRING = "TWENTY_CHARS_STRING";
    
    private static final char[] base32ForwardMap
      = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    
    private static final char[] base32ReverseMap = new char[256];
    static {
        for (int i = 32; --i >= 0; ) {
            base32ReverseMap[base32ForwardMap[i]] = (char) i;
        }
        base32ReverseMap[ 'O'] = base32ForwardMap[0];
        base32ReverseMap[ 'I'] = base32ForwardMap[1];
        base32ReverseMap[ 'L'] = base32ForwardMap[1];
        base32ReverseMap[ 'U'] = base32ForwardMap[27];
        // Lowercase letters get the same entries as their uppercase forms, so lookups ignore case.
        for (int i='a'; i<='z'; i++) {
            base32ReverseMap[i] = base32ReverseMap[Character.toUpperCase((char) i)];
        }
    }
    
    private byte[] bytes = new byte[12];

    public AmzId() {
        // ThreadLocalRandom avoids contention between threads, and the bytes stay fixed for the
        // life of the instance.
        ThreadLocalRandom.current().nextBytes(bytes);
    }

    public String externalize(String format) {
        // A null format throws NullPointerException from equals, and any other unknown format
        // throws RuntimeException.
        if (format.equals(TWENTY_CHARS_STRING)) {
            return asBase32String();
        }
        throw new RuntimeException("Format " + format + " is not supported");

    }
    

    public String asBase32String() {
        int[] buf = encodeToFiveBitInts();
        StringBuilder s = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            s.append(base32ForwardMap[buf[i]]);
        }
        return s.toString();
    }
    
    private int[] encodeToFiveBitInts() {
        // Splits the first 100 bits of the byte array, least significant bit
        // of bytes[0] first, into 20 consecutive 5 bit values.
        final int chars = 20;
        final int bits = 5;
        final int numBytes = 12;
        int[] output = new int[chars];

        // Example: i = 3 starts at bit 15, so fromIndex is 1 and shiftBits is 7, and the group
        // takes the top bit of bytes[1] and the low four bits of bytes[2].
        for (int i = 0; i < chars; i++) {
            // byte holding the first bit of this 5 bit group
            int fromIndex = (i * bits)/8;
            // position of that bit within the byte
            int shiftBits = (i * bits) % 8;
            int fromByte = Byte.toUnsignedInt(bytes[fromIndex]);

            // the group may continue into the next byte
            if (fromIndex < numBytes -1) {
                int nextByte = Byte.toUnsignedInt((bytes[fromIndex+1]));
                fromByte |= (nextByte << 8);
            }

            output[i] = (fromByte >> shiftBits) & 0x1f;
        }
        return output;
    }

    
}
