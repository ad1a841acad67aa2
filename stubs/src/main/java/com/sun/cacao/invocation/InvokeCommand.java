// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// runs a program and collects its exit value and output.
package com.sun.cacao.invocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs external programs.
 */
public class InvokeCommand {

    private InvokeCommand() {
    }

    /**
     * Runs argv and waits for it to end.
     *
     * @param argv the program and its arguments
     * @param envp the environment as name=value entries, or null to inherit this one
     * @return the exit value, stdout and stderr of the program
     * @throws InvocationException if the program cannot be started or read
     */
    public static InvocationStatus execute(String[] argv, String[] envp) throws InvocationException {
        ProcessBuilder builder = new ProcessBuilder(argv);
        if (envp != null) {
            Map<String, String> env = builder.environment();
            env.clear();
            for (String entry : envp) {
                int i = entry.indexOf('=');
                env.put(entry.substring(0, i), entry.substring(i + 1));
            }
        }
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            FutureTask<String> stderr = new FutureTask<>(() -> read(process.getErrorStream()));
            new Thread(stderr).start();
            String stdout = read(process.getInputStream());
            return new InvocationStatus(process.waitFor(), stdout, stderr.get());
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new InvocationException("Cannot run " + argv[0] + ": " + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes());
        }
    }
}
