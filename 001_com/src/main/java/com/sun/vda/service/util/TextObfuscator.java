/*
 * Turns text into the decimal code of each char, joined by dots, and turns such text back again.
 * The command-line entry point encodes its first argument, or decodes the second argument when the
 * first is "-d".
 */
package com.sun.vda.service.util;

/**
 * <code>TextObfuscator</code> is used to obfuscate or de-obfuscate the text.
 * It also support the command-line utility to obfuscate the text.
 */
public class TextObfuscator {

    private static final String PASSWORD_SEP = ".";

    public TextObfuscator() {
    }

    /**
     * Example: "Ab" gives "65.98", and empty input gives an empty string. Null input throws
     * NullPointerException at toCharArray.
     */
    public String encrypt(String textToObfuscate) {
        char passwordChars[] = textToObfuscate.toCharArray();
        StringBuffer obfuscatedPassword = new StringBuffer();
        for (int i = 0; i < passwordChars.length; i++) {
            if (i != 0) {
                obfuscatedPassword.append(PASSWORD_SEP);
            }
            obfuscatedPassword.append((int) passwordChars[i]);
        }
        return obfuscatedPassword.toString();
    }

    public String decrypt(String obfuscatedText) {
        // The dot is escaped because split takes a regex, where a bare dot would match any char.
        String tmpusr[] = obfuscatedText.split("\\" + PASSWORD_SEP);
        StringBuffer tmpusr2 = new StringBuffer();
        for (int i = 0; i < tmpusr.length; i++) {
            try {
                // Any part that is not a decimal int makes the whole input come back unchanged; ""
                // also comes back unchanged, since it splits to one empty part. Values above 65535
                // keep only their low 16 bits after the char cast.
                tmpusr2.append((char) Integer.parseInt(tmpusr[i]));
            } catch (NumberFormatException ne) {
                // Catch illegal number strings, but not printing anything
                return obfuscatedText;
            }
        }
        return tmpusr2.toString();
    }

    public static final void main(String args[]) {
        if (args == null || args.length < 1) {
            System.err.println("No input provided");
            return;
        }
        TextObfuscator textObfuscator = new TextObfuscator();
        // Decoding needs both "-d" and a value after it; a lone "-d" is encoded like any other
        // text.
        if (args.length >= 2 && "-d".equals(args[0])) {
            System.out.print(textObfuscator.decrypt(args[1]));
            return;
        }

        System.out.print(textObfuscator.encrypt(args[0]));
    }
}
