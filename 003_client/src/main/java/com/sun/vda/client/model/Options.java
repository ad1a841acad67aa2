/*
 * Parses the client's command-line arguments into fields that are read later through getters, for
 * example by Connection for host and port. Options that take a value read the next argument, and
 * flags just set a boolean. The context option instead reads a serialized Context from standard
 * input and installs it as the shared Context. An unknown option or a missing value stops parsing
 * with a ClientException. Instances are Serializable and travel inside a serialized Context.
 */
package com.sun.vda.client.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * Command line options used to start the VDA.
 */
public class Options implements Serializable {

    public static final String OPTION_USER = "-u";
    public static final String OPTION_USER_DEPRECATED = "-m";
    public static final String OPTION_USER_LONG = "--username";

    public static final String OPTION_TOKEN = "-t";
    public static final String OPTION_TOKEN_LONG = "--token";

    public static final String OPTION_PORT = "-p";
    public static final String OPTION_PORT_LONG = "--port";

    public static final String OPTION_HOST = "-s";
    public static final String OPTION_HOST_LONG = "--server";

    public static final String OPTION_CONTEXT = "-c";
    public static final String OPTION_CONTEXT_LONG = "--context";

    public static final String OPTION_POOL = "-P";
    public static final String OPTION_POOL_LONG= "--Pool";

    public static final String OPTION_SESSION_TIMEOUT = "-e";
    public static final String OPTION_SESSION_TIMEOUT_LONG = "--expire-session";

    public static final String OPTION_DEFAULT_DOMAIN = "-d";
    public static final String OPTION_DEFAULT_DOMAIN_LONG = "--default-domain";

    public static final String OPTION_DOMAIN_LIST = "-l";
    public static final String OPTION_DOMAIN_LIST_LONG = "--list-of-domains";

    public static final String OPTION_SHOW_PASSWORD_FIELD = "-w";
    public static final String OPTION_SHOW_PASSWORD_FIELD_LONG = "--show-password-field";

    public static final String OPTION_HIDE_USER_FIELD = "-h";
    public static final String OPTION_HIDE_USER_FIELD_LONG = "--no-username-field";

    public static final String OPTION_HIDE_DOMAIN_FIELD = "-o";
    public static final String OPTION_HIDE_DOMAIN_FIELD_LONG = "--no-domain-field";
    
    public static final String OPTION_EDITABLE_USER_FIELD = "-a";
    public static final String OPTION_EDITABLE_USER_FIELD_LONG = "--allow-username-editing";

    public static final String OPTION_RESOURCES_DIR = "-R";
    public static final String OPTION_RESOURCES_DIR_LONG = "--resources-folder";

    /**
     * A null field means the option was not given.
     */
    private String mUserName = null;
    private String mTokenID = null;
    private String mHost = null;
    /**
     * Kept unless the session timeout option overrides it.
     */
    private int mSessionTimeout = 180;

    /**
     * -1 marks an unset port; Connection treats any value of 0 or below as unset and falls back to
     * the port file.
     */
    private int mPort = -1;
    private String mPoolName = null;
    private String mDefaultDomain = null;
    private String mDomainList = null;

    private String mResourcesDir = null;
    private boolean mShowPasswordField = false;
    private boolean mHideDomainField = false;
    private boolean mHideUsernameField = false;
    private boolean mEditableUsernameField = false;

