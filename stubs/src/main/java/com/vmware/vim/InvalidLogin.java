/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the fault for a login with a wrong user name or password.
 */
package com.vmware.vim;

public class InvalidLogin extends MethodFault {
    InvalidLogin() {
        super("Cannot complete login due to an incorrect user name or password.");
    }
}
