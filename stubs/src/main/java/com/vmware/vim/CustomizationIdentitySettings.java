/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the base type of a guest identity in a customization spec.
 */
package com.vmware.vim;

public class CustomizationIdentitySettings {
}
