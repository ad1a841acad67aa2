package com.sun.vda.cli.framework.output;

import java.util.logging.Logger;

/**
 * Makes output parseable
 *
 */
public class ParseableOutputFormatter extends BaseOutputFormatter {

    private final Logger mLogger = Logger.getLogger(getClass().getName());
    // Maximum width for formatted output
    private static final int MAX_WIDTH = 80;
    private static final String FIELD_SEPARATOR = ":";
    private static final String ROW_SEPARATOR = "\n";
    private static final String NEW_LINE = "\n";
    private final String SPACE = " ";

    /**
     * Create parseable output formatter
     *
     * @param input Input object
     */
    public ParseableOutputFormatter(CliOutput input) {
        super(input);
    }

    /**
     * Get table output formatter
     *
     * @return parseable format of table.
     */
    StringBuilder doTable() {

        StringBuilder buffer = new StringBuilder();
        // The cast assumes the input is an OutputTable. Column headers, widths and indentation
        // never appear in this form.
        OutputTable table = (OutputTable) getInput();

        // Get the display string for the values in this table.
        String prefix = "";
        // Rows are joined by "\n" with no trailing newline, so a table without rows yields "".
        for (OutputTableRow tableRow : table.getRows()) {
            buffer.append(prefix).append(getRowOutput(tableRow));
            prefix = ROW_SEPARATOR;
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
        String value;
        String fieldSeparator = "\\";
        String prefix = "";

        // Format each value and escape the special characters for
        // output. Every field except the last one is escaped with a 
        // single slash. The last field is escaped with two slashes.
        for (int i = 0; i < row.getValues().length; i++) {
            // Once the last index is reached, two backslashes are used. Example: {"a:b","c:d"}
            // gives a\:b:c\\:d. A single-field row uses two backslashes. An empty row yields "".
            if (i == row.getValues().length - 1) {
                fieldSeparator = "\\\\";
            }
            // A null value throws NullPointerException at the replace below.
            value = row.getValues()[i];

            // Escape any colon in the value.
            value = value.replace(FIELD_SEPARATOR, fieldSeparator + FIELD_SEPARATOR);
            value = String.format("%1$s", value);

            // Append the formatted to the string buffer. Use a prefix to
            // separate the subsequent fields from the first one.
            buffer.append(prefix);
            buffer.append(value);
            prefix = FIELD_SEPARATOR;
        }
        return (buffer);
    }

    /**
     * Returns parseable output string for properties
     *
     * @return parseable output
     */
    StringBuilder doProperties() {

        StringBuilder buffer = new StringBuilder();
        OutputPropList properties = (OutputPropList) getInput();

        // Extract parseable output from properties and join using
        // field separator
        String prefix = "";
        for (OutputProperty property : properties.getProperties()) {
            // This changes each property's name width even though the parseable form never reads
            // it. The properties keep that width afterwards.
            property.setNameWidth(properties.getNameWidth());
            buffer.append(prefix).append(getPropertyOutput(property));
            // Every property value is joined with a colon, the same separator used between list
            // entries.
            prefix = FIELD_SEPARATOR;
        }

        return (buffer);
    }

    /**
     * Returns parseable output string for properties
     *
     * @return parseable output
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

        // Find out what kind of value object we have
        final CliOutput outputValue = property.getValue();

        // Any other value type, such as a nested OutputPropList, contributes an empty string.
        if (outputValue instanceof OutputText) {
            buffer.append(getTextOutput((OutputText) outputValue));
        } else if (outputValue instanceof OutputTextList) {
            buffer.append(getTextListOutput((OutputTextList) outputValue));
        }
        return (buffer);
    }

    /**
     * Returns parseable output string for list
     *
     * @return parseable output
     */
    @Override
    StringBuilder doTexts() {
        return (getTextListOutput((OutputTextList) getInput()));
    }

    /**
     * Get output from a list of text objects
     *
     * @param list of text elements.
     * @return string buffer
     */
    public StringBuilder getTextListOutput(OutputTextList list) {

        StringBuilder buffer = new StringBuilder();

        // The list's own separator and indentation are ignored. Entries are always joined with a
        // colon, and an empty list yields "".
        String prefix = "";
        // For each text item, extract parseable output
        for (OutputText item : list.getTexts()) {
            buffer.append(prefix).append(getTextOutput(item));
            prefix = FIELD_SEPARATOR;
        }

        return (buffer);
    }

    /**
     * Returns parseable output string for text object
     *
     * @return parseable output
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

        // Replace any colon in the value.
        String outputString = text.getValue().replace(FIELD_SEPARATOR, "\\\\:");
        // Each colon becomes two backslashes and a colon, as in the last table field.
        return (new StringBuilder(outputString));
    }		 
}
