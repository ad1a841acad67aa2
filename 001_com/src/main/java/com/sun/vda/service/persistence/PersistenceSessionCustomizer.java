/*
 * Installs a new DBExceptionHandler on each EclipseLink session it customizes, so that session's
 * database exceptions go to it.
 */
package com.sun.vda.service.persistence;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.Session;

/**
 * Persistence session customizer class
 */
public class PersistenceSessionCustomizer implements SessionCustomizer {
	
    public void customize(Session session) throws Exception {
    	
        session.setExceptionHandler(new DBExceptionHandler());
    }
}
