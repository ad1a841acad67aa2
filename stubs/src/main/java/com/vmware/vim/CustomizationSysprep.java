/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the identity settings of a Windows guest customized by sysprep.
 */
package com.vmware.vim;

/**
 * Only identification; the SDK type also has userData and guiUnattended.
 */
public class CustomizationSysprep extends CustomizationIdentitySettings {
    private CustomizationIdentification mIdentification;

    CustomizationSysprep(CustomizationIdentification identification) {
        mIdentification = identification;
    }

    public CustomizationIdentification getIdentification() {
        return mIdentification;
    }
}
