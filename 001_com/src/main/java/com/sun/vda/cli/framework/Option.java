package com.sun.vda.cli.framework;

import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputPropList;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named argument accepted as "-s VALUE" or "--long=VALUE[,VALUE]". setValues looks only at
 * args[0], and at args[1] for the short form, and removes the entries it consumed.
 */
public class Option extends Argument {

    // Constants for this class
    public static final String MULTIPLE_SEPARATOR       = ",";
    public static final String NAME_VALUE_SEPARATOR     = "=";
    public static final String LONG_PREFIX              = "--";
    public static final String SHORT_PREFIX             = "-";
    
    // Name of the long and short name of the option    
    private String              mShort;
    private String              mLong;
    // Define if option always as a name and no value
    private boolean             mIsNameOnly            = false;
    // If the type of the option is PROPLIST, then this list will keep information about the property
    // This list keeps the properties in the order they were defined.   
    private List<Property>      mPropertyList;
    // This map is a cache made from the list above in order to get from the property name to the 
    // Property object.
    private Map<String, Property> mProperties;
    
    /**
     * Parse through the input list and look for the value that the option
     * has to take. Based on the parameters of the option, some validation is 
     * done. To test if the option was able to perform validation, use the
     * returned value of this method.
     * 
     * If the option matches and performs validations, the arguments in the list
     * will be removed so that they can't be reused again.
     * 
     * @param args - Argument list. Used to check if our values are inside.
     * @param message - Message object to get localized strings.
     * @param out - Writer object to write the help and usage text
     * @param err - Error text
     * @return - True if matched and success, false otherwise.
     */   
    public boolean setValues(List<String> args, Message message, Writer out, Writer err) 
            throws Exception {

        // Assume success by default. This is cumulative.
        boolean success     = true;
        // Store here the value to try to match (whole or part or the input list)
        String value        = null;
        
        // The name-to-property map is rebuilt on every call. hasProperty and getProperty read it,
        // so for a proplist option they depend on this having run.
        initPropertyMap();
                
        if(args.size() > 0) {
            String curArg = args.get(0);
            boolean optionFound = false;
            int sep = 0;
            boolean shortName = false;
            
            // Make the check for a boolean type, outside of the generic check.
            if(isBooleanType() && getLong() != null && curArg.equals(LONG_PREFIX + getLong())) {
                mValues = BOOLEAN_TRUE;
                args.remove(0);
                return true;
            }

            // Take first look at the long option - Usually has a value
            // After the option name, the value will be ie : --long-name=VALUE,VALUE
            if(getLong() != null && curArg.startsWith(LONG_PREFIX + getLong() + NAME_VALUE_SEPARATOR)) {
                optionFound = true;
                // The value is everything after the first "=". "--prop=a=b" gives "a=b", which
                // proplist values rely on.
                sep = curArg.indexOf(NAME_VALUE_SEPARATOR);
                value = curArg.substring(sep + NAME_VALUE_SEPARATOR.length());
                 
                // A boolean option does not take a value
                if(isBooleanType()) {
                    // "--flag=x" for a boolean is rejected rather than parsed.
                    writeErrorMsg(message.get("option_noneedvalue_error", getLongString(message)), err);
                    return false;
                }
            } else if(getShort() != null && curArg.equals(SHORT_PREFIX + getShort())){
                // Now try the short name.
                // After the option name, the value is over two arguments, name first and value after if it has one
                // ie: -s VALUE,VALUE
                optionFound = true;
                shortName = true;

                // Check for boolean values first, because we don't need to take any other values in the list
                if(isBooleanType()) {
                    mValues = BOOLEAN_TRUE;
                    args.remove(0);
                    return true;
                }
                
                // For other types, make sure at least enough string in the list to carry a value. 
                if(args.size() > 1) {
                    value = args.get(1);
                }
            }
            
            // If an argument was found, check if the option was matched with a value and then
            // Check the matched value for correctness.
            if(optionFound) {
                
                // Cannot match anything here
                if(value == null || value.length() < 1) {
                    // Full name here for the option here
                    String optionStr = getLongString(message);
                    writeErrorMsg(message.get("option_missing_error", optionStr, getTypeString(message)), err);
                    return false;
                }
                
                // Split on commas that are not inside double quotes
                String[] valueSplit = value.split(MULTIPLE_SEPARATOR + "(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");
                                
                // Check if the option is allowed multiple occurrences or not
                if(!getIsMultiple() && valueSplit.length > 1) {
                    // With error, show only if short or long
                    String optionStr = (shortName)? getShortString(message) : getLongString(message);
                    writeErrorMsg(message.get("option_singlevalue_error", optionStr, getTypeString(message)), err);
                    return false;
                }
                
                // Sets may have a more complex value to parse
                if(!getType().equalsIgnoreCase(PROPLIST_TYPE)) {
                    mValues = new ArrayList<Object>();
                    
                    // Create an object for this value
                    for(String singleValue : valueSplit) {                       
                            try {
                                // Unlike Operand, parsing stops at the first bad value. The
                                // arguments are still removed below and false is returned.
                                Object argValue = getValueObject(singleValue, message);
                                // Add the valid value into to array with valid objects
                                mValues.add(argValue);
                                
                            } catch (Exception e) {
                                // If the argument has a wrong value, it won't be added to the list.
                                String optionStr = (shortName)? getShortString(message) : getLongString(message);
                                writeErrorMsg(message.get("option_type_error", optionStr, getTypeString(message), singleValue), err);
                                success = false;
                                break;
                            }
                        }
                    } else {
                        // Manage property lists
                        Property matchedProp;
                        
                        // Try to set the values for each different property found and if a property is
                        // not found, return an error.
                        mValues = new ArrayList<Object>();

                        for(String singleValue : valueSplit) {
                            // Every property sees every piece. A property whose name differs from
                            // the piece leaves its values untouched.
                            matchedProp = null;
                            
                            // Look for the property that correspond to this instance
                            for(Property prop : getProperties()) {                                   

                                // Matching is detected by reference. A property that accepts a
                                // piece gets a new list or BOOLEAN_TRUE. A change from null to
                                // non-null means it matched now. Any other change means it was set
                                // earlier, so "a=1,a=2" reports the second piece as already set.
                                List lastValues = prop.getValues();
                                
                                // The property rejected the value
                                if(!prop.setValues(singleValue, message, out, err)) {
                                    // A rejected piece ends parsing at once, without removing any
                                    // arguments.
                                    success = false;
                                    return success;
                                }
                                
                                List newValues = prop.getValues();
                                
                                // Found the property? A property here would have its values set.
                                // If a property has already been set, then we have an error! The user put twice
                                // the property value on the same command line.
                                if(lastValues == null && newValues != null) {
                                    matchedProp = prop;
                                } else if(lastValues != newValues) {
                                    writeErrorMsg(message.get("prop_alreadyset_error", singleValue), err);
                                    return false;
                                }
                                
                            } // End for loop on all property defined for that list property


                            // A singleValue was not matched even once... this is an error!
                            if(matchedProp == null) {
                                // A piece that no property took up is unknown. This includes a
                                // bare name given for an unknown property.
                                writeErrorMsg(message.get("prop_unknown_error", singleValue), err);
                                success = false;
                                return success;
                            }
                           
                        } // End for loop that parse each instance
                        
                        // Now is all values where matched, make sure all mandatory attributes where
                        // used.
                        for(Property prop : getProperties()) {
                            // Name-only properties are never required, even when marked mandatory.
                            if(prop.getIsMandatory() && !prop.getIsNameOnly() && prop.getValues() == null) {
                                writeErrorMsg(message.get("prop_mandatory_error", prop.getName()), err);
                                return false;
                            }
                        }
                }
                
                // Remove used arguments and value on successful matched.
                args.remove(0);
                
                // Remove second argument if the option matched a short value
                if(shortName) {
                    // The short form used two arguments, the name and the value.
                    args.remove(0);
                }
                
                // The arguments are removed even when a value failed its type check. In that case
                // false is returned.
                return success;
            }
            
        } // End if check on existence of at least one argument
        
        
        // Option not found? Do nothing.
        return true;
    }
    
    
    /**
     * Generate the string to use to represent the option in the usage line
     * of the command help output.
     * Optional options are applied. Multiple options are also taken into account.
     * 
     * @param message - Message object to lookup localized strings.
     * @return - String to use when printing out the help usage line.
     */
    public String getUsageString(Message message) {
        
        // Both forms are shown and the option is always wrapped as optional, whatever mIsMandatory
        // says.
        StringBuilder result = new StringBuilder();
        result.append(getShortString(message));
        result.append(" | ");
        result.append(getLongString(message));
    
        // Take final result and return it wrapped as optional
        return message.get("argument_optional", result.toString());
    }
    
