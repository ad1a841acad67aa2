package com.sun.vda.cli.framework.output;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Class for property like items provided by subcommands
 * 
 * 
 */
public class OutputProperty extends CliOutput {
	/**
	 * Separator between a name and its values.
	 */
	public static final String SEPARATOR = ": ";

	/**
	 * Constructor for OutputProperty.
	 * @param name String
	 * @param value String
	 */
	public OutputProperty(String name, String value) {
		this(name, value, 0, false, SEPARATOR);
	}

	/**
	 * Constructor for OutputProperty.
	 * @param name String
	 * @param value CliOutput
	 */
	public OutputProperty(String name, CliOutput value) {
		this(name, value, 0, false, SEPARATOR);
	}

	/**
	 * Constructor for OutputProperty.
	 * @param name String
	 * @param values String[]
	 */
	public OutputProperty(String name, String[] values) {
		this(name, values, 0, false, SEPARATOR);
	}

	/**
	 * Constructor for OutputProperty.
	 * @param name String
	 * @param values LinkedList<String>
	 */
	public OutputProperty(String name, LinkedList<String> values) {
		this(name, values, 0, false, SEPARATOR);
	}

	/**
	 * Constructor for OutputProperty.
	 * @param name String
	 * @param value String
	 * @param indentation int
	 * @param leftAlign boolean
	 * @param separator String
	 */
	public OutputProperty(String name, String value, int indentation,
			boolean leftAlign, String separator) {
		mIndentation = indentation;
		mSeparator = separator;
		// The name is stored with the separator, and the width counts both. For example, "size"
		// with ": " gives width 6.
		mName = name + mSeparator;
		mNameWidth = name.length() + mSeparator.length();
		// Wrapped value lines start at indentation plus name width. For example, 0 + 6 puts them
		// in column 6.
		mValue = new OutputText(value, mIndentation + mNameWidth, false);
		mLeftAlign = leftAlign;
	}

	/**
	 * Constructor for OutputProperty.
	 * @param name String
	 * @param value CliOutput
	 * @param indentation int
	 * @param leftAlign boolean
	 * @param separator String
	 */
	public OutputProperty(String name, CliOutput value, int indentation,
			boolean leftAlign, String separator) {
		mIndentation = indentation;
		mSeparator = separator;
		mName = name + mSeparator;
		mNameWidth = name.length() + mSeparator.length();
		mValue = value;
		// nested values get an extra indentation
		mValue.setIndentation(mIndentation + mNameWidth + NEW_LINE_INDENT);
		mLeftAlign = leftAlign;
	}

	/**
	 * Constructor for OutputProperty.
	 * @param name String
	 * @param values String[]
	 * @param indentation int
	 * @param leftAlign boolean
	 * @param separator String
	 */
	public OutputProperty(String name, String[] values, int indentation,
			boolean leftAlign, String separator) {
		mIndentation = indentation;
		mSeparator = separator;
		mName = name + mSeparator;
		mNameWidth = name.length() + mSeparator.length();
		OutputTextList list = new OutputTextList(mIndentation + mNameWidth);
		if (values != null) {
			for (String s : values) {
				list.addText(s, false);
			}
		}
		mValue = list;
		mLeftAlign = leftAlign;
	}

	/**
	 * Constructor for OutputProperty.
	 * @param name String
	 * @param values Collection<String>
	 * @param indentation int
	 * @param leftAlign boolean
	 * @param separator String
	 */
	public OutputProperty(String name, Collection<String> values,
			int indentation, boolean leftAlign, String separator) {
		mIndentation = indentation;
		mSeparator = separator;
		mName = name + mSeparator;
		mNameWidth = name.length() + mSeparator.length();
		OutputTextList list = new OutputTextList(mIndentation + mNameWidth);
		if (values != null) {
			for (String s : values) {
				list.addText(s, false);
			}
		}
		mValue = list;
		mLeftAlign = leftAlign;
	}

	// -----------------------------------------------------
	// Getters
	// -----------------------------------------------------
	/**
	 * Method getNameWidth.
	 * @return int
	 */
	public int getNameWidth() {
		return mNameWidth;
	}

	/**
	 * Method setNameWidth.
	 * @param nameWidth int
	 */
	public void setNameWidth(int nameWidth) {
		// This re-indents the value. With indentation 0 and width 27, text goes to column 27 and
		// nested output to column 29.
		mNameWidth = nameWidth;
		if (mValue instanceof OutputText || mValue instanceof OutputTextList) {
			// No extra indentation for them
			mValue.setIndentation(getIndentation() + nameWidth);
		} else {
			mValue.setIndentation(getIndentation() + nameWidth
					+ NEW_LINE_INDENT);
		}
	}

	/**
	 * Method getIndentation.
	 * @return int
	 */
	@Override
	public int getIndentation() {
		return mIndentation;
	}

	/**
	 * Method setIndentation.
	 * @param indentation int
	 */
	@Override
	public void setIndentation(int indentation) {
		mIndentation = indentation;
		// The current width is reused so the value follows the new indentation.
		setNameWidth(mNameWidth);
	}

	/**
	 * Method getIndentationString.
	 * @return String
	 */
	@Override
	public String getIndentationString() {
		return getSpaceString(getIndentation());
	}

	/**
	 * Method getLeftAlign.
	 * @return boolean
	 */
	public boolean getLeftAlign() {
		return mLeftAlign;
	}

	/**
	 * Method getValue.
	 * @return CliOutput
	 */
	public CliOutput getValue() {
		return mValue;
	}

	/**
	 * Method getName.
	 * @return String
	 */
	public String getName() {
		return mName;
	}

	int NEW_LINE_INDENT = 2;

	String NEW_LINE = "\n";

	/**
	 * This class keeps its own indentation field. The overridden getter and setter use it instead
	 * of the one in CliOutput.
	 */
	private int mIndentation;

	private String mName;

	private CliOutput mValue;

	private int mNameWidth;

	private boolean mLeftAlign;

	private String mSeparator;
}
