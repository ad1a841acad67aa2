package com.sun.vda.service.api;

import com.sun.vda.service.util.MessageFormatter;

/**
 * Enumeration that holds possible return values from the client dialogs.
 *
 * The enumeration values are encoded in text strings. The basic message text
 * should either come from the message resources or from exception.
 */
public enum ClientExitCode {
    // Success
    SUCCESS(0),
    // Unspecified error
    ERROR(1),
    // errors caused by connection problems to the service
    SERVICE_UNAVAILABLE(2),
    // command is invalid e.g. because of missing ULN
    INVALID_COMMAND(3),
    // parameter is invalid
    INVALID_PARAMETER(4),
    // errors related to authentication
    AUTHENTICATION_FAILED(20), PASSWORD_EXPIRED(21), PASSWORD_CHANGE_REQUIRED(
            22), PASSWORD_CHANGE_NOT_ALLOWED(23), PASSWORDS_DO_NOT_MATCH(24),
    // errors related to a desktop start
    NO_DESKTOPS_ASSIGNED(40), NO_DESKTOPS_AVAILABLE(41), DESKTOP_STARTUP_FAILED(
            42), DESKTOP_CONNECTION_FAILED(43);

    /**
     * Codes are appended to message text as "[ExitCode=<n>]". For example, AUTHENTICATION_FAILED
     * adds "[ExitCode=20]".
     */
    private final static String EXIT_CODE_PREFIX = "[ExitCode=";
    private final static String EXIT_CODE_SUFFIX = "]";

    /**
     * Numbers are grouped by kind: 0 to 4 are general, the 20s are authentication and the 40s are
     * desktop start. decode(int) maps any other number to ERROR.
     */
    private int mValue;

    private ClientExitCode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Formats errorText with errorArgs, then appends the code. errorArgs is used only when a code
     * is appended. With null errorText the result is just the code, e.g. "[ExitCode=41]".
     */
    public static String encode(ClientExitCode code, String errorText,
            Object[] errorArgs) {
        String result = errorText;

        // Text holding the prefix followed by ']' counts as already coded. Such text is
        // returned as given, and errorArgs is not applied.
        if (!hasExitCode(errorText)) { // add if missing
            StringBuilder buf = new StringBuilder();

            // errorText may be null
            if (errorText != null) {
                buf.append(MessageFormatter.getMessage(errorText, errorArgs));
            }

            buf.append(EXIT_CODE_PREFIX);
            buf.append(code.value());
            buf.append(EXIT_CODE_SUFFIX);
            result = buf.toString();
        }

        return result;
    }

    /**
     * Encodes the code in the error message text. If an exit code is already
     * part of the error text, it is not altered. If errorText is null, it is
     * ignored and the resultant string is simply the constructed exit code.
     *
     * @param code
     * @param errorText
     * @return
     */
    public static String encode(ClientExitCode code, String errorText) {
        return encode(code, errorText, null);
    }

    /**
     * Decodes the exit code from the error message text and returns the
     * corresponding enumeration value. If errorText is null, {@link #ERROR}
     * is returned. If the error text does not contain a code, {@link #SUCCESS}
     * is returned. If the error text contains a code but the code cannot be
     * understood, {@link #ERROR} is returned.
     *
     * @param errorText
     * @return
     */
    public static ClientExitCode decode(String errorText) {
        ClientExitCode result = ERROR;
        int indexOfPrefix;
        int indexOfSuffix;
        String exitCode;

        if (errorText != null) {
            indexOfPrefix = errorText.indexOf(EXIT_CODE_PREFIX);
            // if prefix is not found, report success
            if (indexOfPrefix >= 0) {
                // Looks for ']' only from the prefix onward, so an earlier ']' in the message does
                // not end the code.
                indexOfSuffix = errorText.indexOf(EXIT_CODE_SUFFIX,
                        indexOfPrefix);

                // If no ']' follows the prefix, the result stays ERROR.
                if (indexOfSuffix > indexOfPrefix) {
                    try {
                        exitCode = errorText.substring(indexOfPrefix
                                + EXIT_CODE_PREFIX.length(), indexOfSuffix);
                        // Integer.decode also reads hex and octal. "0x14" gives 20
                        // (AUTHENTICATION_FAILED), while "020" gives 16, which is unknown and so
                        // ERROR. A space or other non-numeric text throws, which also leaves
                        // ERROR.
                        Integer codeValue = Integer.decode(exitCode);
                        result = decode(codeValue.intValue());
                    } catch (NumberFormatException nfe) {
                        /* intentionally ignored */}
                }
            } else {
                // Without the prefix the text holds no code, so the result is SUCCESS.
                result = SUCCESS;
            }
        }

        return result;
    }

    /**
     * Linear scan over values(). An unknown number gives ERROR, never null.
     */
    public static ClientExitCode decode(int codeValue) {
        ClientExitCode result = ERROR;

        for (ClientExitCode code : ClientExitCode.values()) {
            if (code.value() == codeValue) {
                result = code;
                break;
            }
        }

        return result;
    }

    /**
     * Checks for the prefix followed by ']', as decode does. For "a]b", encode appends a code.
     */
    public static boolean hasExitCode(String errorText) {
        // parsing is not done strictly
        return (errorText != null && errorText.indexOf(EXIT_CODE_PREFIX) >= 0
                && errorText.indexOf(EXIT_CODE_SUFFIX,
                        errorText.indexOf(EXIT_CODE_PREFIX)) >= 0);
    }

}
