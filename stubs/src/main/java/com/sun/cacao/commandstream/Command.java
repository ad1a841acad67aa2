// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// a command that a module registers in CommandRegistry and the command stream runs.
package com.sun.cacao.commandstream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A command run over the command stream.
 */
public interface Command {
    /**
     * Runs the command.
     *
     * @param command the arguments as one line, each single-quoted
     * @param input the input of the command
     * @param stdout the output of the command
     * @param stderr the error output of the command
     * @param options "encoding": the charset of the client's terminal
     * @return the exit status for the client
     */
    int execute(String command, InputStream input, OutputStream stdout, OutputStream stderr,
        Map options) throws Exception;
}