    public void parseArgs(String[] args) throws ClientException {
        int i = 0;
        // Value options call a getter with the current index and post-increment it, then the
        // shared i++ at the end of the loop skips past the value. For {"-p", "4000"}, i goes from
        // 0 to 1 inside the branch and to 2 at the bottom.
        while (i < args.length) {
            String opt = args[i];

            // The short, long and deprecated user forms all set the same field; a repeated option
            // keeps its last value.
            if (opt.equals(OPTION_USER) || opt.equals(OPTION_USER_LONG)
                || opt.equals(OPTION_USER_DEPRECATED)) {

                mUserName = getOptionValue(args, i++);
            } else if (opt.equals(OPTION_TOKEN) || opt.equals(OPTION_TOKEN_LONG)) {
                mTokenID = getOptionValue(args, i++);
            } else if (opt.equals(OPTION_PORT) || opt.equals(OPTION_PORT_LONG)) {
                mPort = getIntValue(args, i++);
            } else if (opt.equals(OPTION_HOST) || opt.equals(OPTION_HOST_LONG)) {
                mHost = getOptionValue(args, i++);
            } else if (opt.equals(OPTION_CONTEXT) || opt.equals(OPTION_CONTEXT_LONG)) {
                // This option takes no argument from args; its value is one line read from
                // standard input.
                try {
                    String serializedCtx = readOptionValueFromStdin();

                    // An empty or missing line leaves the current Context untouched.
                    if ((serializedCtx != null) && (serializedCtx.length() > 0)) {
                        // Restore Context object from serialized form
                        Context.restoreContext(serializedCtx);
                    }
                } catch (IOException e) {
                    // A read failure is only reported, and parsing continues with the next
                    // argument.
                    System.err.println("Could not read context information: "+e.getMessage());
                }
            } else if (opt.equals(OPTION_POOL) || opt.equals(OPTION_POOL_LONG)) {
                
                mPoolName = getOptionValue(args, i++);

            } else if (opt.equals(OPTION_DEFAULT_DOMAIN)
                    || opt.equals(OPTION_DEFAULT_DOMAIN_LONG)) {
                
                mDefaultDomain = getOptionValue(args, i++);

            } else if (opt.equals(OPTION_DOMAIN_LIST)
                    || opt.equals(OPTION_DOMAIN_LIST_LONG)) {
                
                mDomainList = getOptionValue(args, i++);

            } else if (opt.equals(OPTION_SESSION_TIMEOUT)
                    || opt.equals(OPTION_SESSION_TIMEOUT_LONG)) {
                // Replaces the default of 180; the value is parsed the same way as the port.
                mSessionTimeout = getIntValue(args, i++);
            } else if (opt.equals(OPTION_RESOURCES_DIR)
                    || opt.equals(OPTION_RESOURCES_DIR_LONG)) {
                mResourcesDir = getOptionValue(args, i++);
            } else if (opt.equals(OPTION_SHOW_PASSWORD_FIELD)
                    || opt.equals(OPTION_SHOW_PASSWORD_FIELD_LONG)) {
                // Flags consume no value, so only the i++ at the end of the loop advances past
                // them.
                mShowPasswordField = true;
            } else if (opt.equals(OPTION_HIDE_USER_FIELD)
                    || opt.equals(OPTION_HIDE_USER_FIELD_LONG)) {
                mHideUsernameField = true;
            } else if (opt.equals(OPTION_EDITABLE_USER_FIELD) 
                    || opt.equals(OPTION_EDITABLE_USER_FIELD_LONG)) {
                mEditableUsernameField = true;
            } else if (opt.equals(OPTION_HIDE_DOMAIN_FIELD) 
                    || opt.equals(OPTION_HIDE_DOMAIN_FIELD_LONG)) {
                mHideDomainField = true;
            } else {
                Object[] messageParam = new Object[1];
                messageParam[0] = opt;
                // Any argument not matched above, including a stray value, stops parsing.
                throw new ClientException("Unsupported option ''{0}''.", messageParam);
            }

            i++;
        }
    }

    private String readOptionValueFromStdin() throws IOException {
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(System.in));
            // Closing the reader also closes System.in, so standard input can be read only once
            // per run.
            return in.readLine();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private String getOptionValue(String[] args, int i) throws ClientException {
        // The value is the argument right after the option at index i. An option given as the last
        // argument has no value and throws with the option name as its parameter.
        if ((i + 1) < args.length) {
            return args[i + 1];
        }

        // Only used for the error message
        Object[] messageParam = new Object[1];
        messageParam[0] = args[i];

        throw new ClientException("Value required for ''{0}''.", messageParam);
    }

    private int getIntValue(String[] args, int i) throws ClientException {
        // A non-numeric value makes Integer.parseInt throw NumberFormatException out of parseArgs.
        return Integer.parseInt(getOptionValue(args, i));
    }

    public String getUserName() {
        return mUserName;
    }

    public String getTokenID() {
        return mTokenID;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getPoolName() {
        return mPoolName;
    }

    public String getDefaultDomain() {
        return mDefaultDomain;
    }

    public int getSessionTimeout() {
        return mSessionTimeout;
    }

    public String getDomainList() {
        return mDomainList;
    }

    public boolean showPasswordField() {
        return mShowPasswordField;
    }
    
    public boolean isUsernameFieldEditable() {
        return mEditableUsernameField;
    }

    public boolean hideUsernameField() {
        return mHideUsernameField;
    }
    
    public boolean hideDomainField() {
        return mHideDomainField;
    }

    /**
     * Null unless the resources-folder option was given.
     */
    public String getResourcesFolder() {
        return mResourcesDir;
    }
}
