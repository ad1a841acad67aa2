/*
 * Holds the login state shared across the client: user name, domain, an encoded password and the
 * command-line Options. A single instance is reached through getCurrent. restoreContext can
 * replace it with a copy passed in as Base64 text of a Java-serialized Context, which is what
 * serializeContext produces. The password is stored in a reversible dot-separated form and turned
 * back into characters on each getPassword.
 */
package com.sun.vda.client.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Context information to be used throughout the several parts of the client.
 */
public class Context implements Serializable {

    private String mUserName;
    private char[] mPassword;
    private String mDomain;
    private Options mOptions;
    
    public void setUserName(String userName) {
        mUserName = userName;
    }
    
    public String getUserName() {
        return mUserName;
    }
    
    public void setPassword(char[] password) {
        // Stored encoded: for example, characters with codes 97 and 98 become the characters of
        // "97.98". A null password and an empty password both encode to an empty array.
        mPassword = encrypt(password);
    }
    
    public char[] getPassword() {
        // Builds a new array on each call. An empty stored value comes back as null, so callers
        // must handle null even after setPassword.
        return decrypt(mPassword);
    }
    
    public void setDomain(String domain) {
        mDomain = domain;
    }
    
    public String getDomain() {
        return mDomain;
    }

    public String getUserId() {
        String result = null;

        // Gives "name@domain" only when both parts are set; otherwise it returns the bare user
        // name, which may be null.
        if ((mDomain != null) && (mUserName != null)) {
            StringBuilder builder = new StringBuilder(mUserName);
            builder.append("@");
            builder.append(mDomain);
            result = builder.toString();
        } else {
            result = mUserName;
        }

        return result;
    }

    // TODO: This should be encrypted
    public String getTokenID() {
        String result = null;

        if (mOptions != null) {
            result = mOptions.getTokenID();
        }

        return result;
    }
    
    public void setOptions(Options options) {
        // Only the first Options object is kept; later calls have no effect.
        if (mOptions == null) {
            mOptions = options;
        }
    }
    
    public Options getOptions() {
        return mOptions;
    }
    
    /**
     * Options survive a reset; only the login fields are cleared.
     */
    public void reset() {
        mUserName = null;
        mPassword = null;
        mDomain = null;
    }
    
    //******************** Singleton behaviour ******************** 
    
    private static Context mCurrentContext;
    
    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized Context getCurrent() {
        if (mCurrentContext == null) {
            mCurrentContext = new Context();
        }
        
        return mCurrentContext;
    }
    
    //******************** Serialization stuff ********************

    /**
     * Serializes the context and returns the result as a String.
     * 
     * @return
     *      The serialized Context.
     *
     * @throws IOException if the serialization fails
     */
    public String serializeContext() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bOut);
        // Writes the whole object graph, including the Options; the static singleton field is not
        // part of it.
        out.writeObject(this);
        out.close();
        bOut.close();

        return Base64.encode(bOut.toByteArray());
    }

    /**
     * Restore the Context object from a serialized form.
     *
     * @param serializedCtx The serialized Context.
     * 
     * @throws IOException
     */
    public static Context restoreContext(String serializedCtx) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(serializedCtx));
        ObjectInputStream in = new ObjectInputStream(bin) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Deserialization resolves only Context, Options, char[] and String; any other
                // class in the stream stops the read with InvalidClassException.
                if (!name.equals(Context.class.getName())
                        && !name.equals(Options.class.getName())
                        && !name.equals(char[].class.getName())
                        && !name.equals(String.class.getName())) {
                    throw new InvalidClassException(name,
                            "Unexpected class in serialized context");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            // The decoded object becomes the shared instance. If a class cannot be found, the
            // stack trace is printed and the previous instance is kept and returned.
            mCurrentContext = (Context) in.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return mCurrentContext;
    }

    private char[] encrypt(char[] p) {
        // FIXME
        // Quick and dirty hack to hide the password
        StringBuilder builder = new StringBuilder();
        if (p != null) {
            for (int i = 0; i < p.length; i++) {
                if (i != 0) {
                    builder.append(".");
                }
                // Each character is written as its decimal code, with dots between codes.
                builder.append((int) p[i]);
            }
        }
        return builder.toString().toCharArray();
    }

    //******************** public static methods ********************
    public static char[] decrypt(char[] p) {
        // FIXME
        // Quick and dirty hack to bring back the plain text password
        char[] result = null;
        if (p != null) {
            String ps = new String(p);
            if (ps.length() > 0) {
                // Each dot-separated part is parsed back into one character code.
                String[] parts = ps.split("\\.");
                if (parts.length > 0) {
                    result = new char[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        try {
                            result[i] = (char) Integer.parseInt(parts[i]);
                        } catch (NumberFormatException e) {
                            // FIXME: This isn't good practice.
                        }
                    }
                }
            }
        }

        return result;
    }
}
