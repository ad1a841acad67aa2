/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: a user name with its password (and new password) for a bind or login.
 */
package com.sun.directoryservices.auth;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;

/**
 * A user name and password. The service account's name (bindName true) is the bind name as it
 * is given; a user's name is a user id that LoginHelper looks up first. System attributes change
 * how the user id is read: "SYSTEM_IGNORE_DOMAIN" drops the part from '@' on.
 */
public class Credential {

    private String mUser;
    private char[] mPassword;
    private char[] mNewPassword;
    private BasicAttributes mSystemAttributes = new BasicAttributes(true);

    public Credential(String user, char[] password, boolean bindName) {
        mUser = user;
        mPassword = password;
    }

    public String getUser() {
        return mUser;
    }

    public char[] getPassword() {
        return mPassword;
    }

    public char[] getNewPassword() {
        return mNewPassword;
    }

    public void setNewPassword(char[] newPassword) {
        mNewPassword = newPassword;
    }

    public void addSystemAttribute(Attribute attr) {
        mSystemAttributes.put(attr);
    }

    public boolean hasSystemAttribute(String id) {
        return mSystemAttributes.get(id) != null;
    }
}
