// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// holds the access controllers that modules register, per principal type.
package com.sun.cacao.agent.auth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The access controllers per principal type, and the kinds of access.
 */
public class AccessControlDispatcher {
    private static final Map<Class<?>, List<AccessController>> sPrincipalMap = new HashMap<>();

    static {
        sPrincipalMap.put(UserPrincipal.class, new CopyOnWriteArrayList<>());
    }

    private AccessControlDispatcher() {
    }

    /**
     * Returns the map from principal type to its list of access controllers; modules add to and
     * remove from the lists.
     */
    public static Map<Class<?>, List<AccessController>> getPrincipalMap() {
        return sPrincipalMap;
    }

    public static boolean isReadAction(AccessControlActionEnum action) {
        return action.mReadAction;
    }
}