    /**
     * Generate the string to use when listing all options in a table.
     * Make sure both long and short options are used.
     * 
     * @param message - Message object to lookup localized strings.
     * @return - String to use in the options list.
     */
    public String getListString(Message message) {
        
        StringBuilder result = new StringBuilder();
        result.append(getShortString(message));
        result.append(", ");
        result.append(getLongString(message));
        
        return result.toString();
    }    
      
    /**
     * Generate the argument name for the short string version of the argument in 
     * usage lines and list. Placeholder string is adjusted depending of the option
     * type. The option feature of multiple instances will also be taken into account.
     * 
     * @param message - Message object to lookup localized strings.
     * @return - A string with the correct format to use for the short option
     */
    private String getShortString(Message message) {
        
        // Short string is always the same. ie -p [PROPERTY ...]
        StringBuilder result = new StringBuilder();
        // In the short form the placeholder follows a space; getLongString joins it with "=".
        result.append(SHORT_PREFIX).append(getShort());
        
        // If it is NOT a boolean type, there is a value, and if it is not a boolean value, then can be one or more values
        if(!isBooleanType()) {
           
            result.append(" ").append(getNameString(message)); 
        }

        return result.toString();
    }
    
    /**
     * Generate the argument name for the long string version of the argument in 
     * usage lines and list. Placeholder string is adjusted depending of the option
     * type. The option feature of multiple instances will also be taken into account.
     * 
     * @param message - Message object to lookup localized strings.
     * @return - A string with the correct format to use for the long option
     */
    public String getLongString(Message message) {

        StringBuilder result = new StringBuilder();
        result.append(LONG_PREFIX).append(getLong());
        
        // If it is NOT a boolean type, there is a value, and if it is not a boolean value, then can be one or more values
        if(!isBooleanType()) {
           
            result.append(NAME_VALUE_SEPARATOR).append(getNameString(message));
        }

        return result.toString();
    }
    
