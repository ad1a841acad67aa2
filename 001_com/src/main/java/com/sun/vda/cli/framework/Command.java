package com.sun.vda.cli.framework;

import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputProperty;
import com.sun.vda.cli.framework.output.OutputText;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Define the data required by a command line. This class contains all objects
 * that are available to be used in the command line and the help text
 * of the command.
 */
public class Command {
    
    // Constants returned after trying to match the command
    public static final int             NO_PROBLEM                  = 0;    // Success execution!
    /**
     * These are result codes for callers. match itself returns an object, not one of these codes.
     */
    public static final int             PROBLEM                     = 1;    // General problem : Error code to throw
    public static final int             INVALID_PARAM               = 2;    // Problem with a parameter : Error code to throw
    // Single arguments options
    public static final String          HELP_ARG_SHORT              = "-?";
    public static final String          HELP_ARG_LONG               = "--help";
    public static final String          VERSION_ARG_SHORT           = "-V";
    public static final String          VERSION_ARG_LONG            = "--version";
    // Global help formatting
    public static final int             GLOBAL_HELP_INDENT          = 3;
    /**
     * CommandObject.printUsage uses the same indent and width, so help and version lines align
     * with the sub-command lists.
     */
    public static final int             GLOBAL_HELP_MAX_NAME_WIDTH  = 27;
    // Detail help formatting
    public static final int             DETAIL_HELP_INDENT          = 0;
    /**
     * The DETAIL_* values and the marks are used by Option.getOutputPropList when it lists the
     * properties of a proplist option.
     */
    public static final int             DETAIL_HELP_MAX_NAME_WIDTH  = 27;
    public static final String          DETAIL_HELP_SEPARATOR       = " ";
    // Option help strings
    public static final String          MANDATORY_MARK              = "*";
    /**
     * A single space, the same width as MANDATORY_MARK, so mandatory and optional property names
     * stay aligned.
     */
    public static final String          NOT_MANDATORY_MARK          = " ";
    
	private String                      mName;
	/**
	 * The list order is the order in which match tries objects and printUsage lists them. The
	 * first object that claims the arguments wins.
	 */
	private List<CommandObject>         mObjects;                           // Track the predefined objects available to be used on the command line.
    private String                      mHelpText;                          // Text displayed at the top of the command usage output.
	
	/**
     * Unmarshal a command definition based on the XML Schema and a given XML 
     * file. Default error handling is used. Use overloaded method if custom 
     * error handling is needed.
     * 
     * @param name - Full command name to use to refer to the command
     * @param mapping - The reference to the Castor mapping xml file to load within the application.
     * @param xmlDefFile - A string representing the path to where the command xml file is
     * @return - A Command object
     * 
     * @exception IOException if mapping file can't be loaded
     * @exception MappingException if mapping is invalid
     * @exception MarshalException 
     * @exception ValidationException If the mapping retrieved is invalid.
     * @exception SAXException if problems in parsing 
     */
    public static Command getCommand(String name, String mapping, String xmlDefFile) 
            throws IOException, MappingException, MarshalException, ValidationException, SAXException {
        // A null resolver makes the overload read the mapping and definition directly from the
        // given paths.
        return getCommand(name, mapping, xmlDefFile, null); 
    }
    
    /**
     * Unmarshal a command definition based on the XML Schema and a given XML 
     * file. Custom entity resolution is used here.
     * 
     * @param name - Full command name to use to refer to the command
     * @param mapping - The reference to the Castor mapping xml file to load within the application.
     * @param xmlDefFile - A string representing the path to where the command xml file is
     * @param resolver - Entity resolver used to load the mapping and the XML file.
     *                   If no resolver is provided, the default handling is used.
     * @return - A Command object
     * 
     * @exception IOException if mapping file can't be loaded
     * @exception MappingException if mapping is invalid
     * @exception MarshalException 
     * @exception ValidationException If the mapping retrieved is invalid.
     * @exception SAXException if problems in parsing 
     */ 
    public static Command getCommand(String name, String mapping, String xmlDefFile, EntityResolver resolver) 
            throws IOException, MappingException, MarshalException, ValidationException, SAXException {

        Mapping map = new Mapping();
        if(resolver != null) {
            map.setEntityResolver(resolver);
        }
        // The resolver is set before loadMapping so that the mapping's own entity references also
        // go through it.
        map.loadMapping(mapping);
        
        InputSource xmlFile = null;
        if(resolver != null) {
            // With a resolver, xmlDefFile is passed as the system id and the resolver decides
            // where the definition comes from.
            xmlFile = resolver.resolveEntity(null, xmlDefFile);
        } else {
            xmlFile = new InputSource(xmlDefFile);
        }
        
        Unmarshaller unmarshall = new Unmarshaller(Command.class);
        unmarshall.setMapping(map);
        // The command name is not part of the XML. It is set after unmarshalling, and only when a
        // Command was produced.
        Command newCommand = (Command)unmarshall.unmarshal(xmlFile);
        if(newCommand != null) {
            newCommand.setName(name);        
        }
        
        return newCommand; 
    }
    
