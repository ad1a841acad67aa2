/*
 * Sends one request to the service and returns its reply text. Each execute opens a new socket to
 * the host and port taken from the request's Context options, writes the request, reads until the
 * service closes the stream, then closes the socket. The port comes from the options when it is
 * positive, otherwise from the first line of a port file. Every I/O failure, and any reply whose
 * exit code is not SUCCESS, reaches the caller as a ClientException.
 */
package com.sun.vda.client.model;

import com.sun.vda.service.api.ClientExitCode;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

/**
 * Class used for communication with the VDA service.
 */
public class Connection {

    public static final String PORT_FILE_LOCATION = "/tmp/vdaservice.port";

    /**
     * Sends a request to the service and returns the response.
     */
    public String execute(Request req) throws ClientException {

        // By default things went wrong
        String result ="error";

        Socket socket = null;

        try {
            // Host and port are resolved before connecting, so a missing or empty port file fails
            // here with error_service_unreachable.
            socket = new Socket(getHost(req.getContext()),
                                getPort(req.getContext()));

            sendRequest(socket, req);
            result = readResponse(socket);
        } catch (IOException e) {
            throw new ClientException("error_service_unreachable", e);
        } finally {
            // Close errors are ignored so they cannot hide the result or an exception already
            // thrown.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }

    private String getHost(Context ctx) {
        String host = ctx.getOptions().getHost();
        if ((host == null) || (host.length() == 0)) {
            // No host has been specified on the commandline, fall back on
            // localhost.
            host = "localhost";
        }

        return host;
    }

    /**
     * Returns the port number either from the context (command line options)
     * or from a temporary file.
     */
    private int getPort(Context ctx) throws ClientException {
        int port = -1;
        String portStr = null;

        // Only look for the port number in the file if it wasn't specified
        // in the options.
        if (ctx.getOptions().getPort() <= 0) {
            try {
                portStr = readPortFromFile(PORT_FILE_LOCATION);
            } catch (IOException e) {
                throw new ClientException("error_service_unreachable", e);
            }
        } else {
            return ctx.getOptions().getPort();
        }

        if ((portStr != null) && (portStr.length() > 0)) {
            port = Integer.parseInt(portStr);
        } else {
            // No port was specified on the commandline and none could be
            // read from the port file.
            throw new ClientException("error_service_unreachable");
        }

        return port;
    }

    private String readPortFromFile(String fName) throws IOException {

        BufferedReader buffReader = null;
        String result = null;

        String owner = Files.getOwner(Paths.get(fName),
                                      LinkOption.NOFOLLOW_LINKS).getName();
        // The file is accepted only if it is owned by root or by the user running the client. The
        // owner is read from the path itself, without following a symbolic link.
        if (!owner.equals("root")
                && !owner.equals(System.getProperty("user.name"))) {
            throw new IOException("Port file has unexpected owner: " + fName);
        }

        try {
            FileReader reader = new FileReader(fName);
            buffReader = new BufferedReader(reader);
            // Only the first line is used as the port.
            result = buffReader.readLine();
        } finally {
            if (buffReader != null) {
                buffReader.close();
            }
        }

        return result;
    }

    private void sendRequest(Socket socket, Request req) throws ClientException {
        BufferedOutputStream out = null;

        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            out.write(req.toString().getBytes("UTF-8"));
            // A single zero byte after the UTF-8 request text marks the end of the request on the
            // wire.
            out.write(0);
            out.flush();
        } catch (IOException e) {
            throw new ClientException("error_service_unreachable", e);
        }
    }

    private String readResponse(Socket socket) throws ClientException {
        StringBuilder response = null;
        BufferedReader inputReader = null;

        try {
            response = new StringBuilder();
            inputReader = new BufferedReader(
                                new InputStreamReader(
                                    socket.getInputStream(),
                                    "UTF-8"));

            int c;
            // Reads to end of stream, so the reply ends only when the service closes its side.
            while ((c = inputReader.read()) != -1) {
                response.append((char) c);
            }

            String output = response.toString();
            // The exit code is parsed from the whole reply. A ClientException thrown here is not
            // an IOException, so it passes the catch below unchanged, while the finally block
            // still closes the reader.
            ClientExitCode er = ClientExitCode.decode(output);

            if (er != ClientExitCode.SUCCESS) {
                throw new ClientException(er);
            }
        } catch (IOException e) {
            throw new ClientException("error_service_unreachable", e);
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return response.toString();
    }
}
