package com.sun.vda.service.core;

import com.sun.vda.service.util.Utilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This abstraction represents the Remote Desktop Protocol "settings"
 * that are configurable via the Pool creation/modification web forms.
 * This abstraction should facilitate incremental settings additions
 * by creating these abstractions as keys with a given name and value.
 * <p></p>
 * From that the abstraction will use this data to create the command line
 * arguments, nuke the old data, or create anew for the adaptors.
 */
public class RdpSettings
{
    /**
     * Multi-valued keys are stored as one string split on ";". The default redirection
     * "sound:high;usb:on" becomes [sound:high, usb:on].
     */
    private static final String DB_VALUE_SEP = ";";
    /**
     * Used only when makeUTTSCStringValue gets a null prefix. getCommandLine always passes a
     * prefix, so it repeats the option instead.
     */
    private static final String UTTSC_VALUE_SEP = ",";
    private static final String OPT_LOCALE = "-l ";
    private static final String OPT_PULLDOWN = "-b ";
    private static final String OPT_COLOUR_DEPTH = "-A ";
    private static final String OPT_WINDOW_ATTRS = "-E ";
    private static final String OPT_KEYBOARD = "-k ";
    private static final String OPT_REDIRECTION = "-r ";
    private static final String OPT_HOTDESKING = "-O ";
    private static final String OPT_COMPRESSION = "-z ";

    /** All the possible keys for Remote Desktop Protocol settings that this VDI <strong>cares</strong> about. */
    private static Hashtable<String, Object> sDEFAULTS = new Hashtable<String, Object>();
    static
    {
        // Off by default, so getCommandLine returns "" unless the pool stores true.
        sDEFAULTS.put("poolRdpUseSettings", Boolean.FALSE);
        sDEFAULTS.put("poolRdpLocale", "en-US");
        sDEFAULTS.put("poolRdpPulldownEnabled", Boolean.TRUE);
        sDEFAULTS.put("poolRdpColourDepth", "32");
        sDEFAULTS.put("poolRdpWindowAttrs", "");
        sDEFAULTS.put("poolRdpKeyboard", "sun(type6)");
        sDEFAULTS.put("poolRdpRedirection", "sound:high;usb:on");
        sDEFAULTS.put("poolRdpHotdeskingEnabled", Boolean.FALSE);
        sDEFAULTS.put("poolRdpCompressionEnabled", Boolean.TRUE);
    }

    private Pool mPool;

    RdpSettings(Pool pool)
    { this.mPool = pool; }

    /**
     * This abstraction will know more that the outside world,
     * in how it deals with and what it does with these <strong>magic</strong> keys.
     *
     * @param key the key to check.
     * @return whether it is <emph>expected</emph> that this key is supported by this this abstraction.
     */
    public static boolean isRdpKey(String key)
    { return key != null && sDEFAULTS.keySet().contains(key); }

    /**
     * The command line string not shell escaped.
     * @return command line options for the rdesktop command.
     */
    String getCommandLine()
    {
        StringBuffer cmdLine = new StringBuffer();

        // do we care?
        if (!(Boolean)this.getValue("poolRdpUseSettings")) return cmdLine.toString();

        cmdLine.append(OPT_LOCALE).append((String)this.getValue("poolRdpLocale")).append(" ");

        if (! (Boolean)this.getValue("poolRdpPulldownEnabled") )
            cmdLine.append(OPT_PULLDOWN);

        cmdLine.append(OPT_COLOUR_DEPTH).append((String)this.getValue("poolRdpColourDepth")).append(" ");

        List<String> values;
        if ( (values=(List<String>)this.getValue("poolRdpWindowAttrs")) != null )
            cmdLine.append(this.makeUTTSCStringValue(OPT_WINDOW_ATTRS, values)).append(" ");

        cmdLine.append(OPT_KEYBOARD).append((String)this.getValue("poolRdpKeyboard")).append( " ");

        if ( (values=(List<String>)this.getValue("poolRdpRedirection")) != null )
            cmdLine.append(this.makeUTTSCStringValue(OPT_REDIRECTION, values)).append(" ");

        // When the flag is false, a space is appended instead of the option. Spacing varies, but
        // the options do not.
        cmdLine.append( (Boolean)this.getValue("poolRdpHotdeskingEnabled") ? OPT_HOTDESKING : " " );

        cmdLine.append( !(Boolean)this.getValue("poolRdpCompressionEnabled") ? OPT_COMPRESSION : " " );

        return cmdLine.toString();
    }

    /**
     * Get the keys data from the persistent store, if not
     * there returns the default value for the key.
     * @param key whose value will be returned.
     * @return the value associated with the key.
     */
    Object getValue(String key)
    {
        // A value stored on the pool takes precedence. Only absent keys fall back to the defaults.
        Object value = this.mPool.getOptionals().get(key);
        if (value==null) value = this.sDEFAULTS.get(key);
        // These two keys always come back as List<String>. The default "" for window attributes
        // gives an empty list, which adds nothing but a space to the command line.
        if ("poolRdpWindowAttrs".equals(key) || "poolRdpRedirection".equals(key)) // hard code for now, maybe schemaless
            value = this.makeListValue((String)value);
        return value;
    }

    /**
     * Set the value for the given key via the optionals paradigm.
     * If the value is null or the empty string it is removed from
     * the persistent store.
     * @param key whose value will potentially be set.
     * @param value that will potentially be associated with the persistent store.
     */
    @SuppressWarnings("unchecked") void setValue(String key, Object value)
    {
        Hashtable settings = this.mPool.getOptionals();

        // Removing the key makes getValue return the default again. For the list keys, an empty
        // list also falls back to the default, so clearing redirection restores
        // "sound:high;usb:on".
        if (value == null || "".equals(value))
            settings.remove(key);
        else
            if (!"poolRdpWindowAttrs".equals(key) && !"poolRdpRedirection".equals(key))
                settings.put(key, value);
            else
                if (!((List)value).isEmpty())
                    settings.put(key, Utilities.join((List)value, DB_VALUE_SEP));
                else
                    settings.remove(key);

        this.mPool.setOptionals(settings);
    }

    /**
     * Get a list representation of the value.
     * @param valueStr the values separated by the database separator.
     * @return the list of values.
     */
    private List<String> makeListValue(String valueStr)
    {
        List<String> values = new LinkedList<String>();
        // StringTokenizer skips empty tokens. "a;;b" gives [a, b], and "" gives an empty list.
        StringTokenizer tokenizer = new StringTokenizer(valueStr, DB_VALUE_SEP);
        while ( tokenizer.hasMoreTokens() )
            values.add(tokenizer.nextToken());
        return values;
    }

    /**
     * Converts the list of values to name conventions
     * of UTTSC.
     * @param prefix option placed before every value, or null to join the values with commas.
     * @param values that represent multi value properties
     * @return UTSSC string.
     */
    private String makeUTTSCStringValue(String prefix, List<String> values)
    {
        boolean first = true;
        StringBuffer buffer = new StringBuffer();
        // With prefix "-r " and [sound:high, usb:on], this gives " -r  sound:high -r  usb:on".
        // With a null prefix, it gives "sound:high,usb:on".
        for (String value : values)
            if (prefix==null)
                if (first) { first=false; buffer.append(value); }
                else buffer.append(UTTSC_VALUE_SEP).append(value);
            else
                buffer.append(" ").append(prefix).append(" ").append(value);
        return buffer.toString();
    }
}
