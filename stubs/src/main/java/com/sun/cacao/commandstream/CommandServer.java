// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the local command stream. It listens on a loopback port, which it writes to a file, and
// runs the registered command that CommandClient names.
package com.sun.cacao.commandstream;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the registered commands. A request is domain, name, encoding and command line (UTF
 * strings); the reply is a sequence of frames: channel byte, length, bytes for STDOUT and
 * STDERR, then EXIT with the status.
 */
public class CommandServer {
    /**
     * System property naming the file that holds the port.
     */
    public static final String PORT_FILE_PROPERTY = "com.sun.cacao.commandstream.portfile";

    static final int EXIT = 0;
    static final int STDOUT = 1;
    static final int STDERR = 2;

    private static final Logger sLogger = Logger.getLogger(CommandServer.class.getName());

    private CommandServer() {
    }

    static Path getPortFile() {
        return Paths.get(System.getProperty(PORT_FILE_PROPERTY, "/tmp/cacao-commandstream.port"));
    }

    /**
     * Opens the loopback port, writes it to the port file and serves each client in a thread.
     */
    public static void start() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Files.writeString(getPortFile(), Integer.toString(server.getLocalPort()));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "commandstream-client").start();
                }
            } catch (IOException e) {
                sLogger.log(Level.SEVERE, "Command stream stopped: " + e.getMessage(), e);
            }
        }, "commandstream");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out =
                new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            String domain = in.readUTF();
            String name = in.readUTF();
            String encoding = in.readUTF();
            String commandLine = in.readUTF();
            OutputStream stdout = new FrameOutputStream(out, STDOUT);
            OutputStream stderr = new FrameOutputStream(out, STDERR);
            int status;
            Command command = CommandRegistry.getCommand(domain, name);
            if (command == null) {
                stderr.write(("Unknown command " + domain + ":" + name + "\n").getBytes(encoding));
                status = 1;
            } else {
                Map<String, String> options = new HashMap<>();
                options.put("encoding", encoding);
                try {
                    status = command.execute(commandLine, in, stdout, stderr, options);
                } catch (Exception e) {
                    e.printStackTrace(new PrintStream(stderr, true, encoding));
                    status = 1;
                }
            }
            synchronized (out) {
                out.writeByte(EXIT);
                out.writeInt(status);
                out.flush();
            }
        } catch (IOException e) {
            sLogger.log(Level.WARNING, "Command stream client failed: " + e.getMessage(), e);
        }
    }

    /**
     * Sends each write as one frame of its channel.
     */
    private static class FrameOutputStream extends OutputStream {
        private DataOutputStream mOut;
        private int mChannel;

        FrameOutputStream(DataOutputStream out, int channel) {
            mOut = out;
            mChannel = channel;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (mOut) {
                mOut.writeByte(mChannel);
                mOut.writeInt(len);
                mOut.write(b, off, len);
                mOut.flush();
            }
        }
    }
}