    /**
     * Go through the command definition and verify if the input command query matches
     * to something known. Help and version arguments are handled here directly.
     * Otherwise each CommandObject is asked to match the arguments with one of its
     * sub-commands. If no object matches the query, an error is written.
     * 
     *  @param args - Arguments to match with the command
     *  @param message - Where to get text
     *  @param versionText - Version to report
     *  @param out - Where to output normal text (stdout)
     *  @param err - Where to output error and help text (stderr)
     *  @return - An object to perform the action, or nothing if unknown or not an action
     */
    public Object match(List<String> args, Message message, String versionText, Writer out, Writer err) throws Exception {
        // A subCommand is the object that points to what to do
        Object result = null;
        
        // Only the first argument is checked for help and version. An empty argument list shows
        // usage just like an explicit help flag, and returning null means there is nothing to
        // execute.
        if(args.isEmpty() || args.get(0).equals(HELP_ARG_LONG) || args.get(0).equals(HELP_ARG_SHORT) ) {
            // Print command help in the output and return.
            printUsage(message, out);
            return null;
        }
        
        // Version text goes to err, while usage from help goes to out.
        if(args.get(0).equals(VERSION_ARG_LONG) || args.get(0).equals(VERSION_ARG_SHORT) ) {
            // Print version text to the error writer and return.
            OutputText t = new OutputText(versionText);
            err.write(new ReadableOutputFormatter(t).getOutput());
            return null;
        }

        for(CommandObject object : getObjects()) {
            // Command object will try its sub-commands
            result = object.match(new ArrayList<String>(args), message, getName(), out, err);
            if(result != null) break;
        }

        // The unknown message is written only when no object claimed the first argument. Null is
        // returned in that case too.
        if(result == null) {
            OutputText t = new OutputText(message.get("subco_unknown"));
            ReadableOutputFormatter f = new ReadableOutputFormatter(t);
            err.write(f.getOutput() + "\n\n");
        }
        
        return result;
    }
    
    /**
     * Print the full help on the protocol to an output (usually the terminal).
     * 
     * @param message - Message object to lookup localized strings.
     * @param out - Writer object to write the help text
     * @exception Exception whatever happens!
     */    
    public void printUsage(Message message, Writer out)  throws Exception {       
        
        // Print header for the command
        OutputText text = new OutputText(getHelpText());
        ReadableOutputFormatter f = new ReadableOutputFormatter(text);
        out.write(f.getOutput() + "\n\n");        

        // Print usage for the command
        OutputText commandUsage = new OutputText(message.get("command_usage", getName()));
        out.write(new ReadableOutputFormatter(commandUsage).getOutput());
        out.write("\n");
        
        // Always show available options to this command
        OutputProperty optionHelpOption = new OutputProperty(message.get("help_option"), 
                message.get("help_text"), GLOBAL_HELP_INDENT, true, ": ");
        // Help and version entries are always listed first because match handles them for every
        // command, before any object is tried.
        optionHelpOption.setNameWidth(GLOBAL_HELP_MAX_NAME_WIDTH);
        out.write(new ReadableOutputFormatter(optionHelpOption).getOutput());
        out.write("\n");
        
        OutputProperty optionVersionOption = new OutputProperty(message.get("version_option"), 
                message.get("version_text"), GLOBAL_HELP_INDENT, true, ": ");
        optionVersionOption.setNameWidth(GLOBAL_HELP_MAX_NAME_WIDTH);
        out.write(new ReadableOutputFormatter(optionVersionOption).getOutput());
        out.write("\n");
        
        // Print now the valid sub-commands for each category
        for(CommandObject object : getObjects()) {
            object.printUsage(message, out);
        }
        
        // The footer is written without a trailing newline.
        OutputText t = new OutputText(message.get("command_bottom"));
        out.write(new ReadableOutputFormatter(t).getOutput());
    }
    
	// Getters and setters

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

	public List<CommandObject> getObjects() {
		return mObjects;
	}

	public void setObjects(List<CommandObject> objects) {
		mObjects = objects;
	}

    public String getHelpText() {
        return mHelpText;
    }

    public void setHelpText(String helpText) {
        mHelpText = helpText;
    }
}
