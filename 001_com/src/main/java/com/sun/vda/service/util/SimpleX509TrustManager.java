/*
 * Accepts every certificate chain without throwing and keeps the leaf certificate of the most
 * recent server check, which getServerCertificate hands out once a handshake has run.
 */
package com.sun.vda.service.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts any server and remembers the certificate it presented, so that
 * X509CertificateFetcher can hand it out for the user to accept.
 */
public class SimpleX509TrustManager implements X509TrustManager
{
    /**
     * Stays null until checkServerTrusted sees a non-empty chain.
     */
    private X509Certificate mServerCertificate;

    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        // only used on the client side of a connection
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
        // The first certificate of the chain is the server's own.
        if (chain != null && chain.length > 0)
        {
            // Each check overwrites the field, so after several handshakes only the last server's
            // certificate is kept.
            mServerCertificate = chain[0];
        }
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }

    /**
     * @return the certificate the server presented, or null if none was seen
     */
    public X509Certificate getServerCertificate()
    {
        return mServerCertificate;
    }
}
