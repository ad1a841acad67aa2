/*
 * Persistence exception that commit and destroy catch and retry; the cause constructor is
 * package-private.
 */
package com.sun.vda.service.persistence;

public class PersistenceOperationNotExecutedException 
	extends PersistenceException {
	
	PersistenceOperationNotExecutedException(Throwable cause) {
		
		super(cause);
	}

	public PersistenceOperationNotExecutedException(String message) {
		
		super(message);
	}
}
