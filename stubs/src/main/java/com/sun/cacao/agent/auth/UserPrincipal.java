// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the principal type of system users; its class keys their access controllers.
package com.sun.cacao.agent.auth;

import java.security.Principal;

/**
 * A system user, the caller of a JMX connection.
 */
public final class UserPrincipal implements Principal {
    private final String mName;

    public UserPrincipal(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }
}
