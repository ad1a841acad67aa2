/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: builds the service URLs of a directory.
 */
package com.sun.directoryservices.service;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the value of "service.SERVICE_URLS": LDAP URLs separated by spaces, tried in order.
 */
public class ServiceURLFactory {

    public enum Protocol {
        LDAP, LDAPS, AD_DOMAIN, AD_FOREST
    }

    public enum Auth {
        DEFAULT, CLIENT_CERT
    }

    private Protocol mProtocol;
    private Auth mAuth;

    private ServiceURLFactory(Protocol protocol, Auth auth) {
        mProtocol = protocol;
        mAuth = auth;
    }

    public static ServiceURLFactory createFactory(Protocol protocol, Auth auth) {
        return new ServiceURLFactory(protocol, auth);
    }

    /**
     * @param hostPorts "host:port" of each server, in the order they are tried
     * @param baseDn the base DN of the URLs, or "" for none
     * @return "ldap://host1:port1/baseDn ldap://host2:port2/baseDn ..." (ldaps:// for LDAPS)
     */
    public String generateURL(String[] hostPorts, String baseDn) {
        String scheme = getScheme();
        StringBuilder urls = new StringBuilder();
        for (String hostPort : hostPorts) {
            int i = hostPort.lastIndexOf(':');
            String host = i < 0 ? hostPort : hostPort.substring(0, i);
            int port = i < 0 ? -1 : Integer.parseInt(hostPort.substring(i + 1));
            if (urls.length() > 0) {
                urls.append(' ');
            }
            urls.append(toURL(scheme, host, port, baseDn));
        }
        return urls.toString();
    }

    /**
     * @param domain a DNS domain, such as "example.com"
     * @return a URL with no host, "ldap:///DC=example,DC=com" (ldaps:/// with a client
     * certificate); DirectoryService finds the server of the domain by its setting. This stand-in
     * does not look up the global catalog of a forest; forest and domain give the same URL.
     */
    public String generateURL(String domain) {
        StringBuilder dn = new StringBuilder();
        if (domain != null && domain.length() > 0) {
            for (String label : domain.split("\\.")) {
                if (dn.length() > 0) {
                    dn.append(',');
                }
                dn.append("DC=").append(label);
            }
        }
        return toURL(getScheme(), null, -1, dn.toString());
    }

    private String getScheme() {
        if (mProtocol == Protocol.LDAPS || mAuth == Auth.CLIENT_CERT) {
            return "ldaps";
        }
        return "ldap";
    }

    private static String toURL(String scheme, String host, int port, String baseDn) {
        StringBuilder url = new StringBuilder(scheme).append("://");
        if (host != null) {
            url.append(host);
            if (port >= 0) {
                url.append(':').append(port);
            }
        }
        url.append('/');
        // the DN is percent-encoded as UTF-8 (RFC 4516); ',' and '=' stay as they are
        for (byte b : (baseDn == null ? "" : baseDn).getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~,=".indexOf(c) >= 0) {
                url.append(c);
            } else {
                url.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return url.toString();
    }

    /**
     * Decodes the percent-encoded DN of a URL.
     */
    public static String decodeDn(String encoded) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '%' && i + 2 < encoded.length()) {
                bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
