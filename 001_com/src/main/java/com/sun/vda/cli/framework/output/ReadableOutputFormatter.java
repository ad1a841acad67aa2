package com.sun.vda.cli.framework.output;

import java.util.logging.Logger;

/**
 * Formats output for readability
 *
 */
public class ReadableOutputFormatter extends BaseOutputFormatter {

    private final Logger mLogger = Logger.getLogger(getClass().getName());
    // Maximum width for formatted output
    private static final int MAX_WIDTH = 80;
    private static final String NEW_LINE = "\n";
    String SPACE = " ";

    /**
     * Create readable output formatter
     *
     * @param input Input object
     */
    public ReadableOutputFormatter(CliOutput input) {
        super(input);
    }

    /**
     * Returns readable table
     *
     * @return formatted table
     */
    @Override
    StringBuilder doTable() {

        StringBuilder buffer = new StringBuilder();

        // Format the output by adding the column headers and values.
        // The columns headings and values will be separated by a newline.
        StringBuilder columns = getColumnsOutput();
        String prefix = "";
        // The header string includes the indentation spaces. With indentation above zero it is
        // non-empty even when there are no columns.
        if (columns.length() > 0) {
            buffer.append(columns);
            prefix = NEW_LINE;
        }

        // Get the display string for the values in this table.
        StringBuilder rows = getRowsOutput();
        if (rows.length() > 0) {
            buffer.append(prefix); // Add newline
            buffer.append(rows);
        }

        return (buffer);
    }

    /**
     * Get the output string describing the columns in the table.
     *
     * @return string for the columns.
     */
    private StringBuilder getColumnsOutput() {

        StringBuilder buffer = new StringBuilder();
        OutputTable table = (OutputTable) getInput();

        // Prepend the leading spaces
        buffer.append(CliOutput.getSpaceString(table.getIndentation()));

        // Get the column headers. Output the name appropriately justified
        // and padded within the given width.
        for (OutputTableCol tableCol : table.getCols()) {
            String dash = tableCol.getLeftAlignment() ? "-" : "";
            // Example: width 12 left-aligned gives "%1$-12s", padding "NAME" to 12 characters.
            // Width 5 right-aligned gives "%1$5s", so "ID" becomes "   ID". Longer headers are not
            // truncated.
            String format = "%1$" + dash + tableCol.getWidth() + "s";
            buffer.append(String.format(format, tableCol.getHeader()));
        }
        return (buffer);
    }

    /**
     * Get the output string describing the values in the table..
     *
     * @return string for the values in the table.
     */
    private StringBuilder getRowsOutput() {

        StringBuilder buffer = new StringBuilder();
        OutputTable table = (OutputTable) getInput();

        // Get the display string for the values in this table.
        String prefix = "";
        for (OutputTableRow tableRow : table.getRows()) {
            buffer.append(prefix).append(getRowOutput(tableRow));
            prefix = NEW_LINE;
        }

        return (buffer);
    }

    /**
     * Get the string that represents a row in the table.
     *
     * @param row to be converted to a string.
     * @return the string representing the values in a row.
     */
    private StringBuilder getRowOutput(OutputTableRow row) {

        StringBuilder buffer = new StringBuilder();
        String leadingSpaces = CliOutput.getSpaceString(row.getIndentation());
        buffer.append(leadingSpaces);

        // Format each value. Output the values appropriately 
        // justified within the given column width.
        for (int i = 0; i < row.getValues().length; i++) {
            // The alignment and width arrays must be at least as long as the values array.
            // Otherwise indexing throws.
            String dash = row.getLeftAlignments()[i] ? "-" : "";
            String format = "%1$" + dash + row.getColumnWidths()[i] + "s";
            buffer.append(String.format(format, row.getValues()[i]));

            // If the value is longer than the column then wrap the value
            // to the next line. Add extra spaces to force the remaining
            // values in the current row to be displayed appropriately. 

            if (row.getValues()[i].length() > row.getColumnWidths()[i]) {
                buffer.append(NEW_LINE).append(leadingSpaces);
                int sum = 0;
                for (int j = 0; j <= i; j++) {
                    sum += row.getColumnWidths()[j];
                }
                buffer.append(CliOutput.getSpaceString(sum));
            }
        }
        return (buffer);
    }

