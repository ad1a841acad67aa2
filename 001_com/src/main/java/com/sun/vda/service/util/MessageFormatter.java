/*
 * Looks up message patterns by key in a fixed resource bundle and, when arguments are given, fills
 * them in with MessageFormat. The two getMessage overloads always use English, while
 * getMessageForLocale takes any locale. A key with no bundle entry, or a bundle that cannot be
 * found, yields the key itself, so callers always get a string back.
 */
package com.sun.vda.service.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageFormatter {

    /** The default location of the ResourceBundle */
    private static final String DEFAULT_RESOURCE_BUNDLE =
            "com.sun.vda.service.resources.ErrorMessages";

    /**
     * Gets a formatted message for a specified key.
     *
     * @param key The key for the message without any detailed information
     * @return The message String
     */
    public static String getMessage(String key) {
        // Null arguments skip formatting, so the pattern is returned as stored, with any braces
        // and apostrophes left unprocessed.
        return getMessageForLocale(key, null, Locale.ENGLISH);
    }

    /**
     * Gets the message for a specified key
     *
     * @param key The key for the message
     * @param arguments Arguments to make the message more descriptive
     * @return The message String
     */
    public static String getMessage(String key, Object[] arguments) {
        return getMessageForLocale(key, arguments, Locale.ENGLISH);
    }

    /**
     * Gets the internationalized (icky) message for a specified key, augmented
     * with some additional information.
     *
     * @param key The key for the message
     * @param arguments Arguments to make the message more descriptive
     * @param locale The location to use
     * @return The message String, or the key itself if no message is found
     */
    public static String getMessageForLocale(String key, Object[] arguments,
                                             Locale locale) {
        String pattern = key;

        try {
            ResourceBundle rb = ResourceBundle.getBundle(
                    DEFAULT_RESOURCE_BUNDLE, locale);
            // getBundle and getString both throw MissingResourceException, so a missing bundle and
            // a missing key fall back in the same way.
            pattern = rb.getString(key);
        } catch (MissingResourceException mrex) {
            // fall back to the key itself
        }

        if (arguments != null) {
            // Placeholders such as {0} are replaced from the arguments array, e.g. the pattern
            // "Host {0} failed" with arguments {"a"} gives "Host a failed". A malformed pattern
            // makes this constructor throw IllegalArgumentException, which is not caught here.
            MessageFormat fmt = new MessageFormat(pattern);
            pattern = fmt.format(arguments).toString();
        }

        return pattern;
    }
    
    /**
     * Prevent direct instantiation.
     */
    private MessageFormatter()
    {
        
    }
}
