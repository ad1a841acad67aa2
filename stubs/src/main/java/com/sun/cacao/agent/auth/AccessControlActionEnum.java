// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the kinds of MBean access that access controllers decide on.
package com.sun.cacao.agent.auth;

/**
 * An MBean access; each tells whether it only reads. READ is reading an attribute or calling a
 * getter operation (get..., is...), WRITE setting an attribute or creating or removing an MBean,
 * INVOKE calling any other operation.
 */
public enum AccessControlActionEnum {
    READ(true),
    WRITE(false),
    INVOKE(false);

    final boolean mReadAction;

    AccessControlActionEnum(boolean readAction) {
        mReadAction = readAction;
    }
}
