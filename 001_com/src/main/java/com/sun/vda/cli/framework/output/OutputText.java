package com.sun.vda.cli.framework.output;

/**
 * Wrapper for arbitrary text
 *
 */
public class OutputText extends CliOutput {

    // Text value for output
    private String mValue;
    private boolean mIndentFirstLine;

    /**
     * Entries built this way get no indentation and do not indent their first line. The
     * two-argument constructor differs: it indents the first line.
     */
    public OutputText(String text) {
        this(text, 0, false);
    }

    public OutputText(String text, int indent, boolean indentFirstLine) {
        super(indent);
        // A null text becomes the empty string, so getValue and length never see null.
        mValue = (text == null) ? "" : text;
        mIndentFirstLine = indentFirstLine;
    }

    public OutputText(String text, int indent) {
        this(text, indent, true);
    }

    /**
     * Method to escape output in parseable format.
     *
     * @return parseable formatted string.
     */
    public String getParseableOutput() {

        // Replace any colon in the value.
        String outputString = mValue.replace(":", "\\\\:");
        // Example: "a:b" becomes a\\:b, with two backslashes before the colon.
        return (outputString);
    }

    public int length() {
        return mValue.length();
    }

    /**
     * Return text value of this object
     *
     * @return text value
     */
    public String getValue() {
        return (mValue);
    }

    /**
     * Returns the indentFirstLine flag
     */
    public boolean getIndentFirstLine() {
        return (mIndentFirstLine);
    }

    /**
     * Sets the indentFirstLine flag
     *
     * @param flag Indent flag
     */
    public void setIndentFirstLine(boolean flag) {
        mIndentFirstLine = flag;
    }

}
