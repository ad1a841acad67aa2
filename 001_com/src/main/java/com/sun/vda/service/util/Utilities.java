/*
 * Groups static helpers: a flat string form for maps, joins of collections and arrays, and
 * wrappers that pass non-empty text to PersistentPBECipher. serialize writes each entry as key,
 * value class name and value toString, separated by NUL chars, and deserialize rebuilds each value
 * through that class's public String constructor. The two methods must agree on this triple layout
 * and separator. Only values whose class has such a constructor accepting its own toString output
 * come back intact.
 */
package com.sun.vda.service.util;

import com.sun.vda.service.persistence.PersistentPBECipher;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Utilities {

    /**
     * A key or value containing a NUL char would shift the triples when read back.
     */
    private static final String SEPARATOR = new Character((char)0x00).toString();

    public static Hashtable<String, Object> deserialize(String deviceMetaString) {
        if (deviceMetaString == null || deviceMetaString.length() == 0) {
            return new Hashtable<String, Object>();
        }
        Hashtable<String, Object> deviceInfo = new Hashtable<String, Object>();
        // Limit -1 keeps trailing empty strings, so a last entry with an empty value still forms a
        // full triple.
        String[] tokens = deviceMetaString.split(SEPARATOR, -1);
        // Stops when fewer than three tokens remain, dropping a trailing partial entry; tokens
        // "a", "java.lang.Integer", "5" give key a mapped to Integer 5.
        for (int i = 0; i + 2 < tokens.length; i += 3) {
            try {
                String key = tokens[i];
                String type = tokens[i + 1];
                String value = tokens[i + 2];
                deviceInfo.put(key,
                           Class.forName(type)
                           .getConstructor(String.class)
                           .newInstance(value));
            } catch (Exception ex) {
                // An entry whose class is unknown or whose constructor rejects the value is logged
                // and skipped, and later entries still load.
                Logger.getLogger(Utilities.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return deviceInfo;
    }

    public static  String serialize(Hashtable<String, Object> deviceInfo) {

        StringBuffer meta = new StringBuffer();
        try {
            // Sorting the keys makes the output the same for the same content, whatever the hash
            // order.
            TreeSet<String> sortedKeys = new TreeSet<String>(deviceInfo.keySet());
            for(String key : sortedKeys) {
                // The separator goes only between entries, so n entries give 3n tokens.
                if(meta.length() > 0) {
                    meta.append(SEPARATOR);
                }
                meta.append(key)
                    .append(SEPARATOR)
                    .append(deviceInfo.get(key).getClass().getName())
                    .append(SEPARATOR)
                    .append(deviceInfo.get(key).toString());
            }
        } catch (Exception ex) {
            // Any exception, such as a null map, is logged, and the text built so far is returned.
            Logger.getLogger(Utilities.class.getName()).log(Level.SEVERE, null, ex);
        }
        return meta.toString();
    }
 
    /**
     * Join a collection.
     *
     * @param collection collection of elements.
     * @param separator separator to join the elements.
     * @return Joined String `str1`.`str2`...`strN`.
     */
    public static <T> String join(Collection<T> collection, String separator) {
        // A null or empty collection gives ""; otherwise elements follow in iteration order, so 1,
        // 2, 3 with "." gives "1.2.3". A null element throws NullPointerException.
        if (collection == null  || collection.isEmpty()) {
            return "";
        } else {
            Iterator<T> iter = collection.iterator();
            StringBuffer sb = new StringBuffer();
            sb.append(iter.next().toString());
            while (iter.hasNext()) {
                sb.append(separator).append(iter.next().toString());
            }
            return sb.toString();
        }
    }

    /**
     * Join String array.
     *
     * @param strings String array.
     * @param separator separator to join String array.
     * @return Joined String `str1`.`str2`...`strN`.
     */
    public static <T> String join(T[] strings, String separator) {
        if (strings == null || strings.length == 0) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer();
            // Same rule as the collection join, and a null element also throws here.
            sb.append(strings[0].toString());
            for (int i = 1; i < strings.length; ++i) {
                sb.append(separator).append(strings[i].toString());
            }
            return sb.toString();
        }
    }

    /**
     * Join char array.
     *
     * @param chars char array.
     * @param separator separator to join char array.
     * @return Joined String `char1`.`char2`...`charN`.
     */
    public static <T> String join(char[] chars, String separator) {
        // Each char becomes a one-char string, so 'a', 'b' with "-" gives "a-b"; a null array
        // throws when its length is read.
        String[] strings = new String[chars.length];
        for (int i = 0; i < chars.length; i++) {
            strings[i] = chars[i] + "";
        }
        return join(strings, separator);
    }

    /**
     * Join byte array.
     *
     * @param bytes byte array.
     * @param separator separator to join byte array.
     * @return Joined String `byte1`.`byte2`...`byteN`.
     */
    public static <T> String join(byte[] bytes, String separator) {
        String[] strings = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Bytes print as signed decimals, so 0xFF appears as "-1".
            strings[i] = bytes[i] + "";
        }
        return join(strings, separator);
    }

    /**
     * Encrypt plain text
     *
     * @param plainText plain text to be encrypted.
     * @return Cipher text. If input is <code>(null)</code> or empty,
     *         output is the input.
     */
    public static String encrypt(String plainText) {
        String text = plainText;
        // Null or empty text skips the cipher and is returned as is; every other call builds a new
        // cipher.
        if (plainText != null && plainText.length() != 0) {
            PersistentPBECipher cipher = new PersistentPBECipher();
            text = cipher.encrypt(plainText);
        }

        return text;
    }

    /**
     * Decrypt cipher text
     *
     * @param cipherText cipher text to be decrypted.
     * @return Plain text. If input is <code>(null)</code> or empty,
     *         output is input.
     */
    public static String decrypt(String cipherText) {
        String text = cipherText;
        // Mirrors encrypt: null or empty input is returned untouched.
        if (cipherText != null && cipherText.length() != 0) {
            PersistentPBECipher cipher = new PersistentPBECipher();
            text = cipher.decrypt(cipherText);
        }

        return text;
    }
}