    private String getNameString(Message message) {
        String result = null;

        // Special string for PROPLIST types
        if(getType().equalsIgnoreCase(PROPLIST_TYPE)) {
            
            // A name-only proplist option gets its own placeholder.
            if(getIsNameOnly()) {
                result = message.get("proplist_readonly_placeholder");
            } else {
                result = message.get("proplist_placeholder");
            }
            
        // Multiple separator is simply a comma on the command line.
        } else if(getIsMultiple()) {
            // Placeholder string for a parameter that can appear multiple times
            result = message.get("option_multiple", getName());
        } else {
            result = message.get("argument_placeholder", getName());
        }
        
        return result;
    }

    /**
     * Get an object that we can use to add this object into a table list of properties.
     * 
     * @return - Object with all formatting done and options cascaded.
     */
    public OutputPropList getOutputPropList(Message message) {
        
        OutputPropList optionList = null;
        
        // Null is returned for any non-proplist type, so callers must check for it.
        if(getType().equalsIgnoreCase(PROPLIST_TYPE)) {
            optionList = new OutputPropList(Command.DETAIL_HELP_INDENT, true, Command.DETAIL_HELP_SEPARATOR);

            for(Property prop : mPropertyList) {
                // The mark prefix is one character in both cases, so property names stay aligned.
                String isMandatoryAttr = (prop.getIsMandatory()) ? Command.MANDATORY_MARK : Command.NOT_MANDATORY_MARK;
                optionList.addProperty(isMandatoryAttr + prop.getNameString(message), prop.getHelpText());
            }
        }
        
        return optionList;
    }
    
    /**
     * Indicate if the option defines a property with the given name.
     * This method tries to find the property in the cache
     * 
     * @param name - Name of the property to look for
     * @return true if property exists, false otherwise
     */
    public boolean hasProperty(String name) {
        // This reads the map built by initPropertyMap.
        return mProperties.containsKey(name);
    }
    
    /**
     * Take the property list and convert in an easier to use structure
     */
    private void initPropertyMap() {
        
        // With no property list, mProperties is not created. Property names that repeat keep only
        // the last one in the map, while the list keeps all of them.
        if(mPropertyList != null) {
            mProperties = new HashMap<String, Property>();
        
            for(Property prop : mPropertyList) {
                mProperties.put(prop.getName(), prop);
            }
        }
    }
    
    // Getters and Setters

    public String getShort() {
        return mShort;
    }

    public void setShort(String ShortOpt) {
        mShort = ShortOpt;
    }

    public String getLong() {
        return mLong;
    }

    public void setLong(String LongOpt) {
        mLong = LongOpt;
    }

    public boolean getIsNameOnly() {
        return mIsNameOnly;
    }

    public void setIsNameOnly(boolean isNameOnly) {
        mIsNameOnly = isNameOnly;
    }
    
    public Property getProperty(String name) {
        return mProperties.get(name);
    }

    public List<Property> getProperties() {
        return mPropertyList;
    }

    public void setProperties(List<Property> properties) {
        mPropertyList = properties;
    }
}