    /**
     * Returns readable output string for properties
     *
     * @return formatted properties
     */
    @Override
    StringBuilder doProperties() {
        return (doProperties((OutputPropList) getInput()));
    }

    /**
     * Returns readable output string for properties
     *
     * @return formatted properties
     */
    @Override
    StringBuilder doProperty() {
        return (getPropertyOutput((OutputProperty) getInput()));
    }

    /**
     * Get output from property object.
     *
     * @param property to display.
     * @return buffer.
     */
    private StringBuilder getPropertyOutput(OutputProperty property) {

        StringBuilder buffer = new StringBuilder();

        String dash = property.getLeftAlign() ? "-" : "";
        String format = "%1$" + dash + property.getNameWidth() + "s";
        String name = String.format(format, property.getName());
        buffer.append(CliOutput.getSpaceString(property.getIndentation())).append(name);

        // Find out what kind of value object we have and format it
        // properly
        final CliOutput outputValue = property.getValue();
        boolean flag = false;
        if (outputValue instanceof OutputText || outputValue instanceof OutputTextList) {

            // We need to decide what to do. If the property name is longer than the
            // "prescribed" space left then we need to break the line. if the name was 
            // less than the available space then just continue on the same line but
            // add extra spaces if needed
            if ((property.getName().length() > property.getNameWidth())) {
                buffer.append(NEW_LINE);
                flag = true;
            }
        } else {
            // A nested property list always starts on a new line. For any other value type, only
            // the newline is appended.
            buffer.append(NEW_LINE); // Add newline
        }
        if (outputValue instanceof OutputText) {
            buffer.append(getTextOutput((OutputText) outputValue,
                    flag, property.getNameWidth()));
        } else if (outputValue instanceof OutputTextList) {
            buffer.append(getTextListOutput((OutputTextList) outputValue, flag,
                    property.getNameWidth()));
        } else if (outputValue instanceof OutputPropList) {
            buffer.append(doProperties((OutputPropList) outputValue));
        }
        return (buffer);
    }

    /**
     * Returns readable output string for list
     *
     * @return formatted list
     */
    @Override
    StringBuilder doTexts() {
        OutputTextList list = (OutputTextList) getInput();
        // A top-level list starts at column 0 and uses the list's own first-line flag.
        return (getTextListOutput(list, list.getIndentFirstLine(), 0));
    }

