package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * The class representing an HV host in the database.
 */
@Entity
@DiscriminatorValue("hv")
public class PersistentHVHost extends PersistentHost implements Serializable {


	/**
	 * Get the HV host from the database for the given host id.
	 * 
	 * @param id
	 *            host id
	 * @return The instance of HV host (if found) from the database for
	 *         the given host id or null if not found
	 */
	public static PersistentHVHost getFromDB(String id) {
		// This subclass is told apart within the host hierarchy by the discriminator value "hv".
		return (PersistentHVHost) PersistenceManager.getPersistentObject(
				PersistentHVHost.class, id);
	}

	/**
	 * Get all HV hosts in the database
	 * 
	 * @return A Collection of HV hosts
	 */
	public static Collection<PersistentHVHost> getAllHVHosts() {
		// Queries by this subclass, so the result is typed as HV hosts only.
		return PersistenceManager.getPersistentObjects(PersistentHVHost.class);
	}
}
