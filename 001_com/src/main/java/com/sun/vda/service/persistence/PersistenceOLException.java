/*
 * Persistence exception built from either a cause or a message.
 */
package com.sun.vda.service.persistence;

public class PersistenceOLException extends PersistenceException {
	
	public PersistenceOLException (Throwable cause) {
		
		super (cause);
	}
	
	public PersistenceOLException (String message) {
		
		super (message);
	}
}