    /**
     * Get output from a list of text objects
     *
     * @param list of text elements.
     * @param indentFirstLine should we indent the first line or not.
     * @param offset from the beginning of the line.
     * @return string buffer
     */
    private StringBuilder getTextListOutput(OutputTextList list,
            boolean indentFirstLine, int offset) {

        StringBuilder buffer = new StringBuilder();

        // Any newline in the separator switches to per-entry rendering. Each entry is wrapped on
        // its own with the same flag and offset.
        if (list.getSeparator().indexOf(NEW_LINE) >= 0) {

            // The separator has a new line in it, so we actually use the
            // contents of the list as explictly separate lines. Don't try
            // to perform any dynamic wrapping.
            String separator = "";
            for (OutputText text : list.getTexts()) {
                buffer = buffer.append(separator).append(
                        getTextOutput(text, indentFirstLine, offset));
                separator = list.getSeparator();
            }
        } else {

            // The separator doesn't have a line separator, so we can display
            // the contents of the list dynamically across lines. To do this
            // we need to keep track of format position. 
            int currentLineIndex = list.getIndentation() + offset;
            String separator = "";
            for (OutputText text : list.getTexts()) {
                buffer.append(separator);
                // Only the separator length is checked here. An entry that starts before column 80
                // can run past it and is wrapped inside getTextOutput.
                if (currentLineIndex + separator.length() > MAX_WIDTH) {

                    // The next entry exceeds the number of characters on the
                    // line, so add a new line. Because we don't need to indent
                    // the first line we specify the indentation amount explicitly.
                    // We shouldn't use the offset.
                    buffer.append(NEW_LINE);
                    currentLineIndex = list.getIndentation();
                }

                // Get the output and accumulate the results. Update the current
                // line index based on the number of lines in the text entry of 
                // the list. The first line of text is positioned after the 
                // existing separator.
                currentLineIndex += separator.length();
                // currentLineIndex is passed as the offset, so wrapping continues from where the
                // previous entry ended.
                StringBuilder textResult = this.getTextOutput(text, indentFirstLine, currentLineIndex);
                buffer = buffer.append(textResult);
                int index = textResult.lastIndexOf(NEW_LINE);
                if (index > -1) {
                    // Update location of the last line by adding the index of 
                    // newline to the length of the output plus the length of
                    // the line separator.
                    currentLineIndex = textResult.length() - index + NEW_LINE.length();
                } else {
                    // Update the index by adding the length of the single line
                    // output to the current index.
                    currentLineIndex += textResult.length();
                }
                separator = list.getSeparator();
            }
        }
        return (buffer);
    }

    /**
     * Returns readable output string for text object
     *
     * @return formatted text
     */
    @Override
    StringBuilder doText() {
        return (getTextOutput((OutputText) getInput()));
    }

    /**
     * Get output from text object element.
     *
     * @param text to display.
     * @return string buffer.
     */
    private StringBuilder getTextOutput(OutputText text) {
        // Uses the text's own first-line flag and starts at column 0.
        return (getTextOutput(text, text.getIndentFirstLine(), 0));
    }

    /**
     * Get output from text object element.
     *
     * @param text to display.
     * @param indentFirstLine Do we indent the first line or not.
     * @param offset from the beginning of the line
     * @return string buffer.
     */
    private StringBuilder getTextOutput(OutputText text, boolean indentFirstLine,
            int offset) {

        StringBuilder buffer = new StringBuilder();

        // Splitting on a single space turns runs of spaces into empty words, and each still gets
        // one space. Trailing spaces are dropped. Empty text yields one empty word.
        String[] words = text.getValue().split(SPACE);
        int currentIndex = offset;

        if (indentFirstLine) {
            buffer.append(text.getIndentationString());
            currentIndex += text.getIndentation();
        }

        String prefix = "";
        boolean firstWord = true;

        for (String word : words) {

            // The first word is never moved, so a word longer than MAX_WIDTH overflows the line.
            // Example: at column 70, a space plus a 10-letter word reaches 81, so it wraps.
            if (((currentIndex + prefix.length() + word.length()) > MAX_WIDTH)
                    && !firstWord) {
                // Continuation lines start at the text's indentation, not at the offset.
                buffer.append(NEW_LINE).append(text.getIndentationString());
                currentIndex = text.getIndentation();
                prefix = "";
            }

            buffer.append(prefix);
            buffer.append(word);
            currentIndex += prefix.length() + word.length();
            prefix = SPACE;
            firstWord = false;
        }
        return (buffer);
    }

    /**
     * Returns readable output string for properties
     *
     * @param properties list of properties
     * @return formatted properties
     */
    private StringBuilder doProperties(OutputPropList properties) {

        StringBuilder buffer = new StringBuilder();

        // Accumulate output for each property in the list.
        // Render each property containing object.
        String prefix = "";
        for (OutputProperty property : properties.getProperties()) {
            // Each property's name width is overwritten with the list's, so all names align. The
            // properties keep that width afterwards.
            property.setNameWidth(properties.getNameWidth());
            buffer.append(prefix);
            buffer.append(getPropertyOutput(property));
            prefix = NEW_LINE;
        }
        return (buffer);
    }
}
