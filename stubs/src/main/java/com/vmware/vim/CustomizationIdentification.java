/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the network identity (domain) of a Windows guest.
 */
package com.vmware.vim;

/**
 * Holds only joinDomain of the SDK type's fields.
 */
public class CustomizationIdentification {
    private String mJoinDomain;

    CustomizationIdentification(String joinDomain) {
        mJoinDomain = joinDomain;
    }

    public String getJoinDomain() {
        return mJoinDomain;
    }
}
