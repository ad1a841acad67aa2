package com.sun.vda.service.ldap;

import com.sun.vda.service.util.CustomTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
  * A client certificate TLS Socket Factory. Every instance delegates
  * to a single shared socket factory.
  *
  **/
public class ClientCertTLSSocketFactory extends SSLSocketFactory  {

    private static final Logger SLOGGER =
        Logger.getLogger(ClientCertTLSSocketFactory.class.getName());
    private static  final String KEYSTORE_PATH =
        "/etc/opt/SUNWvda/sslkeystore";
    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final String PROTOCOL_TLS = "TLS";
    private static final TrustManager[] TRUSTMANAGERS =
        new TrustManager[] {
        new CustomTrustManager()
    };

    private static  SSLSocketFactory sFactory;


    static {

        // Runs once when the class is loaded. Any failure, such as a missing keystore file, a
        // wrong password or an unknown algorithm, leaves sFactory null. The failure is logged
        // at SEVERE level.
        try {
                
            // Initialize the client certificate

            KeyManagerFactory kmf =
                KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm());

            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

            File ksFile = new File( KEYSTORE_PATH);

            FileInputStream ksIs = new FileInputStream(ksFile);

            char[] passcharray = KEYSTORE_PASSWORD.toCharArray();

            // The same password opens the keystore and unlocks its private keys, so every key
            // entry must use the keystore password.
            keystore.load(ksIs, passcharray);

            kmf.init( keystore, passcharray);

            // Initialize the SSLContext with the client certificate
            // and the custom trust manager

            SSLContext sc = SSLContext.getInstance( PROTOCOL_TLS);

            // A null SecureRandom lets the provider choose its default source of randomness.
            sc.init(
                 kmf.getKeyManagers(),
                 TRUSTMANAGERS,
                 null);

            sFactory = sc.getSocketFactory();
        } catch (Exception e) {
            // If the factory was not correctly initialized, every
            // method logs a warning; createSocket throws an
            // IOException and the other methods return null
            SLOGGER.log(Level.SEVERE,
                "Cannot initialize the client certificate TLS SocketFactory.", e);
        }
    }

    /**
     * Each call returns a new wrapper, but all wrappers share the one static factory, so the
     * keystore is read only once. JNDI's LDAP provider calls a static getDefault by reflection
     * when a class is named as its socket factory.
     */
    public static SSLSocketFactory getDefault() {
        return new ClientCertTLSSocketFactory();
    }

    public String[] getDefaultCipherSuites() {
        // Both cipher suite methods follow this pattern. It delegates when initialization succeeded;
        // otherwise it logs a warning and returns null instead of throwing, so callers must handle
        // a null result. The createSocket methods throw an IOException instead.
        if ( sFactory != null) {
            return sFactory.getDefaultCipherSuites();
        }

        logNullFactory();
        return null;
    }

    public String[] getSupportedCipherSuites() {
        if ( sFactory != null) {
            return sFactory.getSupportedCipherSuites();
        }

        logNullFactory();
        return null;
    }

    public Socket createSocket(
        Socket s,
        String host,
        int port,
        boolean autoClose) throws IOException {
        
        if ( sFactory != null) {
            return sFactory.createSocket( s, host, port, autoClose);
        }

        logNullFactory();
        throw new IOException("There is no available TLS SocketFactory.");
    }


    public Socket createSocket(
        String host,
        int port) throws IOException {
            
        if ( sFactory != null) {
            return sFactory.createSocket( host, port);
        }

        logNullFactory();
        throw new IOException("There is no available TLS SocketFactory.");
    }

    public Socket createSocket(
        String host,
        int port,
        InetAddress localHost,
        int localPort) throws IOException {
            
        if ( sFactory != null) {
            return sFactory.createSocket(
                host, port, localHost, localPort);
        }

        logNullFactory();
        throw new IOException("There is no available TLS SocketFactory.");
    }

    public Socket createSocket(
        InetAddress host,
        int port) throws IOException {
            
        if ( sFactory != null) {
            return sFactory.createSocket( host, port);
        }

        logNullFactory();
        throw new IOException("There is no available TLS SocketFactory.");
    }


    public Socket createSocket(
        InetAddress address,
        int port,
        InetAddress localAddress,
        int localPort) throws IOException {
            
        if ( sFactory != null) {
            return sFactory.createSocket(
                address, port, localAddress, localPort);
        }

        logNullFactory();
        throw new IOException("There is no available TLS SocketFactory.");
    }

    public Socket createSocket() throws IOException {
            
        if ( sFactory != null) {
            return sFactory.createSocket();
        }

        logNullFactory();
        throw new IOException("There is no available TLS SocketFactory.");
    }


    private void logNullFactory() {
        SLOGGER.warning("There is no available TLS SocketFactory.");
    }
}
