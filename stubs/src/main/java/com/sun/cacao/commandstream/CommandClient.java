// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the launcher of the local command stream (see CommandServer).
package com.sun.cacao.commandstream;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Runs a registered command in the container: CommandClient domain name [argument...].
 * Hands standard input on to the command, prints its output and exits with its status.
 */
public class CommandClient {

    private CommandClient() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: CommandClient <domain> <name> [argument...]");
            System.exit(1);
        }
        int port = Integer.parseInt(Files.readString(CommandServer.getPortFile()).trim());
        // Each argument single-quoted, so that spaces survive the command's split. Inside quotes
        // a backslash escapes, so it is doubled; a single quote cannot appear there and goes as
        // the placeholder that the command restores (VdaadmCommand.split).
        StringBuilder commandLine = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            String arg = args[i].replace("\\", "\\\\").replace("'", "_SINGLE_QUOTE_");
            commandLine.append(i > 2 ? " '" : "'").append(arg).append('\'');
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            DataOutputStream out =
                new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeUTF(args[0]);
            out.writeUTF(args[1]);
            out.writeUTF(System.getProperty("native.encoding"));
            out.writeUTF(commandLine.toString());
            out.flush();
            // The command reads its input (e.g. a password after its prompt) from the rest of
            // the stream: standard input is handed on, and the stream ends where it ends.
            Thread input = new Thread(() -> {
                try {
                    System.in.transferTo(socket.getOutputStream());
                    socket.shutdownOutput();
                } catch (IOException e) {
                    // The command has ended and closed the stream.
                }
            });
            input.setDaemon(true);
            input.start();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int channel = in.readByte();
                if (channel == CommandServer.EXIT) {
                    // Commands offset their status by 100 to tell it from the container's own
                    // failures (1); the launcher exits with the command's status.
                    int status = in.readInt();
                    System.exit(status >= 100 ? status - 100 : status);
                }
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                PrintStream target = channel == CommandServer.STDOUT ? System.out : System.err;
                target.write(bytes);
                target.flush();
            }
        }
    }
}
