package com.sun.vda.cli.framework.output;

import java.util.logging.Logger;

/**
 * Base class for all formatters.
 * 
 * 
 */
public abstract class BaseOutputFormatter implements OutputFormatter {

	private final Logger mLogger = Logger.getLogger(getClass().getName());

	private CliOutput cli;

	/**
	 * Constructor for BaseOutputFormatter.
	 */
	public BaseOutputFormatter(CliOutput cli) {
		this.cli = cli;
	}

	/**
	 * Method getInput.
	 * @return CliOutput
	 */
	protected CliOutput getInput() {
		return cli;
	}

	/**
	 * Method getOutput.
	 * @see com.sun.vda.cli.framework.output.OutputFormatter#getOutput()
	 */
	public String getOutput() {
		// Dispatch is by runtime type. Any other CliOutput subtype yields an empty string.
		StringBuilder output = new StringBuilder();
		if (cli instanceof OutputTable) {
			output.append(doTable());
		} else if (cli instanceof OutputPropList) {
			output.append(doProperties());
		} else if (cli instanceof OutputProperty) {
			output.append(doProperty());
		} else if (cli instanceof OutputTextList) {
			output.append(doTexts());
		} else if (cli instanceof OutputText) {
			output.append(doText());
		}
		return output.toString();
	}

	/**
	 * Method doTable.
	 * @return StringBuilder
	 */
	abstract StringBuilder doTable();

	/**
	 * Method doProperties.
	 * @return StringBuilder
	 */
	abstract StringBuilder doProperties();

	/**
	 * Method doProperty.
	 * @return StringBuilder
	 */
	abstract StringBuilder doProperty();

	/**
	 * Method doTexts.
	 * @return StringBuilder
	 */
	abstract StringBuilder doTexts();

	/**
	 * Method doText.
	 * @return StringBuilder
	 */
	abstract StringBuilder doText();

}
