/*
 * Picks a VirtualBox connection implementation by first asking the host for its version through
 * VBConnectionImpl20, then returning the 2.0 or 3.0 implementation whose prefix matches.
 */
package com.sun.vda.service.vbox.ws;

import com.sun.vda.service.api.ConnectionException;

public class VBConnectionFactory {
    private static final String VBOX_VERSION_20 = "2.0.";
    private static final String VBOX_VERSION_30 = "3.0.";

    public static VBConnection getConnection(String hostname, int port, String username, String password)
        throws ConnectionException {
        String newVersion = VBConnectionImpl20.getVboxVersion(hostname, port, username, password);
        
        if(newVersion != null && newVersion.startsWith(VBOX_VERSION_20)) {
            return new VBConnectionImpl20(hostname, port, username, password);
        } else if(newVersion != null && newVersion.startsWith(VBOX_VERSION_30)) {
            return new VBConnectionImpl30(hostname, port, username, password);
        } else {
            // A null version or any other prefix, for example "4.0.", ends here, with the version
            // passed as a message parameter.
            throw new ConnectionException("error_vbhost_ws_unsupported_sdk", new String[] { newVersion, hostname });
        }
    }
}
