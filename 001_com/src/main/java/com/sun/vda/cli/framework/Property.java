package com.sun.vda.cli.framework;

import com.sun.vda.cli.framework.output.Message;

import java.io.Writer;
import java.util.ArrayList;

/**
 * Properties are used to define sequences of key value pairs that can
 * be used in options. The class is part of the Argument hierarchy class tree,
 * but is not used directly in the command line detection, but is a component
 * of the map of properties for a PROPLIST type option.
 */
public class Property extends Argument {

    // Constants for this class
    public static final String PROPERTY_MULTIPLE_SEPARATOR = ";";
    public static final String DOUBLE_QUOTES = "\"";
    
    /**
     * A name-only property accepts its bare name as a value and then holds BOOLEAN_TRUE.
     */
    private boolean           mIsNameOnly       = false;

    /**
     * Special "setValues" for properties... Since this object is part of
     * a PROPLIST type option and not part of the regular command line,
     * the parsing of the string to store as values will be done on the fly as
     * the parent list parses the string.
     * Only a single key value pair or a property name is given.
     * 
     * @param value - String with a key value pair or a defined value.
     * @param message - Message object to get localized strings.
     * @param out - Writer object to write the help and usage text
     * @param err - Error text
     * @return - True if success, false otherwise.
     */
    public boolean setValues(String value, Message message, Writer out, Writer err)
            throws Exception {
        
        boolean success = true;
        
        // For null or empty text nothing changes and true is returned. Option relies on an
        // unchanged values reference to mean the piece was not for this property.
        if(value != null && value.length() > 0) {
            // Check if it is a key/value pair. Mark inside string must have at least on character each
            int nameValueIndex = value.indexOf(Option.NAME_VALUE_SEPARATOR);
            
            // If it is a key/value pair, check for name matching
            if(nameValueIndex > 0) {
                
                // If it is the same name, then "keep parsing" the string to check for value
                String keyPart = value.substring(0, nameValueIndex);
                
                // For a different key, true is returned with the values untouched. This is how
                // Option tells that the piece belongs to another property.
                if(keyPart.equals(getName())) {
                    
                    // -- Keep parsing the value
                    String valuePart = value.substring(nameValueIndex + Option.NAME_VALUE_SEPARATOR.length());

                    // Multiple value separator is the semi colon here
                    // There are also "" marks as the start and end of string. Need
                    // to make sure there are taken out
                    if(valuePart.startsWith(DOUBLE_QUOTES) && valuePart.endsWith(DOUBLE_QUOTES)) {
                        valuePart = valuePart.substring(1, valuePart.length() - 1);
                    }
                    
                    // Splitting is on literal ";". Trailing empty pieces are dropped, so "a;b;"
                    // gives two values.
                    String[] valueSplit = valuePart.split(PROPERTY_MULTIPLE_SEPARATOR);
                    
                    // Check if multiple occurrences allowed.
                    if(!getIsMultiple() && valueSplit.length > 1) {
                        // Multiplicity counts the ";" pieces of this single key/value pair.
                        writeErrorMsg(message.get("prop_singlevalue_error", getName(), getTypeString(message)), err);
                        return false;
                    }
                    
                    // A new list is set even when some values then fail. Option sees the changed
                    // reference, but the false return ends its parsing first.
                    mValues = new ArrayList<Object>();
                    
                    // Finally - Check each individual values in that string and check validity based on the type of the property
                    for(String singleValue : valueSplit) {                       
                        // Every value is checked so that all errors are reported. The exception's
                        // own text, such as the too-long-string message, is printed as well.
                        try {
                            // Value exists, but may not be valid
                            Object argValue = getValueObject(singleValue, message);

                            // Add the valid value into to array with valid objects
                            mValues.add(argValue);

                        } catch (Exception e) {
                            // If the argument has a wrong value, it won't be added to the list.
                            writeErrorMsg(message.get("prop_type_error", getName(), getTypeString(message), singleValue), err);
                            // Write out additional error returned when parsing argument (if available).
                            String errorMsg = e.getLocalizedMessage();
                            if (errorMsg != null) {
                                writeErrorMsg(errorMsg, err);
                            }
                            success = false;
                        }
                    }
                    
                } // End if Check for correct Name equality
            } else if(value.equals(getName())) { // End check for key value pair
                // It might be that the string matches the name only.
                // Only a name-only property can be given without a value.
                if(getIsNameOnly()) {
                    mValues = BOOLEAN_TRUE;
                } else {
                    writeErrorMsg(message.get("prop_missing_error", getName(), getTypeString(message)), err);
                    return false;
                }
            }
        } // Endif check for empty string to parse
        
        return success;
    }
    
    /**
     * Generate the string to use to represent the property inside the
     * property list. This string will then be used when showing the usage 
     * string of the option this object is inside of.
     * The string depends if it is a name only property or not.
     * 
     * @param message - Message object to lookup localized strings.
     * @return - String to use for this property name
     */
    public String getNameString(Message message) {
        // The name-only check comes first, so a name-only property never shows the multiple
        // placeholder.
        if(getIsNameOnly()) {
            return message.get("prop_nameonly", getName());
        }
        
        if(getIsMultiple()) {
            return message.get("prop_multiple", getName());
        } 
        
        return message.get("prop_simple", getName());
    }    
    
    public boolean getIsNameOnly() {
        return mIsNameOnly;
    }

    public void setIsNameOnly(boolean isNameOnly) {
        mIsNameOnly = isNameOnly;
    }

}
