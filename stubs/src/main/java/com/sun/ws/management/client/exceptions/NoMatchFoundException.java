/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves: thrown when a reply holds no field of the name asked for.
 */
package com.sun.ws.management.client.exceptions;

public class NoMatchFoundException extends Exception {

    public NoMatchFoundException(String message) {
        super(message);
    }
}
