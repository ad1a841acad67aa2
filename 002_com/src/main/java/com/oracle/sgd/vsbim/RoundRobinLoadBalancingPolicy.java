/*
 * Hands out balance members in a fixed rotation, skipping any member not in the caller's list of
 * present members. initialise fixes the rotation order. A single index, advanced under the
 * object's lock, carries the position from one loadBalance call to the next.
 */
package com.oracle.sgd.vsbim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the Round Robin loadbalancing policy.
 */
public class RoundRobinLoadBalancingPolicy implements ILoadBalancingPolicy
{
    private static final Logger logger =
            Logger.getLogger(OracleVDIVirtualServerBroker.class.getName());

    /**
     * The set of members to balance between.
     */
    private List<String> balanceMembers;
    /**
     * Position in balanceMembers of the next member to try; it wraps to 0 after the last member.
     */
    private int memberIndex = 0;

    /**
     * Rejects a null or empty list with IllegalArgumentException. Otherwise it keeps its own copy,
     * so later changes to the caller's list leave the rotation unchanged.
     */
    @Override
    public void initialise(final List<String> balanceMembers)
    {
        if (balanceMembers == null || balanceMembers.isEmpty())
        {
            logger.log(Level.SEVERE,
                    "No servers provided.  Cannot perform loadbalancing!");
            throw new IllegalArgumentException("Empty container provided.");
        }

        logger.log(Level.FINE,
                "Initialising Round-robin loadbalancing policy with hosts: {0}",
                balanceMembers);
        // Copy members list.
        this.balanceMembers = new ArrayList<String>(balanceMembers);
        Collections.copy(this.balanceMembers, balanceMembers);
    }

    @Override
    public synchronized String loadBalance(final List<String> presentMembers)
    {
        if (presentMembers == null || presentMembers.isEmpty())
        {
            throw new IllegalArgumentException("Empty container provided.");
        }
        if (this.balanceMembers == null || this.balanceMembers.isEmpty())
        {
            throw new IllegalStateException(
                    "No hosts to loadbalance between.");
        }
        logger.log(Level.FINE,
                "Performing balance member selection from the following " +
                        "members: {0}",
                        presentMembers);

        // The walk stops when it returns to this index, so each member is tried at most once per
        // call.
        final int startMemberIndex = this.memberIndex;
        logger.log(Level.FINEST, "Search start index: {0}", startMemberIndex);
        do
        {
            final String currentMember = this.balanceMembers.get(this.memberIndex);
            logger.log(Level.FINEST, "Member[{0}] = {1}",
                    new Object[] {this.memberIndex, currentMember});

            // The index moves before the presence test, so the next call starts after the member
            // returned. Example: members [a, b, c], index 0, present [b, c]: a is skipped (index
            // 1), b is returned (index 2), and the next call starts at c.
            if (this.memberIndex == this.balanceMembers.size() - 1)
            {
                this.memberIndex = 0;
            }
            else
            {
                this.memberIndex++;
            }
            logger.log(Level.FINEST, "Member Index is now {0}",
                    this.memberIndex);
            // Matching uses the list's equals comparison, so a present member must equal a balance
            // member exactly.
            if (presentMembers.contains(currentMember))
            {
                logger.log(Level.FINE,
                        "Member chosen: {0}", currentMember);
                return currentMember;
            }
        } while (this.memberIndex != startMemberIndex);
        // A full circle found no balance member in the present list, and the index is back where
        // it started.
        logger.log(Level.SEVERE,
                "Available members ({0}) did not match members of this " +
                "loadbalancing policy ({1}).",
                new Object[] {presentMembers, this.balanceMembers});
        throw new IllegalArgumentException(
                "List of members specified did not match any members of this " +
                        "Load Balancing Policy.");

    }

    /**
     * This policy does not offer the argument-free form, and this method always throws.
     */
    @Override
    public String loadBalance() {
        logger.log(Level.SEVERE, "Unsupported loadBalance() method called.");
        throw new UnsupportedOperationException("Not supported for this policy.");
    }
    
}
