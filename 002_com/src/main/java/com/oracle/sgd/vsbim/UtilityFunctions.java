package com.oracle.sgd.vsbim;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides utility functions to be used throughout the application.
 */
public class UtilityFunctions
{
    private static final Logger logger =
            Logger.getLogger(UtilityFunctions.class.getName());
    /**
     * Parses a string containing hosts separated by commas.
     * @param input The string to parse.
     * @return A List of Strings, each String being a host name.
     */
    public static List<String> parseCommaSeperatedStringOfHosts(
            final String input)
    {
        // A null input throws NullPointerException. For example, "HostA, ,hostB," gives [hosta,
        // hostb]: split drops trailing empty pieces, and the check below drops blank ones.
        final String[] split = input.split(",");
        final List<String> hosts = new ArrayList<String>(split.length);
        for (String hostname : split)
        {
            if (hostname.trim().length() != 0)
            {
                // Lower-case and trim hostname.
                hosts.add(hostname.toLowerCase().trim());
                logger.log(Level.FINEST, "Parsed host {0} from string.",
                        hostname.toLowerCase().trim());
            }
        }
        return hosts;
    }

    /**
     * Describes an exception and its chain of causes as a string.
     * @param exception   The exception to describe.
     * @return   A string containing the exception and its causes.
     */
    public static String getExceptionStack(final Throwable exception)
    {
        // Only each throwable's toString is included, one tab-indented line per cause, without
        // stack frames.
        final StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("\n\t");
        messageBuilder.append(exception.toString());
        Throwable cause = exception.getCause();
        while (cause != null)
        {
            messageBuilder.append("\n\t\tCaused by: ");
            messageBuilder.append(cause.toString());
            cause = cause.getCause();
        }
        return messageBuilder.toString();
    }

}
