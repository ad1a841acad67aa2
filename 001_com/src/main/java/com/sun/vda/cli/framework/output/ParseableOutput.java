package com.sun.vda.cli.framework.output;

/**
 * Defines an output object that has parseable form
 *
 */
public interface ParseableOutput {

    // Field separator
    public static final String FIELD_SEPARATOR = ":";

    // Record separator
    public static final String ROW_SEPARATOR = "\n";

    /**
     * Get output in a parseable format.
     *
     * @return parseable formatted string.
     */
    public String getParseableOutput();

}
