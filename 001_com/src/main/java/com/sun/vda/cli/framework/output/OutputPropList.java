package com.sun.vda.cli.framework.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class for output from commands dealing with properties
 * 
 * 
 */
public class OutputPropList extends CliOutput {

	// No indentation, not left aligned and use colon as separator by default
	public OutputPropList() {
		this(0, false, ": ");
	}

	/**
	 * Constructor for OutputPropList.
	 * @param indentation int
	 * @param leftAlignment boolean
	 * @param separator String
	 */
	public OutputPropList(int indentation, boolean leftAlignment,
			String separator) {
		super(indentation);
		mMaxNameWidth = 0;
		mLeftAlign = leftAlignment;
		mSeparator = separator;
	}

	/**
	 * Method addProperty.
	 * @param name String
	 * @param value CliOutput
	 */
	public void addProperty(String name, CliOutput value) {
		// The OutputProperty constructor re-indents the given value, so the caller's object is
		// changed.
		OutputProperty prop = new OutputProperty(name, value,
				getIndentation(), mLeftAlign, mSeparator);
		mProperties.add(prop);
		// This tracks the widest name plus separator. Contained properties keep their own widths.
		if (prop.getNameWidth() > mMaxNameWidth) {
			mMaxNameWidth = prop.getNameWidth();
		}
	}

	/**
	 * Method addProperty.
	 * @param name String
	 * @param value String
	 */
	public void addProperty(String name, String value) {
		OutputProperty prop = new OutputProperty(name, value,
				getIndentation(), mLeftAlign, mSeparator);
		mProperties.add(prop);
		if (prop.getNameWidth() > mMaxNameWidth) {
			mMaxNameWidth = prop.getNameWidth();
		}
	}
	
	/**
	 * Method addProperty.
	 * @param name String
	 * @param values String[]
	 */
	public void addProperty(String name, String[] values) {
		OutputProperty prop = new OutputProperty(name, values,
				getIndentation(), mLeftAlign, mSeparator);
		mProperties.add(prop);
		if (prop.getNameWidth() > mMaxNameWidth) {
			mMaxNameWidth = prop.getNameWidth();
		}
	}

	/**
	 * Method addProperty.
	 * @param name String
	 * @param values Collection<String>
	 */
	public void addProperty(String name, Collection<String> values) {
		OutputProperty prop = new OutputProperty(name, values,
				getIndentation(), mLeftAlign, mSeparator);
		mProperties.add(prop);
		if (prop.getNameWidth() > mMaxNameWidth) {
			mMaxNameWidth = prop.getNameWidth();
		}
	}

	/**
	 * Method setIndentation.
	 * @param indentation int
	 * @see com.sun.vda.cli.framework.output.CliOutput#setIndentation(int)
	 */
	@Override
	public void setIndentation(int indentation) {
		super.setIndentation(indentation);
		// Each property re-indents its value from its own name width.
		for (OutputProperty prop : mProperties) {
			prop.setIndentation(indentation);
		}
	}

	// -----------------------------------------------------
	// Getters / Setters
	// -----------------------------------------------------
	/**
	 * Method getNameWidth.
	 * @return int
	 */
	public int getNameWidth() {
		return mMaxNameWidth;
	}

	/**
	 * Method setNameWidth.
	 * @param width int
	 */
	public void setNameWidth(int width) {
		// This only stores the width. It does not change the name width of the properties already
		// added.
		mMaxNameWidth = width;
	}

	/**
	 * Method getProperties.
	 * @return List<OutputProperty>
	 */
	public List<OutputProperty> getProperties() {
		return mProperties;
	}

	private List<OutputProperty> mProperties = new ArrayList<OutputProperty>();

	// Widest property name seen during insertion
	private int mMaxNameWidth;

	private boolean mLeftAlign;

	private String mSeparator;
}
