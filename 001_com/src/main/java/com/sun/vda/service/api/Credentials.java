/*
 * Holds a username and password along with SSL and SSH ports and certificates for one connection;
 * the class is marked Serializable. The constructor sets only the name and password, and the other
 * values change through setters.
 */
package com.sun.vda.service.api;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class Credentials implements Serializable {

    private String mUsername;

    private String mPassword;

    private int mSSLPort;

    private X509Certificate mSSLCertificate;

    private int mSSHPort;

    private SshCertificate mSSHCertificate;

    public Credentials(String username, String password) {
        // Ports start at 443 and 22 and both certificates start as null; setSSLPort and setSSHPort
        // take any int without a range check.
        mSSLPort = 443; // default
        mSSHPort = 22; // default
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public X509Certificate getSSLCertificate() {
        return mSSLCertificate;
    }

    public void setSSLCertificate(X509Certificate sslCertificate) {
        mSSLCertificate = sslCertificate;
    }

    public SshCertificate getSSHCertificate() {
        return mSSHCertificate;
    }

    public void setSSHCertificate(SshCertificate sshCertificate) {
        mSSHCertificate = sshCertificate;
    }

    public int getSSLPort() {
        return mSSLPort;
    }

    public void setSSLPort(int port) {
        mSSLPort = port;
    }

    public int getSSHPort() {
        return mSSHPort;
    }

    public void setSSHPort(int sshPort) {
        mSSHPort = sshPort;
    }
}
