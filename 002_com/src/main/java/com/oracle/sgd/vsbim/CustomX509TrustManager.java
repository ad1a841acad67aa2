/*
 * Decides whether a certificate chain is trusted by asking two PKIX trust managers in turn. The
 * first is built from a JKS trust store file. The second, used when the first is absent or rejects
 * the chain, is built from the JRE's default trust material. Both are built once in the
 * constructors and only read by the check methods. Whichever manager accepts, every certificate in
 * the chain must also be inside its validity period. Accepted issuers are the custom manager's
 * list followed by the default manager's.
 */
package com.oracle.sgd.vsbim;

import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides an X509TrustManager implementation which
 * supports verifying both a custom trust store and the default trust store
 * belonging to the JRE.
 */
public class CustomX509TrustManager implements X509TrustManager
{
    /**
     * Trust manager built from the supplied trust store file; it stays null when the no-argument
     * constructor is used, which sends every check straight to the default manager.
     */
    private X509TrustManager customTrustManager;
    /**
     * Trust manager built from the JRE's default trust material; both constructors set it before
     * returning, and the check methods rely on it being non-null.
     */
    private X509TrustManager defaultTrustManager;
    private static final String KEY_STORE_TYPE = "JKS";
    private static final String TRUST_MANAGER_ALGORITHM = "PKIX";

    private static final Logger logger =
            Logger.getLogger(CustomX509TrustManager.class.getName());

    /**
     * Builds the default manager before the custom one, so if the default cannot be built the
     * trust store file is never opened; either failure reaches the caller as a
     * VirtualServerBrokerException.
     */
    public CustomX509TrustManager(final File customTrustStoreFile,
            final String customTrustStorePassword)
            throws VirtualServerBrokerException
    {
        this.createDefaultTrustManager();
        this.createCustomTrustManager(customTrustStoreFile,
                customTrustStorePassword);
    }

    public CustomX509TrustManager() throws VirtualServerBrokerException
    {
        this.createDefaultTrustManager();
    }

    private void createDefaultTrustManager()
            throws VirtualServerBrokerException
    {
        try
        {
            final TrustManagerFactory defaultTMF = TrustManagerFactory
                    .getInstance(CustomX509TrustManager.TRUST_MANAGER_ALGORITHM);
            // The cast selects the KeyStore overload of init, since a bare null would match both
            // overloads; a null KeyStore makes the factory use the JRE's default trust material.
            defaultTMF.init((KeyStore) null);

            // Only the first X509TrustManager the factory returns is kept.
            for (final TrustManager tm : defaultTMF.getTrustManagers())
            {
                if (tm instanceof X509TrustManager)
                {
                    this.defaultTrustManager = (X509TrustManager) tm;
                    logger.log(Level.FINEST,
                            "Default trust manager created.");
                    return;
                }
            }
            logger.log(Level.SEVERE,
                    "Failed to create the default trust manager");
            // The catch below catches this too, so every failure, including an unknown algorithm,
            // leaves the caller with a VirtualServerBrokerException carrying the cause.
            throw new Exception(
                    "Failed to initialise the default trust manager.");
        } catch (final Exception e)
        {
            logger.log(Level.SEVERE,
                    "Couldn't create the default trust manager.", e);
            throw new VirtualServerBrokerException(
                    "An error occurred " + "whilst creating a trust manager.",
                    e);
        }
    }

    private void createCustomTrustManager(final File trustStoreFile,
            final String password) throws VirtualServerBrokerException
    {
        try
        {
            final KeyStore customTrustStore = KeyStore
                    .getInstance(CustomX509TrustManager.KEY_STORE_TYPE);
            // A null password is passed on as null rather than as an empty array, which lets
            // KeyStore.load read the store without checking its integrity.
            customTrustStore.load(new FileInputStream(trustStoreFile),
                    password == null ? null : password.toCharArray());

            final TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(CustomX509TrustManager.TRUST_MANAGER_ALGORITHM);
            // The factory takes its trust anchors from the loaded store alone, not from the JRE
            // defaults.
            tmf.init(customTrustStore);

            for (final TrustManager tm : tmf.getTrustManagers())
            {
                if (tm instanceof X509TrustManager)
                {
                    this.customTrustManager = (X509TrustManager) tm;
                    logger.log(Level.FINEST,
                            "Custom trust manager created.");
                    return;
                }
            }
            logger.log(Level.SEVERE,
                    "Failed to create the custom trust manager");
            throw new Exception(
                    "Failed to initialise the custom trust manager.");
        } catch (final Exception e)
        {
            logger.log(Level.SEVERE,
                    "Couldn't create the custom trust manager.", e);
            throw new VirtualServerBrokerException(
                    "An error occurred " + "whilst creating a trust manager.",
                    e);
        }
    }

