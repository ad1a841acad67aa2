/*
 * Service exception whose message is the jobId it is built with.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

public class PersistenceJobCommitRefusedException extends ServiceException {
		
	PersistenceJobCommitRefusedException (String jobId) {
		
		super(jobId);
	}
}
