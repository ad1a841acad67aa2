/*
 * Serves localized UI strings from one resource bundle looked up for the JVM default locale, and
 * treats that default locale as the application's current language. Changing language through
 * setLocale resets the default locale and then calls every registered listener, which fetch their
 * texts again through get. A missing key comes back as the key itself, which getDisplayName uses
 * to fall back from a country-specific label to a language-only one and then to the platform's
 * name.
 */
package com.sun.vda.client.ui;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JComponent;

/**
 * A util class dealing with I18N labels for the user interface, built on top of
 * the ClientLabels resource bundle.
 *
 **/
public final class I18N {

    private static final String RESOURCE_BUNDLE = "com.sun.vda.client.resources.ClientLabels";
    private static final Locale[] LOCALES = { Locale.ENGLISH,
                                              Locale.GERMAN,
											  Locale.FRENCH,
                                              new Locale("es"),
                                              new Locale("sv"),
                                              Locale.JAPANESE,
                                              Locale.KOREAN,
                                              Locale.SIMPLIFIED_CHINESE,
                                              Locale.TRADITIONAL_CHINESE };

    private static List<LocaleListener> listeners;

    static {
        // Starts on whatever locale the bundle lookup resolved to; an empty language means the
        // base bundle matched, and English is used instead.
        ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        if(rb != null) {
            Locale l = Locale.ENGLISH;
            if(rb.getLocale().getLanguage().length() > 0) {
                l = rb.getLocale();
            }
            Locale.setDefault(l);
            JComponent.setDefaultLocale(l);
        }
        listeners = new ArrayList<LocaleListener>();
    }


  /**
     * Returns the display (internationalized) name of a given locale.
     *
     * @param locale the locale
     * @return the locale name.
     **/
	public static String getDisplayName(Locale locale) {

        // Example: Locale.SIMPLIFIED_CHINESE tries language_zh_cn, then language_zh, then the JDK
        // display name; Locale.ENGLISH has no country, so its first key is language_en_.
        String lang = "language_" + locale.getLanguage( ) + "_"
            + locale.getCountry( ).toLowerCase( );

        String name = get(lang);
        if(name.equals(lang)) {

            lang = "language_" + locale.getLanguage( );
            name = get(lang);
            if(name.equals(lang))
                name = locale.getDisplayName( );

		}

        return name;

	}

	public static Map<String, Locale> getLocales( ) {

        // Keyed by display name, so the map iterates in string order of those names; two locales
        // with the same name would keep only the later one.
        Map<String, Locale> map = new TreeMap<String, Locale>( );

        for(Locale l : LOCALES)
            map.put(getDisplayName(l), l);

        return map;

    }

    public static boolean isCurrent(Locale l) {
        return Locale.getDefault( ).equals(l);
    }

    public static void setLocale(Locale l) {

        if(l != null && !isCurrent(l)) {

            // Both defaults are set before notifying, so listeners calling get already load the
            // bundle for the new locale.
            Locale.setDefault(l);
            JComponent.setDefaultLocale(l);

            // Notify
            for(LocaleListener il : listeners)
                il.localeChanged( );

        }

    }

	
    public static String getResource(ResourceBundle bundle, String key,
									 Object[] pattern) {
        String ret = null;
        try {
            if (key != null)
                ret = bundle.getString(key);		

        } catch (MissingResourceException e) {
            // A missing key is returned as is, which getDisplayName relies on to detect absent
            // labels.
            ret = key;
        }
			
        if(pattern != null) {

            // Example: a text of 'Retry in {0} seconds' with pattern {5} becomes 'Retry in 5
            // seconds'.
            MessageFormat fmt = new MessageFormat(ret);
            ret = fmt.format(pattern).toString( );
			
        }
			
        return ret;
		
    }
	
    /**
     * Gets I18N text
     *
     * @param key  keyword type for which to get I18N text
     *
     * @return I18N text
     **/
    public static String get(String key) {
		
        ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        // Passes no pattern, so the text is returned unformatted and MessageFormat quoting is not
        // applied; a call with only a key binds to this overload, not to the varargs one.
        return getResource(rb, key, null);
		
    }
	
    /**
     * Gets I18N text
     *
     * @param key        keyword type for which to get I18N text
     * @param pattern    arguments
     *
     * @return I18N text
     **/
    public static String get(String key, Object... pattern) {
			
        ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        return getResource(rb, key, pattern);
			
    }

    public static void addLocaleListener(LocaleListener l) {
        listeners.add(l);
    }

    // No instanciation allowed
    private I18N( ) {
    }

    /**
     * Called after the default locale has changed; implementations read their texts again through
     * get.
     */
    public interface LocaleListener {
        public void localeChanged( );
    }

}
