// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// thrown when InvokeCommand cannot run a program.
package com.sun.cacao.invocation;

/**
 * A program could not be started or its output could not be read.
 */
public class InvocationException extends Exception {
    public InvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
