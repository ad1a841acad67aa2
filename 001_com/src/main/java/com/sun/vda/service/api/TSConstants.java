/*
 * Attribute keys and values for terminal-services desktops and sessions, kept identical to the
 * keys in the viewer portal resource files.
 */
package com.sun.vda.service.api;

public interface TSConstants {
	
	/*
	 * _**_MUST be sync with resources file_**_
	 * TSConstants and VIEWERPORTAL_TS_CONST_
	 *   ViewerPortalI18N(_XX). 
	 */
	public static final String TS_DESKTOP_PROVIDER = "TSDesktopProvider";
	
	public static final String TS_NUMBER_OF_SESSIONS = "TSNumberOfSessions";
	public static final String TS_NUMBER_OF_DISCONNECTED_SESSIONS = "TSNumberOfDisconnectedSessions";
	
	public static final String TS_SESSION_USERNAME = "TSSessionUsername";
	
	public static final String TS_SESSION_ID = "TSSessionId";
	
	/**
	 * The two state constants below are values stored under TS_SESSION_STATE, not keys of their
	 * own.
	 */
	public static final String TS_SESSION_STATE = "TSSessionState";
	public static final String TS_SESSION_STATE_ACTIVE = "TSSessionStateActive";
	public static final String TS_SESSION_STATE_DISCONNECTED = "TSSessionStateDisconnected";
	
	public static final String TS_SESSION_SERVER = "TSSessionServer";
}
