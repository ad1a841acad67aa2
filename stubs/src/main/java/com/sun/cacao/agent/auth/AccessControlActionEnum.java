// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the kinds of MBean access that access controllers decide on.
package com.sun.cacao.agent.auth;

/**
 * An MBean access; each tells whether it only reads.
 */
public enum AccessControlActionEnum {
    INVOKE(false);

    final boolean mReadAction;

    AccessControlActionEnum(boolean readAction) {
        mReadAction = readAction;
    }
}
