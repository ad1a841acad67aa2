package com.sun.vda.cli.framework.output;

/**
 * Formatters of CLI output return the formatted string.
 * 
 * 
 */
public interface OutputFormatter {

	/**
	 * Method getOutput.
	 * 
	 * @return String
	 */
	String getOutput();
}
