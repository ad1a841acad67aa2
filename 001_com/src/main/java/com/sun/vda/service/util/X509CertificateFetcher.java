/*
 * Fetches a server's certificate over a TLS handshake. It opens a TCP connection within a timeout,
 * then layers SSL over it with a SimpleX509TrustManager installed, and afterwards returns the
 * certificate that trust manager recorded. Lookup, connection and setup failures are wrapped in
 * ServiceException with message keys. The timeout can be changed on the instance before the call.
 */
package com.sun.vda.service.util;

import com.sun.vda.service.api.ServiceException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Using SSL handshake, fetch the server's X.509 certificate.
 */
public class X509CertificateFetcher {

    /**
     * In milliseconds, as passed to Socket.connect.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    /**
     * Creates a {@link X509CertificateFetcher} object.
     */
    public X509CertificateFetcher() {
    }

    /** 
    * Fetch a X509  certificate from a server at host:port
    * @param host	server host name or IP address.
    * @param port	server port number.
    * @return 		the server certificate.
    *
    */
    public X509Certificate getHostCertificate(String host, int port) throws ServiceException  {
        SimpleX509TrustManager trustManager = new SimpleX509TrustManager();
        Socket socket = null;
        SSLSocket sslSocket = null;

        try {
            socket = new Socket();
            // Connecting the plain socket first lets the timeout apply; an unresolved host,
            // refused port or expired timeout surfaces here.
            socket.connect(new InetSocketAddress(host, port), mConnectionTimeout);
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers and random source take the defaults. Only the trust manager is
            // supplied, and it is the one consulted for the server chain during the handshake.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // autoClose true makes closing the SSL socket close the underlying one too, which the
            // finally block relies on.
            sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, true);
            // getSession starts the handshake and waits for it. Invalidating the session keeps it
            // from being resumed by later connections.
            SSLSession session = sslSocket.getSession();
            session.invalidate();
        } catch (UnknownHostException ex) {
            Object[] args = { host };
            throw new ServiceException("error_host_unknown", args, ex);
        } catch (IOException ex) {
            Object[] args = { host, port };
            throw new ServiceException("error_host_unreachable", args, ex);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        } finally {
            try {
                if (sslSocket != null) {
                    sslSocket.close();
                } else if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignore) {
            }
        }

        // When no certificate was recorded, the call fails with error_certificate_not_found rather
        // than returning null.
        if (trustManager.getServerCertificate() == null) {
            Object[] args = { host, port };
            throw new ServiceException("error_certificate_not_found", args);
        } else {
            return trustManager.getServerCertificate();
        }
    }

    /**
     * Sets the network connection timeout.
     *
     * @param timeout Connection timeout.
     */
    public void setConnectionTimeout(int timeout) {
        // No range check here; 0 means wait without limit in Socket.connect.
        mConnectionTimeout = timeout;
    }

    /**
     * Gets the network connection timeout.
     *
     * @return Connection timeout.
     */
    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

}
