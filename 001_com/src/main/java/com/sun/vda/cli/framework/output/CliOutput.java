package com.sun.vda.cli.framework.output;

/**
 * Abstract base class for CliOutput.
 * 
 * 
 */
public abstract class CliOutput {

	public CliOutput() {

	}

	protected CliOutput(int indentation) {
		mIndentation = indentation;
	}

	// -----------------------------------------------------
	// Getters / Setters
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
		return getSpaceString(getIndentation());
	}

	/**
	 * Method getSpaceString.
	 * @param length int
	 * @return String
	 */
	public static String getSpaceString(int length) {
		if (length == 0) {
			return "";
		}
		// For example, length 4 gives "%1$4s", which pads " " to four spaces. Zero is returned
		// early because "%1$0s" is not a valid width.
		return String.format("%1$" + length + "s", SPACE);
	}

	/**
	 * The field initializer runs before the constructor body, so the value set by CliOutput(int)
	 * is kept.
	 */
	private int mIndentation = 0;

	static String SPACE = " ";

}
