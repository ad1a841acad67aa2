/*
 * Holds one terminal-server session as parsed from qwinsta output by WSManTSConnection, which
 * fills every field through the constructor and matches filters against id, user name and server.
 */
package com.sun.vda.service.ts;

public class TSSession {
    private String mId;
    private String mUsername;
    /**
     * Either TSSessionStateActive, TSSessionStateDisconnected, or empty when no state token was
     * recognised.
     */
    private String mState;
    private String mServer;

    public TSSession(String id, String username, String state, String server) {
        mId = id;
        mUsername = username;
        mState = state;
        mServer = server;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

}
