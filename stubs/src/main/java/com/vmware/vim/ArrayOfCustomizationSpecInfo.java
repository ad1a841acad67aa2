/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the array wrapper of the customization specs (info of the spec manager).
 */
package com.vmware.vim;

public class ArrayOfCustomizationSpecInfo {
    private CustomizationSpecInfo[] mCustomizationSpecInfo;

    /**
     * Package-private, unlike the SDK bean's; there is no setter either.
     */
    ArrayOfCustomizationSpecInfo(CustomizationSpecInfo[] customizationSpecInfo) {
        mCustomizationSpecInfo = customizationSpecInfo;
    }

    public CustomizationSpecInfo[] getCustomizationSpecInfo() {
        return mCustomizationSpecInfo;
    }
}
