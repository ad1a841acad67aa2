/*
 * Converts bytes to and from standard base-64 text, using the 64-character alphabet and '='
 * padding. encode reads three bytes at a time and emits four characters. decode uses the reverse
 * lookup table built in the static block, strips trailing padding, and turns each group of four
 * characters back into up to three bytes. Both methods are static and share only the two tables.
 */
package com.sun.vda.service.util;

import java.util.Arrays;

/**
 * Implementation of base-64 transformation.
 *
 */
public class Base64
{
    // the characters used in base 64 encoding
    public final static String BASE_64_ENCODING =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    
    // the padding character used in base 64 encoding
    public final static char PADDING_ENCODING = '=';

    /**
     * Reverse lookup indexed by character code. Only ASCII codes fit, so decode rejects any
     * character above 127 before indexing.
     */
    public final static byte[] BASE_64_DECODING = new byte[128];
    static
    {
        // initiliase all positions to invalid
        Arrays.fill(BASE_64_DECODING, (byte) -1);
        // Each alphabet character gets its position, e.g. 'A' maps to 0 and '/' to 63; every other
        // slot stays -1.
        for (int i = 0; i < BASE_64_ENCODING.length(); i++)
        {
            BASE_64_DECODING[BASE_64_ENCODING.charAt(i)] = (byte) i;
        }
    }
    
    /**
     * Encode the plain text into a base 64 string.
     * 
     * @param plainTextBytes the plain text bytes to encode.
     * @return the encoded text.
     */
    public static String encode(byte[] plainTextBytes)
    {
        StringBuilder encodedBuilder = new StringBuilder();

        // Number of meaningful output characters before padding: 1 byte gives 2, 2 bytes give 3
        // and 3 bytes give 4. Output positions at or beyond this count become '='.
        int outputLength = (plainTextBytes.length * 4 + 2) / 3;
        
        int i = 0;
        int k = 0;
        
        while (i < plainTextBytes.length)
        {
            // copy the plain text bytes as unsigned values
            int b0 = (plainTextBytes[i++] & 0xFF);
            // Missing bytes at the end are treated as zero, so the last group still splits into
            // four 6-bit values.
            int b1 = i < plainTextBytes.length ? (plainTextBytes[i++] & 0xFF) : 0;
            int b2 = i < plainTextBytes.length ? (plainTextBytes[i++] & 0xFF) : 0;
            
            // Splits the 24 bits of b0, b1 and b2 into four 6-bit alphabet indexes, most
            // significant first.
            int v0 = b0 >>> 2;
            int v1 = ((b0 & 3) << 4) | (b1 >>> 4);
            int v2 = ((b1 & 0xF) << 2) | (b2 >>> 6);
            int v3 =  b2 & 0x3F;
        
            encodedBuilder.append(BASE_64_ENCODING.charAt(v0));
            // k counts the output characters written so far, and only the third and fourth
            // characters of a group can be padding. For example, a single input byte gives
            // outputLength 2, so the tests at k 2 and 3 both fail and the group ends "==".
            k++;            
            encodedBuilder.append(BASE_64_ENCODING.charAt(v1));
            encodedBuilder.append(++k < outputLength ? BASE_64_ENCODING.charAt(v2) : PADDING_ENCODING);
            encodedBuilder.append(++k < outputLength ? BASE_64_ENCODING.charAt(v3) : PADDING_ENCODING);
            k++;
        }
        
        return encodedBuilder.toString();
    }
    
    
    /**
     * Decode base 64 encoded string.
     * 
     * @param base64Text the base 64 encoded data.
     * @return the bytes of the decoded data.
     * @throws IllegalArgumentException if the base 64 text is malformed.
     */
    public static byte[] decode(String base64Text)
    {
        int inLength = base64Text.length();
        
        // Rejects unpadded input up front, so every group except possibly the last holds four
        // characters.
        if ((inLength % 4) != 0)
        {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        
        // find the end of the text (i.e. ignoring padding characters)
        while (inLength > 0 && base64Text.charAt(inLength - 1) == PADDING_ENCODING)
        {
            inLength--;
        }
        
        // The stripped length times 3/4 gives the byte count, e.g. "QQ==" leaves 2 characters and
        // yields 1 byte.
        int outLength = (inLength * 3) / 4;
        byte[] plainText = new byte[outLength];
        
        int i;
        int j = 0;
        
        for (i = 0; i < inLength; )
        {
            char c0 = base64Text.charAt(i++);
            char c1 = base64Text.charAt(i++);
            // A stripped padding position is read as 'A', which decodes to zero and adds no bits
            // to the bytes that are kept.
            char c2 = i < inLength ? base64Text.charAt(i++) : 'A';
            char c3 = i < inLength ? base64Text.charAt(i++) : 'A';

            if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127)
            {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            
            byte b0 = BASE_64_DECODING[c0];
            byte b1 = BASE_64_DECODING[c1];
            byte b2 = BASE_64_DECODING[c2];
            byte b3 = BASE_64_DECODING[c3];
            
            if ( b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
            {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            
            // Reassembles four 6-bit values into three 8-bit values; the (byte) casts below drop
            // any bits above the low eight.
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;
            
            plainText[j++] = (byte) o0;

            // Stops once outLength bytes are written, so the zero bits from a short last group are
            // discarded.
            if (j < outLength)
            {
                plainText[j++] = (byte) o1;
            }
            
            if (j < outLength)
            {
                plainText[j++] = (byte) o2;
            }
        }
            
        return plainText;
    }
}
