package com.sun.vda.cli.framework.output;

/**
 * Defines an output object that has readable form
 *
 *
 */
public interface ReadableOutput {

    // Maximum width for formatted output
    public static final int MAX_WIDTH = 80;

    /**
     * ReadableOutputFormatter declares its own MAX_WIDTH, NEW_LINE and SPACE fields. Changing the
     * values here does not change that formatter.
     */
    public static final String NEW_LINE = "\n";
    public static final String SPACE = " ";

    // Indentation level for new lines
    public static final int NEW_LINE_INDENT = 2;

    /**
     * Returns indentation for the object
     *
     * @return indentation in characters
     */
    public int getIndentation();

    /**
     * Sets indentation to be applied to the object
     *
     * @param	indentation	 indentation in characters
     */
    public void setIndentation(int indentation);

    /**
     * Get object's string output in a readable format.
     *
     * @return readable formatted string.
     */
    public String getReadableOutput();


}
