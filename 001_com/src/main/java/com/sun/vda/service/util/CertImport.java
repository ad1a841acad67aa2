/*
 * Command-line tool and helper that loads a key store file, adds a certificate or an RSA private
 * key with its certificate, and writes the store back. The constructor opens the store and the add
 * methods change it in memory. saveStore must be called afterwards to persist the change, and main
 * runs these steps in that order. Failures are printed to standard error and become null results
 * or skipped actions rather than exceptions. Static helpers also read X.509 certificates, convert
 * certificate text to and from header-wrapped streams, and format a certificate digest as hex.
 */
package com.sun.vda.service.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

public class CertImport
{
	// Default password: "changeit"
	public static final char[] PASSWORD = "changeit".toCharArray();
	
    /** The store */
    private KeyStore mKeyStore = null;

	/** The name of the store file */
	private String mStoreFile = null;

	/** The RSA key type */
	private static final String RSA_KEY = "RSA";

	/**
	 * Digit table for getDigest, indexed by a 4-bit nibble.
	 */
	private static final char[] HEX_CHARS =
		"0123456789ABCDEF".toCharArray();

	private static final String USAGE =
		"Usage: <keystore> <certificate> [<key>]";

	/** The certificate alias */
	private static final String CERT_ALIAS = "vmwarewebaccess";
	/** The key alias */
	private static final String KEY_ALIAS = "sunvdakey";

