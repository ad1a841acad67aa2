/*
 * Encrypts and decrypts strings with password-based encryption and writes the ciphertext as
 * lowercase hex, so it fits a text column. The constructor builds the key and the cipher once from
 * fixed constants. Every encrypt or decrypt call reinitialises that shared Cipher, so threads
 * sharing one instance should go through the synchronized variants. Failures inside encrypt or
 * decrypt are logged and give null instead of an exception.
 */
package com.sun.vda.service.persistence;

import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PersistentPBECipher {
    private static Logger mLogger =
        Logger.getLogger(PersistentPBECipher.class.getName());

    private PBEKeySpec mPBEKeySpec;

    private PBEParameterSpec mPBEParamSpec;

    private Cipher mCipher;

    private SecretKey mKey;

    private static final byte[] SALT = {
        (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04,
        (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08};
    private static final int ITERATION_COUNT = 20000;
    private static final String ENCRYPTION_ALGORITHM = "PBEWithMD5AndDES";
    private static final String ENCRYPTION_PASSWORD =
        "ENCRYPTION_PASSWORD_PLACEHOLDER";

    /**
     * Any setup failure, such as the algorithm being unavailable, is logged and rethrown as a
     * RuntimeException, so no half-built instance is returned.
     */
    public PersistentPBECipher() {
        try {
            mPBEParamSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);
            mPBEKeySpec = new PBEKeySpec(ENCRYPTION_PASSWORD.toCharArray());
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(
                ENCRYPTION_ALGORITHM);
            mKey = keyFac.generateSecret(mPBEKeySpec);

            mCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        } catch (Exception e) {
            mLogger.severe("Couldn't instantiate PersistentPBECipher");
            mLogger.throwing(getClass().getName(), "<init>", e);
            throw new RuntimeException("Error initializing PersistentPBECipher");
        }
    }

    /**
     * Turns the text into bytes with the platform default charset, and decrypt rebuilds the string
     * with that same default, so both ends must share it. A null input ends in the catch block and
     * yields null.
     */
    public String encrypt(String clearText) {
        String result = null;
        try {
            mCipher.init(Cipher.ENCRYPT_MODE, mKey, mPBEParamSpec);
            byte[] cipherText = mCipher.doFinal(clearText.getBytes());
            result = byteArrayToHexString(cipherText);
        } catch (Exception e) {
            mLogger.throwing(getClass().getName(), "decrypt", e);
        }
        return result;
    }

    public String decrypt(String cipherText) {
        String result = null;
        // Runs outside the try, so a null cipherText throws instead of returning null.
        byte[] cipherData = hexStringToByteArray(cipherText);
        try {
            mCipher.init(Cipher.DECRYPT_MODE, mKey, mPBEParamSpec);
            byte[] clearText = mCipher.doFinal(cipherData);
            result = new String(clearText);
        } catch (Exception e) {
            mLogger.throwing(getClass().getName(), "decrypt", e);
        }
        return result;
    }

    public synchronized String encryptSynchronized(String clearText) {
        return encrypt(clearText);
    }

    public synchronized String decryptSynchronized(String cipherText) {
        return decrypt(cipherText);
    }

    /**
     * Lowercases the input and reads two hex digits per byte, high digit first. Any other
     * character makes the method return null, and an odd trailing digit is dropped. Example: "A3"
     * becomes "a3"; 'a' gives 10 << 4 = 0xA0, '3' adds 3, and the stored byte is 0xA3.
     */
    private byte[] hexStringToByteArray(String hex) {
        String tmpStr = hex.toLowerCase();
        char[] hexChar = tmpStr.toCharArray();
        byte[] bArray = new byte[tmpStr.length() / 2];
        byte tmpByte = 0;
        byte shift = 4;
        int k = 0;
        for (int i = 0; i < hexChar.length; i++) {
            char c = hexChar[i];
            switch (c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    tmpByte |= c - 48 << shift;
                    break;
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    tmpByte |= c - 97 + 10 << shift;
                    break;
                default:
                    return null;
            }
            // shift alternates between 4 and 0. It returns to 4 only after the low digit, which is
            // the moment the byte is stored.
            shift = (byte) ((shift + 4) % 8);
            // the byte is complete once both nibbles have been read
            if (shift != 0) {
                bArray[k++] = tmpByte;
                tmpByte = 0;
            }
        }
        return bArray;
    }

    private String byteArrayToHexString(byte[] clearText) {
        StringBuffer result = new StringBuffer(clearText.length * 2);
        for (int i = 0; i < clearText.length; i++) {
            // Masks to 0..255 so negative bytes print as two digits, and values below 0x10 get a
            // leading zero. For example 0x05 becomes "05" and -93 becomes "a3".
            int tmp = (int)clearText[i] & 0xff;
            if (tmp < 0x10) {
                result.append("0");
            }
            result.append(Long.toString(tmp, 16));
        }
        return result.toString();
    }
}
