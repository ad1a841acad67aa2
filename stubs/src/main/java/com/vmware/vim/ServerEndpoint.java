/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the manager's TLS listener, a program of its own. The service fetches the manager's certificate
 * before it creates a provider (util/X509CertificateFetcher); the SDK calls themselves never leave
 * the JVM (see Inventory). This listener only completes TLS handshakes, with a self-signed key
 * that the JDK's keytool makes at each start, and then closes the connection.
 *
 * Usage: java com.vmware.vim.ServerEndpoint [port]   (default 443)
 */
package com.vmware.vim;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class ServerEndpoint {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;

        File store = File.createTempFile("vim-endpoint", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-alias", "vim", "-dname", "CN=localhost, O=Virtualization manager stand-in, L=Localhost, ST=Loopback, C=XX",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
        if (process.waitFor() != 0)
            throw new IllegalStateException("keytool failed");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port)) {
            System.out.println("Listening for TLS on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> {
                    try (Socket s = socket) {
                        s.setSoTimeout(10000);
                        ((SSLSocket) s).startHandshake();
                    } catch (Exception e) {
                        // a client that only fetches the certificate may close at any time
                    }
                }).start();
            }
        }
    }
}
