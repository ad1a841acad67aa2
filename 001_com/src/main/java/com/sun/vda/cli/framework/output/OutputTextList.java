package com.sun.vda.cli.framework.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for lists of text
 *
 */
public class OutputTextList extends CliOutput {

    // Separator for joining list entries in non-parsable form
    private String mSeparator;

    // List of text entries
    private List<OutputText> mListText;

    /**
     * Stays false until setIndentFirstLine is called on a non-empty list.
     */
    private boolean indentFirstLine = false;

    // Default separator value
    private static final String DEFAULT_SEPARATOR = ", ";

    public OutputTextList() {
        this(0, DEFAULT_SEPARATOR);
    }

    public OutputTextList(int indent, String separator) {
        super(indent);
        mSeparator = DEFAULT_SEPARATOR;

        mListText = new ArrayList();
        // The separator is stored as given, including null. ReadableOutputFormatter calls indexOf
        // on it, so that formatter needs it non-null.
        mSeparator = separator;
    }

    public OutputTextList(int indent) {
        this(indent, DEFAULT_SEPARATOR);
    }

    /**
     * Add a text entry to this object
     *
     * @param text Text entry
     */
    public void addText(String text) {
        // The entry starts at indentation 0 whatever this list's indentation is. A later
        // setIndentation call brings it in line.
        OutputText output = new OutputText(text);

        mListText.add(output);
    }

    /**
     * Add a text entry to this object and sets the value of
     * indentFirstLine
     *
     * @param text text entry
     * @param indentFirstLine true if first line of text should
     *              be indented, false otherwise
     */
    public void addText(String text, boolean indentFirstLine) {
        // Copies the list's indentation as it is now. A later setIndentation call on the list
        // still overrides it.
        OutputText output = new OutputText(text, this.getIndentation(),
                indentFirstLine);

        mListText.add(output);
    }

    /**
     * Sets the indentation of this list and of all its text entries
     *
     * @param indent indentation in characters
     */
    @Override
    public void setIndentation(int indent) {
        super.setIndentation(indent);

        // Overwrites every entry's indentation, including entries added with their own value.
        for (OutputText object : mListText) {
            object.setIndentation(indent);
        }
    }

    /**
     * Sets the value of indentFirstLine for the first
     * OutputText child object, if there are any
     */
    public void setIndentFirstLine(boolean indentFirstLine) {
        // On an empty list this does nothing, not even updating this list's flag. Only the first
        // entry's flag is touched.
        if (mListText.size() > 0) {
            OutputText outputText = mListText.get(0);
            outputText.setIndentFirstLine(indentFirstLine);
            this.indentFirstLine = indentFirstLine;
        }
    }

    /**
     * Find out if the first line needs to be indented
     *
     * @return Indent first line flag
     */
    public boolean getIndentFirstLine() {
        return (indentFirstLine);
    }

    /**
     * Get current separator value for this object
     *
     * @return separator
     */
    public String getSeparator() {
        return (mSeparator);
    }

    /**
     * Return list of text entries in this object
     *
     * @return list text object
     */
    public List<OutputText> getTexts() {
        return (mListText);
    }

}
