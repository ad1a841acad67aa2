package com.oracle.sgd.vsbim;

/**
 * Defines the different types of policy for loadbalancing.
 */
public enum LoadBalancingPolicyEnum
{
    /**
     * Represents the round-robin policy.
     */
    ROUND_ROBIN,
}
