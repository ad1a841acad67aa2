// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the principal type of system users; its class keys their access controllers.
package com.sun.cacao.agent.auth;

/**
 * Principal type of system users.
 */
public final class UserPrincipal {
    private UserPrincipal() {
    }
}