    /**
     * Checks each certificate's dates against the current time in chain order and rethrows the
     * first failure after logging its subject name; an empty array passes.
     */
    private void checkCertificateChainValidity(
            final X509Certificate[] certificates)
                    throws CertificateExpiredException,
                    CertificateNotYetValidException
    {
        for (final X509Certificate certificate : certificates)
        {
            try
            {
                certificate.checkValidity();
            } catch (final CertificateExpiredException e)
            {
                logger.log(Level.SEVERE,
                        "Detected an expired certificate: "
                                + certificate.getSubjectX500Principal()
                                        .getName(),
                        e);
                throw e;
            } catch (final CertificateNotYetValidException e)
            {
                logger.log(Level.SEVERE,
                        "Detected a certificate that is not yet valid: "
                                + certificate.getSubjectX500Principal()
                                        .getName(),
                        e);
                throw e;
            }
        }
    }

    /**
     * An exception from the custom manager, or its absence, is logged and dropped. An exception
     * from the default manager propagates to the caller, and the validity check then never runs.
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] certificates,
            final String authType) throws CertificateException
    {
        try
        {
            logger.log(Level.FINEST,
                    "Attempting to verify client with " + "the custom trust manager");
            // Throwing here sends the missing-manager case down the same fallback path as a
            // rejected chain.
            if (this.customTrustManager == null)
            {
                logger.log(Level.FINEST,
                        "Custom trust manager was not " + "configured");
                throw new CertificateException();
            }
            this.customTrustManager.checkClientTrusted(certificates, authType);
            logger.log(Level.FINEST,
                    "Custom trust manager verified client");
        } catch (final CertificateException ignore)
        {
            logger.log(Level.FINEST,
                    "Verification failed with custom trust manager, attempting "
                    + "to verify client with default trust manager");
            this.defaultTrustManager.checkClientTrusted(certificates,
                    authType);
            logger.log(Level.FINEST,
                    "Default trust manager verified client");
        }

        logger.log(Level.FINEST,
                "Checking validity of client certificate " + "chain");
        // Runs after whichever manager accepted the chain, so an expired or not-yet-valid
        // certificate is refused even when a trust manager passed it.
        this.checkCertificateChainValidity(certificates);
        logger.log(Level.FINEST,
                "Client certificate chain has been validated");
    }

    /**
     * Works like checkClientTrusted for server chains: custom manager first, default manager on
     * any CertificateException from it, then the date check on every certificate.
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] certificates,
            final String authType) throws CertificateException
    {
        try
        {
            logger.log(Level.FINEST,
                    "Attempting to verify server with " + "the custom trust manager");
            if (this.customTrustManager == null)
            {
                logger.log(Level.FINEST,
                        "Custom trust manager was not " + "configured");
                throw new CertificateException();
            }
            this.customTrustManager.checkServerTrusted(certificates, authType);
            logger.log(Level.FINEST,
                    "Custom trust manager verified server");
        } catch (final CertificateException ignore)
        {
            logger.log(Level.FINEST,
                    "Verification failed with custom trust manager, attempting "
                    + "to verify server with default trust manager");
            // Reached only when the custom manager is absent or rejected the chain; a rejection
            // here is what the caller receives.
            this.defaultTrustManager.checkServerTrusted(certificates,
                    authType);
            logger.log(Level.FINEST,
                    "Default trust manager verified server");
        }

        logger.log(Level.FINEST,
                "Checking validity of server certificate " + "chain");
        this.checkCertificateChainValidity(certificates);
        logger.log(Level.FINEST,
                "Server certificate chain has been validated");
    }

    /**
     * With no custom manager, returns the default manager's issuers alone; otherwise builds a new
     * array with the custom issuers first and the default issuers after them, keeping duplicates.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        logger.log(Level.FINEST, "Retrieving accepted issuers");
        if (this.customTrustManager == null)
        {
            return this.defaultTrustManager.getAcceptedIssuers();
        }
        final X509Certificate[] customAcceptedIssuers = this.customTrustManager
                .getAcceptedIssuers();
        final int customAcceptedIssuersLength = customAcceptedIssuers.length;
        final X509Certificate[] defaultAcceptedIssuers = this.defaultTrustManager
                .getAcceptedIssuers();
        final int defaultAcceptedIssuersLength = defaultAcceptedIssuers.length;
        final X509Certificate[] acceptedIssuers = new X509Certificate[customAcceptedIssuersLength
                + defaultAcceptedIssuersLength];
        // Example: 2 custom and 3 default issuers give an array of 5, with custom at indexes 0 and
        // 1 and default at 2 to 4.
        System.arraycopy(customAcceptedIssuers, 0, acceptedIssuers, 0,
                customAcceptedIssuersLength);
        System.arraycopy(defaultAcceptedIssuers, 0, acceptedIssuers,
                customAcceptedIssuersLength, defaultAcceptedIssuersLength);
        return acceptedIssuers;
    }
}
