package com.sun.vda.cli.framework;

import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.OutputProperty;
import com.sun.vda.cli.framework.output.OutputText;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
//
// SubCommand is the abstract base class
// for any subcommand to be implemented in this CLI Framework.
//

public abstract class SubCommand {

	/**
	 * No problem found in the execution of the CLI.
	 */
	public static final int NO_PROBLEM = 0;
	/**
	 * Problems encountered in the execution of the CLI.
	 */
	public static final int PROBLEM = 1;
	/**
	 * Invalid parameter of the CLI.
	 */
	public static final int INVALID_PARAM = 2;
	/**
	 * Empty value.
	 */
	public static final String EMPTY_VALUE = "-";

	public static final String COLON = ":";
	
	public static final String PROPERTY_OPT = "p";

	private String mCommandName;

	private String mHelpText;

	private Operand mOperand;

	private List<Option> mOptionList;

	private String mActionMethod;

	private Map<String, Option> mOptions;

	/**
	 * record if a parse error occured during match(). this can be be used for
	 * the upper level to determine the course between subcommands.
	 */
	protected boolean mHasParseError = false; 
	
	/**
	* Writes the given prompt and reads one line from the given stream.
	* Reading stops at a newline, at the end of the stream or on a read error.
	 * @throws IOException 
	*/
	public String getFromInput(InputStream is, Writer writer, String messageToAsk) throws IOException {

		// Each byte read is appended as one char. A '\r' before the '\n' is kept in the result.
		String input = "";
		boolean done = false;
		writer.write(messageToAsk);
		writer.flush();
		while (!done) {
			try {
				int a = is.read();
				if (a >= 0) {
					if (((char) a) == '\n') {	// press return == \n is sufficient
						done = true;
					} else {
						input += (char) a; 
					}		
				} else {
					// EOF -- ^D on Unix, ^Z on Win32
					done = true;
				}
			} catch (IOException ioe) {
				// A read error ends input like end of stream and returns what was read so far. The
				// declared IOException can come only from the writer.
				done = true;
			}
		}
		// This echoes the line end but does not flush it.
		writer.write("\n");
		return input;
	}
	
	   /* 
    *  check if this command line command associated with this subcommand is parsable or not:
    *  it is parsable if the x option has a value
    */
   public boolean parseableOption() {
	    // This requires match() to have built the option map and an option with short name "x" to
	    // be defined.
	    Option opt = getOption("x");
	    if (opt.getValues() != null) {
	    	return true;
	    } 
      return false;

   }
	/**
	 * Method match.
	 * 
	 * @param commonVars
	 * @param stdoutWriter
	 * @return boolean
	 * @throws Exception
	 */
	public boolean match(List<String> commonVars, Message message,
			String utilityName, Writer stdoutWriter, Writer stderrWriter) throws Exception {
		boolean result = false;
		// The map is rebuilt on every call, so options set after construction are picked up.
		initOptionMap();

		// This consumes the caller's list: the command token is removed here, and options and
		// operand remove their tokens later. The list must not be empty.
		String cmd = commonVars.remove(0);
		if (cmd != null && cmd.length() > 0) {
			if (cmd.equals(getCommandName())) {
				// True means only that the name matched. Callers must also check hasParseError().
				result = true;
				// Check if first element in the command is for printing
				// detailed help (externalization)
				if (!commonVars.isEmpty()) {
					String cmdParameter = commonVars.get(0);
					// If help required, we only expect one operand and that's
					// "--help|-?"
					if (cmdParameter.equals("--help") || cmdParameter.equals("-?")) {
						// Help is flagged as a parse error so the caller does not run the action.
						mHasParseError = true;
						printDetailedUsage(message, utilityName, stdoutWriter);
						return result;
					}
				}
				if (getOptions() != null) {
					// Keep trying to set the values of all possible options
					// available every time a value is set for one of them
					int currentOperands = 0;
					// Pass over all options until a full pass removes no tokens. This lets options
					// appear in any order on the command line.
					do {
						currentOperands = commonVars.size();
						for (Option o : getOptions()) {
							mHasParseError = ! o.setValues(commonVars,
									message, stdoutWriter, stderrWriter);
							// Leave if an error occured
							if (mHasParseError) {
								return result;
							}
						}
						// When we cannot obtain any more operand switch from
						// one to another and have to leave the loop
					} while (currentOperands != commonVars.size());

					// Check if every mandatory options has at least one value
					for (Option o : getOptions()) {
						// This runs only after all passes, so a mandatory option may appear
						// anywhere.
						if (o.getIsMandatory() && o.getValues() == null) {
							OutputText text = new OutputText(message.get(
									"option_mandatory_error", o
											.getLongString(message)));
							String s = new ReadableOutputFormatter(text)
									.getOutput();
							stderrWriter.write(s + "\n");
							mHasParseError = true;
							return result;
						}
					}
				}

				// If operands are expected, let's read the values
				if (getOperand() != null) {
					// All tokens left after option parsing go to the single operand.
					mHasParseError = ! getOperand()
							.setValues(commonVars, message, stdoutWriter, stderrWriter);
				} else {
					// If we have parsed one option but there is another punk op
					// without expectation, we should print out the detailed
					// usage
					if (! commonVars.isEmpty()) {
						// Leftover tokens with no operand defined count as a parse error.
						mHasParseError = true;
						printDetailedUsage(message, utilityName, stdoutWriter);
					}
				}
			}
		}

		return result;
	}

