/*
 * Collects the reply text that handlers such as GetInfo and ChangePassword send back, and defines
 * the property names those replies use.
 */
package com.sun.vda.service.client;

/*
 * Builder for newline separated name=value properties
 */
public class PropertiesBuilder
{
    public final static String DESKTOP_ADDRESS = "desktop";
    public final static String DESKTOP_ID = "id";
    public final static String RDP_CONFIG = "rdpConfig";
    public final static String CARD_REMOVED_ACTION_TIMEOUT="cardRemovedActionTimeout";
    public final static String DESKTOP_ENABLED = "enabled";
    
    public static final String PWDCHANGE_STATUS = "pwdchangeStatus";  
    public final static String PWDCHANGE_STATUS_OK = "pwdchangeOK";
    public final static String PWDCHANGE_STATUS_ERROR = "pwdchangeError";
    public final static String PWDCHANGE_MSG = "pwdChangeMsg";

    private final static String SEPARATOR = "=";
    private final static String LINE_END = "\n";
    
    private StringBuilder mBuffer;

    public PropertiesBuilder()
    {
        mBuffer = new StringBuilder();
    }
    
    /**
     * Skips any pair whose name or value is null, so callers can pass optional values directly;
     * append("a", "1") adds the line a=1. Returns this for chaining.
     */
    public PropertiesBuilder append(String name, String value)
    {
        if (name != null && value != null) 
        {
            mBuffer.append(name);
            mBuffer.append(SEPARATOR);
            mBuffer.append(value);
            mBuffer.append(LINE_END);
        }
        return this;
    }
    
    boolean isEmpty()
    {
        // True only while nothing has been appended, since skipped pairs leave the buffer
        // unchanged.
        return (mBuffer.length() == 0);
    }
    
    public String toString() 
    {
        return mBuffer.toString();
    }
}
