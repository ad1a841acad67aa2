/*
 * Builds the text of one command for the service: the command name, then space-separated
 * name=value pairs in the order append is called. Values are escaped so that spaces and
 * backslashes inside them can't split the pairs. toString gives the finished text, and the Context
 * is only carried along for getContext.
 */
package com.sun.vda.client.model;

public class Request {
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String NEW_PASSWORD = "newpassword";
    public static final String TOKEN = "token";
    public static final String POOL = "pool";
    public static final String DESKTOP = "desktop";

    public static final String ERROR_RESPONSE = "error";

    private static final String KEY_VALUE_SEPARATOR = "=";

    private StringBuilder mBuffer;
    private Context mContext;

    public Request(String command, Context context) {
        mBuffer = new StringBuilder(command);
        mContext = context;
    }

    public Request append(String name, String value) {
        // A null name or value adds nothing, so a missing credential is left out instead of being
        // sent empty.
        if (name != null && value != null) {
            if (mBuffer.length() > 0) {
                mBuffer.append(" ");
            }
            mBuffer.append(name);
            mBuffer.append(KEY_VALUE_SEPARATOR);
            mBuffer.append(encodeParam(value));
        }
        return this;
    }

    /*
     * Convenience overload for values held in a char[], such as passwords.
     */
    public Request append(String name, char[] value) {
        if (value != null) {
            // new String(char[]) copies the characters; after that the value goes through the same
            // null check and escaping as any string.
            return append(name, new String(value));
        } else {
            return this;
        }
    }

    private String encodeParam(String param) {
        String encoded = null;
        if (param != null) {
            // Backslashes are doubled before spaces are escaped, so the backslashes added for
            // spaces aren't doubled again. For example, a b\c becomes a\ b\\c.
            encoded =
                param.replace("\\", "\\\\")
                     .replace(" ", "\\ ");
        }
        return encoded;
    }

    public Context getContext() {
        return mContext;
    }

    public String toString() {
        return mBuffer.toString();
    }
}
