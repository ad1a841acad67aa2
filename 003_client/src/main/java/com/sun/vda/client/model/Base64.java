/*
 * Converts between byte arrays and standard Base64 text using the 64-character alphabet and '='
 * padding. The static initializer builds a reverse lookup table from the alphabet before either
 * method runs. encode reads the alphabet directly and decode reads only the reverse table, so the
 * two must stay consistent.
 */
package com.sun.vda.client.model;

import java.util.Arrays;

/**
 * Base64 encoding and decoding.
 */
public class Base64 {

    /** the array encoding is constructed from */
    public static final String BASE_64_ENCODING =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** the character used to encode the padding */
    public static final char PADDING_ENCODING = '=';

    /** the Array used for decoding */
    public static final byte[] BASE_64_DECODING = new byte[128];

    // static initializer for the decode array
    static {
        // Every slot starts at -1, so decode rejects any ASCII character outside the alphabet,
        // including '='.
        Arrays.fill(BASE_64_DECODING, (byte) -1);
        for (int i = 0; i < 64; i++) {
            // Maps each alphabet character back to its 6-bit index, for example 'A' to 0 and '/'
            // to 63.
            BASE_64_DECODING[BASE_64_ENCODING.charAt(i)] = (byte) i;
        }
    }

    /**
     * Encode the given byte array into a BASE64 encoded string.
     *
     * @param plain
     *      The plain byte array.
     *
     * @return
     *      The encoded string.
     */
    public static String encode(byte[] plain) {
        StringBuilder sb = new StringBuilder();
        int length = plain.length;
        // Number of output characters that carry data; the rest of the last group becomes padding.
        // For 1 byte this is (4+2)/3 = 2, so the group ends in '=='. For 2 bytes it is 3, giving
        // one '='. For 3 bytes it is 4, giving no padding.
        int maxchar = (length * 4 + 2) / 3;
        int i = 0;
        int c = 0;
        while (i < length) {
            int a = plain[i++] & 0xff;
            // Missing bytes of a short final group count as zero so the shifts below still work;
            // the characters they produce are replaced by padding.
            int b = (i < length) ? plain[i++] & 0xff : 0;
            int d = (i < length) ? plain[i++] & 0xff : 0;

            int trip = a >>> 2;
            sb.append(BASE_64_ENCODING.charAt(trip));
            c++;

            trip = ((a & 3) << 4) | (b >>> 4);
            sb.append(BASE_64_ENCODING.charAt(trip));
            c++;

            trip = ((b & 0xf) << 2) | (d >>> 6);
            sb.append((c < maxchar) ?
                        BASE_64_ENCODING.charAt(trip) : PADDING_ENCODING);
            c++;

            trip = (d & 0x3f);
            sb.append((c < maxchar) ?
                        BASE_64_ENCODING.charAt(trip) : PADDING_ENCODING);
            c++;
        }

        return sb.toString();
    }

    /**
     * Decode the given BASE64 encoded string.
     *
     * @param base64
     *      The encoded string.
     *
     * @return
     *      The byte array holding the decoded data.
     */
    public static byte[] decode(String base64) {

        int length = base64.length();
        if (length % 4 != 0) {
            throw new IllegalArgumentException
                    ("Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Trailing '=' characters are dropped before the output is sized. A 4-character input
        // ending in '==' leaves 2 data characters, so olen = 2*3/4 = 1 byte.
        while (length > 0 && base64.charAt(length - 1) == PADDING_ENCODING) {
            length--;
        }
        int olen = (length * 3) / 4;
        byte[] bout = new byte[olen];
        int i = 0;
        int opos = 0;
        while (i < length) {
            int c0 = base64.charAt(i++);
            int c1 = base64.charAt(i++);
            // A short final group is filled with 'A', whose table value is 0, so the extra bits
            // decode as zero and the olen checks below keep them out of the output.
            int c2 = (i < length) ? base64.charAt(i++) : 'A';
            int c3 = (i < length) ? base64.charAt(i++) : 'A';
            // Characters above 127 would index past the 128-entry table, so they are rejected
            // before the lookup.
            if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                throw new IllegalArgumentException
                    ("Illegal character in Base64 encoded data.");
            }
            int b0 = BASE_64_DECODING[c0];
            int b1 = BASE_64_DECODING[c1];
            int b2 = BASE_64_DECODING[c2];
            int b3 = BASE_64_DECODING[c3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException
                    ("Illegal character in Base64 encoded data.");
            }
            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            bout[opos++] = (byte) o0;
            if (opos < olen) {
                bout[opos++] = (byte) o1;
            }
            if (opos < olen) {
                bout[opos++] = (byte) o2;
            }
        }

        return bout;
    }
}
