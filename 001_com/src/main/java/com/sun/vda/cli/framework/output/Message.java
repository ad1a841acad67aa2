/*
 * Looks up strings in a lazily loaded resource bundle, formats them with MessageFormat, and
 * returns the key itself when it is missing.
 */
package com.sun.vda.cli.framework.output;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Convenience class to be used by subcommands to access the resource bundle
 * 
 * 
 */
public final class Message {

	public ResourceBundle getResourceBundle(Locale loc) {
		// The bundle is cached on the first call, so any later locale argument is ignored.
		if (mBundle == null) {
			mBundle = ResourceBundle.getBundle(mBundleResource, loc);
		}

		return mBundle;
	}

	private ResourceBundle mBundle;

	private String mBundleResource;

	public String getResource(ResourceBundle resb, final String key,
			Object... params) {

		String s = null;
		try {
			if (key != null) {
				s = resb.getString(key);
				if (params != null) {
					// The one-argument get passes an empty array rather than null, so every found
					// string still goes through MessageFormat.
					s = new MessageFormat(s).format(params).toString();
				}
			}
		} catch (MissingResourceException e) {
			s = key;
		}

		return s;
	}

	public String get(String key) {
		return getResource(getResourceBundle(Locale.ENGLISH), key);
	}

	public String get(String key, Object... params) {
		return getResource(getResourceBundle(Locale.ENGLISH), key, params);
	}

	public Message(String bundle) {
		mBundleResource = bundle;
	}

}
