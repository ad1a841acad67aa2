package com.oracle.sgd.vsbim;

import java.util.List;

/**
 * Provides an interface for objects that can provide loadbalancing decisions.
 */
public interface ILoadBalancingPolicy
{
    /**
     * Performs initialisation required.
     * @param balanceMembers The members to balance between.
     */
    public void initialise(List<String> balanceMembers);

    /**
     * Returns the host to use.
     * @param presentMembers   The available members that may be used.
     * @return A String representing the loadbalanced server.
     */
    public String loadBalance(List<String> presentMembers);
    
    /**
     * Selects a host without a list of present members. RoundRobinLoadBalancingPolicy does not
     * support this and always throws.
     */
    public String loadBalance();
}