	/**
	 * The map is keyed by short name, and a later option with the same short name replaces the
	 * earlier one. With no option list the previous map is kept, which may be null.
	 */
	private void initOptionMap() {
		if (mOptionList != null) {
			mOptions = new HashMap<String, Option>();
			for (Option o : mOptionList) {
				mOptions.put(o.getShort(), o);
			}
		}
	}

	/**
	 * @param message
	 * @param utilityName
	 * @param stdoutWriter
	 * @throws Exception
	 */
	public void printDetailedUsage(Message message, String utilityName,
			Writer stdoutWriter) throws Exception {
		OutputText subjectDesc1 = new OutputText(getHelpText());
		String s = new ReadableOutputFormatter(subjectDesc1).getOutput();
		stdoutWriter.write(s + "\n\n");
		OutputText usageHeader = new OutputText(message.get("subco_usage"));
		s = new ReadableOutputFormatter(usageHeader).getOutput();
		stdoutWriter.write(s + "\n");
		// Build the usage line
		StringBuilder sb = new StringBuilder();
		if (mOptionList != null) {
			for (Option o : mOptionList) {
				sb.append(o.getUsageString(message)).append(" ");
			}
		}
		if (mOperand != null) {
			sb.append(mOperand.getUsageString(message));
		}
		// Use of OutputProperty is prefered to OutputText because of
		// automatic carriage return in OutputText
		OutputProperty usageCmd = new OutputProperty(" " + utilityName + " "
				+ getCommandName(), sb.toString(), 0, true, " ");
		s = new ReadableOutputFormatter(usageCmd).getOutput();
		stdoutWriter.write(s + "\n");
		// Print the help option outside of the option objects
		OutputProperty helpOpt = new OutputProperty(" "
				+ message.get("help_option"), message.get("help_text"), 0,
				true, " ");
		// 27 is the name column width used for the help, option, property and operand lists so
		// their descriptions line up.
		helpOpt.setNameWidth(27);
		s = new ReadableOutputFormatter(helpOpt).getOutput();
		stdoutWriter.write(s + "\n");
		if (mOptionList != null) {
			// Only the last proplist option is listed
			OutputPropList propList = null;
			// If propList has only Property names
			// (for knownProperties)
			boolean propListByName = false;
			OutputText optionHeader = new OutputText(message.get("option_list"));
			s = new ReadableOutputFormatter(optionHeader).getOutput();
			stdoutWriter.write(s + "\n");
			OutputPropList optionList = new OutputPropList(0, true, " ");
			for (Option o : mOptionList) {
				// Unmarked entries get a space so names stay aligned with the marked ones.
				String mandatoryMark = (o.getIsMandatory()) ? "*" : " ";
				optionList.addProperty(mandatoryMark + o.getListString(message),
						o.getHelpText());
				if (o.getType().equalsIgnoreCase("proplist")) {
					propList = o.getOutputPropList(message);
					propListByName = o.getIsNameOnly();
				}
			}
			optionList.setNameWidth(27);
			s = new ReadableOutputFormatter(optionList).getOutput();
			stdoutWriter.write(s + "\n");
			// If a property list was defined we will add the list
			if (propList != null) {
				OutputText propListHeader = new OutputText(message
						.get("prop_list"));
				s = new ReadableOutputFormatter(propListHeader).getOutput();
				stdoutWriter.write(s + "\n");
				propList.setNameWidth(27);
				s = new ReadableOutputFormatter(propList).getOutput();
				stdoutWriter.write(s + "\n");
				// Unless we process a "nameOnly" propList,
				// special text comes here
				if (!propListByName) {
					OutputText specialText = new OutputText(message
							.get("prop_doublequoting"));
					s = new ReadableOutputFormatter(specialText).getOutput();
					stdoutWriter.write(s + "\n\n");
				}
			}
		}
		if (mOperand != null) {
			OutputText operandHeader = new OutputText(message
					.get("operand_list"));
			s = new ReadableOutputFormatter(operandHeader).getOutput();
			stdoutWriter.write(s + "\n");
			String mandatoryMark = (mOperand.getIsMandatory()) ? "*" : " ";
			String operandName = mandatoryMark
					+ mOperand.getListString(message);
			String operandDesc = mOperand.getHelpText();
			OutputProperty operandProperty = new OutputProperty(operandName,
					operandDesc, 0, true, " ");
			operandProperty.setNameWidth(27);
			s = new ReadableOutputFormatter(operandProperty).getOutput();
			stdoutWriter.write(s + "\n");
		}
		// The legend for '*' is printed only when some option or operand was listed.
		if (mOptionList != null || mOperand != null) {
			OutputText markText = new OutputText(message
					.get("argument_mandatory_mark"));
			s = new ReadableOutputFormatter(markText).getOutput();
			stdoutWriter.write(s + "\n");
		}
	}

