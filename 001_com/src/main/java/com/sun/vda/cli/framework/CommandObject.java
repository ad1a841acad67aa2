package com.sun.vda.cli.framework;

import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;
import com.sun.vda.cli.framework.output.OutputText;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups sub-commands under a name prefix. Command tries each object in turn with the full
 * argument list.
 */
public class CommandObject {
    
    private String                      mName;
    private String                      mLabel;
    private List<SubCommand>            mSubCommands;
    
    /**
     * Try to find a SubCommand within the list of subCommmands that can do
     * something with the arguments passed in.
     * 
     *  @param args - Arguments from the command line
     *  @param message - Where to get text
     *  @param programName - Name of the command
     *  @param out - Where to output normal text (stdout)
     *  @param err - Where to output error and help text (stderr)
     *  @return - A sub command object that is selected to do something with the input... or nothing
     */    
    public Object match(List<String> args, Message message, String programName, 
                        Writer out, Writer err) throws Exception {
        
        Object result = null;
        
        // An empty argument list never matches and returns null.
        if(!args.isEmpty()) {
        
            // Take first argument and adjust it to the object being searched for
            String objectName = args.get(0);
            // This is a prefix test on the first argument. An object named "pool" claims
            // "pool-create" and also "poolx".
            if(objectName != null && objectName.length() > 0 && objectName.startsWith(getName())) {

                // Run through all our sub commands and find one that is matching
                for(SubCommand subCommand : getSubCommands()) {
                    // If the match returns true, then we have found the subcommand
                    if(subCommand.match(new ArrayList<String>(args), message, programName, out, err)) {
                        result = subCommand;
                        break;
                    }
                }
                
                // If nothing can be found, then return this object as a result.
                if(result == null) {
                    // Returning this object still counts as a match for Command. It stops the
                    // search and suppresses the unknown message, so callers must tell a
                    // CommandObject result from a SubCommand.
                    result = this;
                }
            }
        }
        
        return result;
    }    
    
    /**
     * Display all the Sub Commands with its help string
     * 
     * @param message - Message object to lookup localized strings.
     * @param out - Writer to output information.
     */
    public void printUsage(Message message, Writer out)  throws Exception {
        
        // Print usage for the command object
        OutputText commandUsage = new OutputText(message.get("object_usage", getLabel()));
        out.write(new ReadableOutputFormatter(commandUsage).getOutput());
        out.write("\n");
        
        // Print now the valid sub-commands in a list
        OutputPropList optionList = new OutputPropList(Command.GLOBAL_HELP_INDENT, true, ": ");
        
        // Sub-commands are listed in definition order, with names padded to the global width.
        for(SubCommand command : getSubCommands()) {
            optionList.addProperty(command.getCommandName(), command.getHelpText());
        }
        optionList.setNameWidth(Command.GLOBAL_HELP_MAX_NAME_WIDTH);
        out.write(new ReadableOutputFormatter(optionList).getOutput());
        out.write("\n");
    }
    
    public List<SubCommand> getSubCommands() {
        return mSubCommands;
    }

    public void setSubCommands(List<SubCommand> commands) {
        mSubCommands = commands;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }    
}