	/**
	 * Create the key store
	 * 
	 * @param storeFile The name of the key store file.
	 * @param load whether to load the existing key store file
	 */
	public CertImport(String storeFile, boolean load)
	{
	    // When loading is requested and no file is named, the javax.net.ssl.trustStore system
	    // property is used; that property may itself be unset, leaving the name null.
	    if (load && storeFile == null)
	    {
	        // use default store
	        storeFile = System.getProperty("javax.net.ssl.trustStore", null);
	    }
        
	    mStoreFile = storeFile;
        
		FileInputStream fis = null;
        
		try
		{
		    if (load)
		    {
				// A null mStoreFile makes the File constructor throw, and the catch below leaves
				// the store null. A file that does not exist is not an error: fis stays null and
				// the store starts empty.
				File storeLoc = new File(mStoreFile);
		        if (storeLoc.exists())
		        {
		            fis = new FileInputStream(storeLoc);
		        }
		    }
			mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream, either because load is false or because the file was
			// absent, creates an empty store that saveStore later writes to mStoreFile.
			mKeyStore.load(fis, PASSWORD);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot initialise key store: " + ex);
			// A null store is the failure signal that main checks through getKeyStore.
			mKeyStore = null;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception ioex) {}
			}
		}
	}

	/**
	 * Return the key store
	 */
	public KeyStore getKeyStore()
	{
		return mKeyStore;
	}

	/**
	 * Read a certificate from file
	 * 
	 * @param certFile The certificate file
	 */
	public static Certificate readCertificate(String certFile)
	{
		// Returns null if the file cannot be opened; the stream overload handles parse errors the
		// same way.
		Certificate cert = null;
		FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(certFile);
			cert = readCertificate(fis);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot read certificate: " + ex);
		}

		if (fis != null)
		{
			try
			{
				fis.close();
			}
			catch (Exception ioex) {}
		}

		return cert;
	}

	/**
	 * Read a certificate from an <code>InputStream</code>.
	 * 
	 * @param is the input stream to read from
	 * @return the newly created certificate
	 */
	public static Certificate readCertificate(InputStream is)
	{
	    Certificate cert = null;
        
		try
		{
			CertificateFactory certFact =
				CertificateFactory.getInstance("X.509");

			// An empty stream yields null instead of a parse error.
			if (is.available() > 0)
			{
				cert = certFact.generateCertificate(is);
			}
		}
		catch (Exception ex)
		{
			System.err.println("Cannot parse certificate: " + ex);
		}

		return cert;
	}

	/**
	 * Add a certificate to the store file.
	 * 
	 * @param certAlias the alias to use
	 * @param certFile the file to read the certificate from
	 */
	public void addCertificate(String certAlias, String certFile)
	{
		// A certificate that cannot be read arrives as null and is skipped by the overload below.
		addCertificate(certAlias, readCertificate(certFile));
	}

    /**
     * Add a certificate to the key store
     * 
     * @param certAlias the alias for certificate
     * @param cert the certificate to add
     */
    public void addCertificate(String certAlias, Certificate cert)
    {
        try
        {
            if (cert != null)
            {
                mKeyStore.setCertificateEntry(certAlias, cert);
            }
        }
        catch (Exception ex)
        {
            System.err.println("Cannot set certificate: " + ex);
        }
    }

	/**
	 * Add a private key.
	 * 
	 * @param keyAlias
	 * @param keyFile
	 * @param certFile
	 */
	public void addKey(String keyAlias, String keyFile, String certFile)
	{
		// The certificate is read first because the key entry needs it as its one-element chain.
		Certificate cert = readCertificate(certFile);

        // cannot add key if certificate not available
		if (cert == null)
		{
			return;
		}

		DataInputStream dis = null;
		byte[] keyBytes = null;

		try
		{
		    dis  = new DataInputStream(new FileInputStream(keyFile));
		    // The buffer is sized from available() and filled by a single read call.
		    keyBytes = new byte[dis.available()];
		    dis.read(keyBytes);
            dis.close();
		}
		catch (Exception ex)
		{
			System.err.println("Cannot read key: " + ex);
		    if (dis != null)
		    {
		        try
		        {
		            dis.close();
		        }
		        catch (Exception ex2) {}
		    }
		}
        
		KeySpec spec = null;
        
		// Empty or unread key data leaves the store unchanged.
		if (keyBytes != null && keyBytes.length != 0)
		{
			try
			{
				KeyFactory keyFact = KeyFactory.getInstance(RSA_KEY);
				// The key bytes must be a DER-encoded PKCS#8 RSA private key. Other content fails
				// in generatePrivate, and the error is printed.
				spec = new PKCS8EncodedKeySpec(keyBytes);
				PrivateKey pk = keyFact.generatePrivate(spec);
				mKeyStore.setKeyEntry(keyAlias, pk, PASSWORD, 
					new Certificate[] {cert});
			}
			catch (Exception ex)
			{
				System.err.println("Cannot read key: " + ex);
			}
		}
	}

	/**
	 * Save the changes to the key store
	 */
	public void saveStore()
	{
		FileOutputStream fos = null;

		try
		{
			// Overwrites the file at the path chosen by the constructor.
			fos = new FileOutputStream(mStoreFile);
			mKeyStore.store(fos, PASSWORD);
		}
		catch (Exception ex)
		{
			System.err.println("Cannot save key store: " + ex);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception ioex) {}
			}
		}
	}

    /** Certificate header line */
	private static final String CERT_BEGIN = 
		"-----BEGIN CERTIFICATE-----";
    /** Certificate footer line */
	private static final String CERT_END =
		"-----END CERTIFICATE-----";
    
	/**
     * Convert the certificate data from a stream, to a string. Strips the
     * certificate header and footer lines.
     * 
	 * @param is an <code>InputStream</code>  for the certificate data
	 * @return the certificate data
	 */
	public static String certStreamToString(InputStream is)
		throws IOException
	{
		String certString = null;

		// Null or empty input yields null rather than an empty string.
		if (is != null && is.available() != 0)
		{
			StringBuffer sb = new StringBuffer(is.available());
			BufferedReader br = new BufferedReader(
				new InputStreamReader(is));
			String line = br.readLine();

			while (line != null)
			{
				// Only exact header and footer lines are dropped. The remaining lines are joined
				// without separators, giving one continuous base-64 string.
				if (! (line.equals(CERT_BEGIN) || line.equals(CERT_END)))
				{
					sb.append(line);
				}
				line = br.readLine();
			}
			certString = sb.toString();
		}

		return certString;
	}

	/**
	 * Convert a certificate string into an input stream.
	 * 
	 * @param certString the ceretificate string
	 * @return an input stream for the ceritificate
	 */
	public static InputStream certStringToStream(String certString)
	{
		// Reverse of certStreamToString: wraps the base-64 text in header and footer lines so
		// readCertificate can parse it.
		certString = new String(CERT_BEGIN + "\n" +
			certString + "\n" + CERT_END);
		// getBytes uses the platform default charset; the base-64 text and the marker lines are
		// ASCII.
		return new ByteArrayInputStream(certString.getBytes());
	}

	/**
	 * Obtain the message digest of a certificate as a hex string. Returs
	 * <code>null</code> if the digest cannot be obtained.
	 * 
	 * @param cert the certificate
	 * @param algorithm the digest method to use
	 * @return the hex string
	 */
	public static String getDigest(Certificate cert, String algorithm)
	{
		MessageDigest digest = null;

		try
		{
			digest = MessageDigest.getInstance(algorithm);
			// Any failure, such as an unknown algorithm name or an encoding error, returns null.
			digest.update(cert.getEncoded());
		}
		catch (Exception ex)
		{
			return null;
		}

		byte[] digestBytes = digest.digest();
		StringBuffer digestString = new StringBuffer();

		for (int i=0; i < digestBytes.length; i++)
		{
			// Each byte becomes two uppercase hex digits, high nibble first, e.g. 0x3A gives "3A".
			// The 0xF0 mask keeps the shifted value within 0..15 even for negative bytes.
			digestString.append(HEX_CHARS[(digestBytes[i] & 0xF0) >> 4]);
			digestString.append(HEX_CHARS[digestBytes[i] & 0x0F]);
		}

		return digestString.toString();
	}

	/**
	 * Execute program
	 */
	public static void main(String[] args)
	{

		// Two arguments import a certificate. Three arguments import a key from the third
		// argument, with its certificate taken from the second.
		if (args.length < 2)
		{
			System.err.println(USAGE);
			return;
		}
        
		CertImport certImport = new CertImport(args[0], true);
		if (certImport.getKeyStore() == null)
		{
			return;
		}
        
		if (args.length == 2)
		{
			certImport.addCertificate(CERT_ALIAS, args[1]);
		}
		else if (args.length == 3)
		{
			certImport.addKey(KEY_ALIAS, args[2], args[1]);
		}
		else
		{
			// With more than three arguments nothing is added, yet the store is still saved below.
			System.err.println(USAGE);
		}
		certImport.saveStore();
	}
}
