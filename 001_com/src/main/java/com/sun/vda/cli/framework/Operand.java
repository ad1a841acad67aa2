package com.sun.vda.cli.framework;

import com.sun.vda.cli.framework.output.Message;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Positional argument. setValues treats every entry of the list it receives as a value of this
 * operand.
 */
public class Operand extends Argument {        

    /**
     * Parse through the input list and look for the value that the operand
     * has to take. Based on the parameters of the operand, some validation is 
     * done. As many as possible errors are reported to the users, but the mean 
     * of testing if the operand was able to perform validation, use the returned 
     * value of this method.
     * 
     * @param args - Argument list. Used to check if our values are inside.
     * @param message - Message object to get localized strings.
     * @param out - Writer object to write the usage text
     * @param err - Error text
     * @return - True if matched and success, false otherwise.
     */
    public boolean setValues(List<String> args, Message message, Writer out, Writer err) 
            throws Exception {

        boolean success = true;
        
        // This has to be set for something to be created
        if(getIsMandatory() && args.isEmpty()) {
            writeErrorMsg(message.get("operand_mandatory_error", getName()), err);
            return false;
        }
        
        // Check if multiple occurrences are allowed if there are multiple occurrences
        if(!getIsMultiple() && args.size() > 1) {
            writeErrorMsg(message.get("operand_singlevalue_error", getName()), err);
            return false;
        }
        
        // If not args to process, then just quickly return
        if(args.isEmpty()) {
            return true;
        }
        
        // A new list is created on every call that has values, so earlier values are replaced
        // rather than appended to.
        mValues = new ArrayList<Object>();

        // Parse through all the arguments.
        for(String value : args) {
        
            // Try to publish value into an object
            try {
                // Every value is checked, even after a failure, so all errors are reported at
                // once. Bad values are skipped, so mValues can hold fewer entries than args.
                Object argValue = getValueObject(value, message);
                
                // Add the valid value into to array with valid objects
                mValues.add(argValue);
            } catch (Exception e) {
                // If the argument has a wrong value, it won't be added to the list.
                writeErrorMsg(message.get("operand_type_error", getName(), getTypeString(message), value), err);
                success = false;
            }
        }
        
        return success;
    }
    
    /**
     * Generate the string to use to represent the operand in the usage line
     * of the command help output.
     * Optional options are applied. Multiple options are also taken into account.
     * 
     * @param message - Message object to lookup localized strings.
     * @return - String to use when printing out the help usage line.
     */
    public String getUsageString(Message message) {
        
        String result = getNameString(message);
        
        if(!getIsMandatory()) {
            // Only the usage line wraps an optional operand; getListString never does.
            result = message.get("argument_optional", result);
        }
        
        return result;
    }
    
    /**
     * Generate the string to use when listing all options in a table.
     * Only the operand name is used here.
     * 
     * @param message - Message object to lookup localized strings.
     * @return - String to use in the options list.
     */
    public String getListString(Message message) {
        return getNameString(message);
    }   
    
    /**
     * Return the operand name used in the usage string and the table list.
     * Display of multiple or single operands is dependent on the multiple attribute.
     *  
     * @param message - Message object to lookup localized strings.
     * @return - String to use for this operand.
     */
    private String getNameString(Message message) {

        String result = null;
        
        if(getIsMultiple()) {
            result = message.get("operand_multiple", getName());
        } else {
            result = message.get("argument_placeholder", getName());
        }
        
        return result;
    }
}
