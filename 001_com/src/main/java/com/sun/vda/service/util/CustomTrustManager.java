/*
 * Decides server trust by exact match. The leaf certificate of the presented chain must be
 * currently valid and byte-for-byte equal to a certificate in one of three sources: a process-wide
 * temporary set, the stored provider hosts, or the stored user directory hosts. The sources are
 * tried in that order and the first match accepts. With no match, a CertificateNotFoundException
 * carrying the rejected certificate is thrown so callers can inspect it. Temporary certificates
 * are added and removed through the static methods, which share one lock.
 */
package com.sun.vda.service.util;

import com.sun.vda.service.persistence.PersistentHost;
import com.sun.vda.service.persistence.PersistentUserDirectory;
import com.sun.vda.service.persistence.PersistentUserDirectoryHost;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

/**
 * Provides a variety of methods to piece together the result to see if
 * the client is trusted or the server is trusted.
 * 
 */
public class CustomTrustManager implements X509TrustManager
{
    private final Logger mLogger = Logger.getLogger(getClass().getName());
    /**
     * Shared by all instances and guarded by synchronizing on the set itself. Certificate equality
     * is based on the encoded form, so adding an identical certificate twice keeps one entry.
     */
    private static final HashSet<X509Certificate> SCERTIFICATES = new HashSet<X509Certificate>();
    
    public static void addTemporaryCertificate(X509Certificate certificate)
    {
        if (certificate != null)
        {
            synchronized (SCERTIFICATES)
            {
                SCERTIFICATES.add(certificate);
            }
        }
    }
    
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // we never attempt to check the client trust
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        // Only the first, leaf certificate is examined, so the chain must hold at least one entry.
        X509Certificate cert = chain[0];
        checkServerTrusted(cert);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }

    public static void removeTemporaryCertificate(X509Certificate certificate)
    {
        if (certificate != null)
        {
            synchronized (SCERTIFICATES)
            {
                SCERTIFICATES.remove(certificate);
            }
        }
    }

    private void checkServerTrusted(X509Certificate cert) throws CertificateException
    {
        // Expired or not-yet-valid certificates are rejected here, before any lookup, with the
        // exception that checkValidity throws.
        cert.checkValidity();
        if (checkTemporaryCertificates(cert))
        {
            return;
        }

        // The database-backed checks run only when the in-memory set has no match.
        if (checkProviderCertificates(cert))
        {
            return;
        }

        if (checkLDAPSCertificate(cert))
        {
            return;
        }

        // the certificate isn't valid, so throw a
        // CertificateNotFoundException
        throw new CertificateNotFoundException(cert);
    }

    /**
     * checks the given certificate with that of the temporary certificates
     */
    private boolean checkTemporaryCertificates(X509Certificate cert)
    {
        boolean result = false;
        
        // Holding the lock during iteration keeps a concurrent add or remove from changing the set
        // mid-loop.
        synchronized (SCERTIFICATES)
        {
            for (X509Certificate trustedCert : SCERTIFICATES)
            {
                if (compareCertificates(trustedCert, cert))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Checks the given certificate with that of a LDAPS Certificate
     * 
     * @param cert
     * @return
     */
    private boolean checkLDAPSCertificate(X509Certificate cert)
    {
        boolean result = false;

        // With no stored user directory, this check simply reports no match.
        PersistentUserDirectory dir = PersistentUserDirectory.getFromDB();

        if (dir != null)
        {
            for (Object hostObject : dir.getPersistentUserDirectoryHosts())
            {
                PersistentUserDirectoryHost host = (PersistentUserDirectoryHost) hostObject;
                // Hosts without a stored certificate are skipped; the cast treats the stored
                // certificate as X.509.
                if (host.getCertificate() != null &&
                    compareCertificates((X509Certificate) host.getCertificate(), cert))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * checks the given certificate with that of a provider host's certificate
     */
    private boolean checkProviderCertificates(X509Certificate cert)
    {
        boolean result = false;

        for (PersistentHost host : PersistentHost.getAllHosts())
        {
            if (compareCertificates((X509Certificate) host.getCertificate(), cert))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * compares the two X509Certificates
     * 
     * @param certificate
     * @param cert
     * @return
     */
    private boolean compareCertificates(X509Certificate certificate, X509Certificate cert)
    {
        byte[] first = null, second = null;

        try
        {
            // An encoding failure on either side counts as no match and is logged, so the calling
            // loop moves on to the next candidate.
            first = certificate.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            mLogger.warning("A trusted certificate cannot be decoded");
            return false;
        }

        try
        {
            second = cert.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            mLogger.warning("An untrusted certificate cannot be decoded");
            return false;
        }

        // compare the bytes of the two different certificates
        boolean result = first != null && second != null && first.length == second.length &&
            Arrays.equals(first, second);

        return result;
    }

    /**
     * A non-static inner class, so an instance needs an enclosing CustomTrustManager, which
     * checkServerTrusted supplies implicitly. getCertificate returns the rejected certificate.
     */
    public class CertificateNotFoundException extends CertificateException
    {
        private static final String ERROR_MSG = "An untrusted server certificate was detected";
        private X509Certificate mCertificate;

        public CertificateNotFoundException(X509Certificate certificate)
        {
            super(ERROR_MSG);
            mCertificate = certificate;
        }

        public X509Certificate getCertificate()
        {
            return mCertificate;
        }
    }
}