	protected void writeMsg(Writer stdoutWriter, String s) throws IOException {
		OutputText text = new OutputText(s);
		stdoutWriter.write(new ReadableOutputFormatter(text).getOutput());
	}
	
	protected void writeEndOfLine(Writer w) throws Exception {
		w.write("\n");		
	}
	
	//-----------------------------------------------------------
	// GETTERS
	//-----------------------------------------------------------
	public String getCommandName() {
		return mCommandName;
	}

	public void setCommandName(String cName) {
		mCommandName = cName;
	}

	/**
	 * Returns the helpText.
	 * 
	 * @return String
	 */
	public String getHelpText() {
		return mHelpText;
	}

	/**
	 * Sets the helpText.
	 * 
	 * @param helpText
	 *            The helpText to set
	 */
	public void setHelpText(String helpText) {
		mHelpText = helpText;
	}

	// -----------------------------------------------------
	// Options
	public Option getOption(String opt) {
		// mOptions is null until match() has run with an option list. Unknown short names return
		// null.
		return mOptions.get(opt);
	}

	public List<Option> getOptions() {
		return mOptionList;
	}

	public void setOptions(List<Option> options) {
		mOptionList = options;
	}

	// -----------------------------------------------------
	// Operand
	public Operand getOperand() {
		return mOperand;
	}

	public void setOperand(Operand operand) {
		mOperand = operand;
	}

	// -----------------------------------------------------
	// Action
	public String getActionMethod() {
		return mActionMethod;
	}

	public void setActionMethod(String actionMethod) {
		mActionMethod = actionMethod;
	}

	/**
	 * check if a parse error occured in matching operands and options
	 * 
	 * @return boolean true if error occured
	 */
	public boolean hasParseError() {
		return mHasParseError;
	}

	/**
	 * Get property value by propname
	 * taken into account multiple values associated with one propname is not allowed
	 */
	public String getProperty(String propName) {
		// This requires a "p" option to be defined. Only the first value of the property is
		// returned.
		Option opt = getOption(PROPERTY_OPT);
		Property prop = opt.getProperty(propName);
		if (prop != null && prop.getValues() != null) {
			return (String) prop.getValues().get(0);
		}
		return null;
	}
	
	/**
	 * 
	 * getOperand
	 * 
	 * @return
	 *         Since there is no more than one operand for a subcommand, we return string
	 */
	public String getOperandValue() {
		// This requires an operand with at least one value. Any further values are ignored.
		return (String) getOperand().getValues().get(0);
	}
}
