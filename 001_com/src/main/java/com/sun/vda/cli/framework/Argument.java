package com.sun.vda.cli.framework;

import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.cli.framework.output.OutputText;
import com.sun.vda.cli.framework.output.ReadableOutputFormatter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Common base for operands, options and properties. It holds the definition attributes (type,
 * bounds, length, help) and the parsed values in mValues, which stay null until a subclass's
 * setValues stores a list.
 */
public abstract class Argument {   
 
    // Supported types for an argument
    public static final String STRING_TYPE          = "string";
    public static final String INTEGER_TYPE         = "integer";
    public static final String BOOLEAN_TYPE         = "boolean";
    public static final String LONG_TYPE            = "long";
    // Type for property list options
    public static final String PROPLIST_TYPE        = "proplist"; 

    // Shared list holding a single TRUE value, used as the values of boolean arguments
    // so that everything stays in the List object.
    public static List<Object> BOOLEAN_TRUE         = new ArrayList<Object>();
    
    static {
        // This one list is handed out as mValues by every matched boolean option and name-only
        // property, so callers must not change its contents or all of them would see the change.
        BOOLEAN_TRUE.add(Boolean.valueOf(true));
    }
    
    protected String    mName;
    protected String    mType;
    protected boolean   mIsMandatory    = false;
    protected boolean   mIsMultiple     = false;                        // Defines if the arg is allowed multiple occurrences!
    /**
     * The bounds default to the full long range, so an argument with no bounds accepts any number
     * that parses.
     */
    protected long      mMin            = Long.MIN_VALUE;                // Minimum value
    protected long      mMax            = Long.MAX_VALUE;                // Maximum value
    protected long      mMaxLength      = Long.MAX_VALUE;                // Maximum length
    protected String    mHelpText;  
    protected List<Object> mValues;

    /**
     * Generic method to create a valid object based on the type and value of the 
     * argument.
     * 
     * @param value - Value of the argument
     * @param message - Message object to lookup localized strings.
     * @return - A valid object that can be stored in the List with mValues
     */
    protected Object getValueObject(String value, Message message) {
        // Type names are compared ignoring case. A type matching none of the branches, such as
        // proplist, yields null, and callers still add that null to their value list.
        if(getType().equalsIgnoreCase(STRING_TYPE)) {
            // The length limit applies only to string values and counts String.length() chars.
            if(value.length() > getMaxLength()) {
                throw new IllegalArgumentException(
                        message.get("prop_long_string_error", getMaxLength()));
            }
            
            return value;
        } else if(getType().equalsIgnoreCase(INTEGER_TYPE)) {
            // Integer.valueOf throws NumberFormatException for non-numeric or out-of-int-range
            // text. The bounds check throws the same exception, so callers report both cases the
            // same way. With min 1 and max 10, "0", "11" and "abc" all fail.
            Integer i = Integer.valueOf(value);
            if(i.intValue() < getMin() || i.intValue() > getMax()) {
                throw new NumberFormatException();
            }
            
            return i;
        } else if(getType().equalsIgnoreCase(LONG_TYPE)) {
            Long l = Long.valueOf(value);
            if(l < getMin() || l > getMax()) {
                throw new NumberFormatException();
            }
            
            return l;
        } else if(isBooleanType()) {
            // Boolean.valueOf gives true only for "true" in any case. Any other text, such as
            // "yes", becomes false without an error.
            return Boolean.valueOf(value);
        }
        
        return null;
    }
    
    /**
     * Write a formatted error message to a Writer object.
     * Used by sub-classes.
     * 
     * @param msg
     * @param err
     * @throws Exception
     */
    protected void writeErrorMsg(String msg, Writer err) throws Exception {
        OutputText text = new OutputText(msg);
        ReadableOutputFormatter f = new ReadableOutputFormatter(text);
        // A newline is added so that consecutive error messages print on separate lines.
        err.write(f.getOutput() + "\n");
    }
    
    /**
     * Generate a human readable string that will represent the type of 
     * the argument.
     * 
     * @param message - Message object to lookup localized strings.
     * @return - Readable string
     */    
    protected String getTypeString(Message message) {
        
        if(getType().equalsIgnoreCase(INTEGER_TYPE) || getType().equalsIgnoreCase(LONG_TYPE)) {
            String range = "";
            if(getType().equalsIgnoreCase(INTEGER_TYPE)) {
                // The long bounds are clamped to int so that the default Long.MIN_VALUE/MAX_VALUE
                // bounds print as -2147483648 and 2147483647 for integer arguments.
                int min = (getMin() < Integer.MIN_VALUE) ? Integer.MIN_VALUE : (int) getMin();
                int max = (getMax() > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) getMax();
                range = message.get("argument_type_range", min, max);
            } else if(getType().equalsIgnoreCase(LONG_TYPE)) {
                range = message.get("argument_type_range", getMin(), getMax());
            }
            
            return message.get("argument_type_num", getType(), range);            
        }
        
        return getType();
    }
    
    protected boolean isBooleanType() {
        return getType().equalsIgnoreCase(BOOLEAN_TYPE);
    }
    
    
    // Getters and setters

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public boolean getIsMandatory() {
        return mIsMandatory;
    }

    public void setIsMandatory(boolean isMandatory) {
        mIsMandatory = isMandatory;
    }
    
    public boolean getIsMultiple() {
        return mIsMultiple;
    }

    public void setIsMultiple(boolean isMultiple) {
        mIsMultiple = isMultiple;
    }
    
    public long getMin() {
        return mMin;
    }

    public void setMin(long min) {
        mMin = min;
    }
    
    public long getMax() {
        return mMax;
    }

    public void setMax(long max) {
        mMax = max;
    }
    
    public long getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(long maxLength) {
        mMaxLength = maxLength;
    }    

    public String getHelpText() {
        return mHelpText;
    }

    public void setHelpText(String helpText) {
        mHelpText = helpText;
    }
   
    public List getValues() {
        return mValues;
    }
}
