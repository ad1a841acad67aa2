package com.sun.vda.cli.framework.output;

/**
 * Class for table rows, implement Comparable interface using the first element
 * in value
 * 
 * 
 */
public class OutputTableRow implements Comparable<OutputTableRow> {

	public OutputTableRow(String[] values, int[] widths, boolean[] leftAlign) {
		this(values, widths, leftAlign, 0);
	}

	/**
	 * Constructor for OutputTableRow.
	 * @param values String[]
	 * @param widths int[]
	 * @param leftAlign boolean[]
	 * @param indentation int
	 */
	public OutputTableRow(String[] values, int[] widths, boolean[] leftAlign,
			int indentation) {
		mIndentation = indentation;
		// The arrays are copied, so later changes by the caller do not affect the row. The getters
		// return these copies.
		mValues = new String[values.length];
		mColumnWidths = new int[widths.length];
		mLeftAlignments = new boolean[leftAlign.length];
		System.arraycopy(values, 0, mValues, 0, values.length);
		System.arraycopy(widths, 0, mColumnWidths, 0, widths.length);
		System.arraycopy(leftAlign, 0, mLeftAlignments, 0, leftAlign.length);
	}

	/**
	 * Method getParseableOutput.
	 * @return String
	 */
	public String getParseableOutput() {
		StringBuilder sb = new StringBuilder();
		// At least one value is required. Values are joined by ':' with colons inside them
		// escaped, so {"a:b","c"} gives "a\:b:c".
		for (int index = 0; index < mValues.length - 1; ++index) {
			String colVal = mValues[index];
			// Let's replace ':' with '\:'
			colVal = colVal.replace(":", "\\:");
			sb = sb.append(String.format("%1$s:", colVal));
		}
		String colVal = mValues[mValues.length - 1];
		colVal = colVal.replace(":", "\\:");
		sb.append(String.format("%1$s", colVal));
		return sb.toString();
	}

	/**
	 * Method getReadableOutput.
	 * @return String
	 */
	public String getReadableOutput() {
		StringBuilder sb = new StringBuilder();
		// Indent the lines
		sb.append(getIndentationString());
		for (int index = 0; index < mValues.length; ++index) {
			String leftAlign = "";
			// The widths and alignments arrays must be at least as long as the values.
			// OutputTable.addRow() makes them the same length.
			if (mLeftAlignments[index]) {
				leftAlign = "-";
			}
			sb = sb.append((String.format("%1$" + leftAlign
					+ mColumnWidths[index] + "s", mValues[index])));
			// An overflowing value ends the line, and the next column starts under its usual
			// position. With widths {5,8} and a long value in column 0, the next line is padded by
			// indentation plus 5.
			if (mValues[index].length() > mColumnWidths[index]) {
				sb.append(NEW_LINE).append(getIndentationString());
				int newIndentation = 0;
				for (int i = 0; i <= index; ++i) {
					newIndentation += mColumnWidths[i];
				}
				sb.append(CliOutput.getSpaceString(newIndentation));
			}
		}
		return sb.toString();
	}

	// -----------------------------------------------------
	// Getters / Setters
	// And compareTo() implementation
	// -----------------------------------------------------
	/**
	 * Method getIndentation.
	 * @return int
	 */
	public int getIndentation() {
		return mIndentation;
	}

	/**
	 * Method setIndentation.
	 * @param indentation int
	 */
	public void setIndentation(int indentation) {
		mIndentation = indentation;
	}

	/**
	 * Method getIndentationString.
	 * @return String
	 */
	public String getIndentationString() {
		return CliOutput.getSpaceString(getIndentation());
	}

	/**
	 * Method compareTo.
	 * @param other OutputTableRow
	 * @return int
	 * @see java.lang.Comparable#compareTo(Object)
	 */
	public int compareTo(OutputTableRow other) {
		// Only the first column is compared. The order is case-insensitive with a case-sensitive
		// tie-break, so "Apple" sorts before "apple", which sorts before "Banana".
		if (mValues[SORT_ELEMENT].equalsIgnoreCase(other.mValues[SORT_ELEMENT])) {
			return mValues[SORT_ELEMENT].compareTo(other.mValues[SORT_ELEMENT]);
		}
		return mValues[SORT_ELEMENT].compareToIgnoreCase(other.mValues[SORT_ELEMENT]);
	}

	/**
	 * Method equals.
	 * @param obj Object
	 * @return boolean
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Rows are equal only when their first values are exactly equal, which matches hashCode().
		return compareTo((OutputTableRow) obj) == 0 ? true : false;
	}

	/**
	 * Method hashCode.
	 * @return int
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return mValues[SORT_ELEMENT].hashCode();
	}

	/**
	 * Method getValues.
	 * @return String[]
	 */
	public String[] getValues() {
		return mValues;
	}

	/**
	 * Method getLeftAlignments.
	 * @return boolean[]
	 */
	public boolean[] getLeftAlignments() {
		return mLeftAlignments;
	}

	/**
	 * Method getColumnWidths.
	 * @return int[]
	 */
	public int[] getColumnWidths() {
		return mColumnWidths;
	}

	String NEW_LINE = "\n";

	private int mIndentation;

	private String[] mValues;

	private int[] mColumnWidths;

	private boolean[] mLeftAlignments;

	private int SORT_ELEMENT = 0;

}
