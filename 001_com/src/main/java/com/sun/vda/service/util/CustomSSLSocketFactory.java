/*
 * SSL socket factory that wraps one shared factory, built at class load from an SSL context whose
 * only trust manager is CustomTrustManager. Every instance, including each one returned by
 * getDefault, forwards to that shared factory. If building the factory failed, the static field
 * stays null. Every method then logs a warning and returns null instead of a socket or cipher
 * list, so callers must be ready for null results.
 */
package com.sun.vda.service.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An SSLSocket factory whose sockets decide server trust with a
 * CustomTrustManager.
 * 
 */
public class CustomSSLSocketFactory extends SSLSocketFactory
{
    /** logger */
    private static final Logger SLOGGER = Logger.getLogger(
        CustomSSLSocketFactory.class.getName());

    /** SSL protocol */
    private static final String PROTOCOL_SSL = "SSL";

    /** Trust manager array */
    private static final TrustManager[] TRUSTMANAGERS =
        new TrustManager[]{ new CustomTrustManager() };
        
    /** the actual SSL socket factory */
    private static SSLSocketFactory sFactory;

    /**
     * Runs once when the class loads. The null random source lets the context use its default
     * implementation.
     */
    static
    {
        try
        {
            SSLContext context = SSLContext.getInstance(PROTOCOL_SSL);
            context.init(null, TRUSTMANAGERS, null);
            sFactory = context.getSocketFactory();
        }
        catch (Exception ex)
        {
            // Logger.throwing records the failure at FINER level only, and sFactory stays null.
            SLOGGER.throwing("CustomSSLSocketFactory", "static", ex);
        }
    }

    /**
     * for getting the default javax.net.SSLSocketFactory which accepts some
     * specified certificates
     * 
     * @return a new CustomSSLSocketFactory
     */
    public static SSLSocketFactory getDefault()
    {
        // Returns a new wrapper on each call; all wrappers share sFactory.
        return new CustomSSLSocketFactory();
    }

    /**
     * Delegates to the underlying factory.
     */
    public String[] getDefaultCipherSuites()
    {
        String[] ciphers = null;
        if (sFactory != null)
        {
            ciphers = sFactory.getDefaultCipherSuites();
        }
        else
        {
            logNullFactory();
        }
        return ciphers;
    }

    /**
     * Delegates to the underlying factory.
     */
    public String[] getSupportedCipherSuites()
    {
        String[] ciphers = null;
        if (sFactory != null)
        {
            ciphers = sFactory.getSupportedCipherSuites();
        }
        else
        {
            logNullFactory();
        }
        return ciphers;
    }

    /**
     * Delegates to the underlying factory.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException
    {
        Socket s = null;

        if (sFactory != null)
        {
            s = sFactory.createSocket(socket, host, port, autoClose);
        }
        else
        {
            logNullFactory();
        }

        return s;
    }

    /**
     * Delegates to the underlying factory.
     */
    public Socket createSocket(String host, int port) throws IOException
    {
        Socket s = null;

        if (sFactory != null)
        {
            s = sFactory.createSocket(host, port);
        }
        else
        {
            logNullFactory();
        }

        return s;
    }

    /**
     * Delegates to the underlying factory.
     */
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException
    {
        Socket s = null;

        if (sFactory != null)
        {
            s = sFactory.createSocket(host, port, localHost, localPort);
        }
        else
        {
            logNullFactory();
        }

        return s;
    }

    /**
     * Delegates to the underlying factory.
     */
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        Socket s = null;

        if (sFactory != null)
        {
            s = sFactory.createSocket(host, port);
        }
        else
        {
            logNullFactory();
        }

        return s;
    }

    /**
     * Delegates to the underlying factory.
     */
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
        int localPort) throws IOException
    {
        Socket s = null;

        if (sFactory != null)
        {
            s = sFactory.createSocket(address, port, localAddress, localPort);
        }
        else
        {
            logNullFactory();
        }

        return s;
    }

    /**
     * Delegates to the underlying factory.
     */
    public Socket createSocket() throws IOException
    {
        Socket s = null;

        if (sFactory != null)
        {
            s = sFactory.createSocket();
        }
        else
        {
            logNullFactory();
        }

        return s;
    }

    /**
     * Logs a warning if the factory object is null.
     */
    private void logNullFactory()
    {
        SLOGGER.warning("There is no available SSL SocketFactory.");
    }
}
