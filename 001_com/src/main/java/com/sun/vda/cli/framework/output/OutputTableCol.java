package com.sun.vda.cli.framework.output;

/**
 * Class for table columns
 * 
 * 
 */
public class OutputTableCol {

	public OutputTableCol(String header, int width, boolean left) {
		mHeader = header;
		mWidth = width;
		mLeftAlignment = left;
	}

	/**
	 * Method getReadableOutput.
	 * @return String
	 */
	public String getReadableOutput() {
		String leftAlign = "";
		if (mLeftAlignment) {
			leftAlign = "-";
		}
		// For example, width 10 left-aligned gives "%1$-10s". A longer header is not truncated.
		return String.format("%1$" + leftAlign + mWidth + "s", mHeader);
	}

	/**
	 * Method getParseableOutput.
	 * @return String
	 */
	public String getParseableOutput() {
		// The parseable form is the same as the readable form.
		return getReadableOutput();
	}

	/**
	 * Method getIndentation.
	 * @return int
	 */
	public int getIndentation() {
		// Columns carry no indentation, and the setter ignores its argument.
		return 0;
	}

	/**
	 * Method setIndentation.
	 * @param indentation int
	 */
	public void setIndentation(int indentation) {
		
	}
	
	// -----------------------------------------------------
	// Getters / Setters
	// -----------------------------------------------------
	/**
	 * Method getHeader.
	 * @return String
	 */
	public String getHeader() {
		return mHeader;
	}

	/**
	 * Method getWidth.
	 * @return int
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * Method getLeftAlignment.
	 * @return boolean
	 */
	public boolean getLeftAlignment() {
		return mLeftAlignment;
	}

	private String mHeader;

	private int mWidth;

	private boolean mLeftAlignment;

}
