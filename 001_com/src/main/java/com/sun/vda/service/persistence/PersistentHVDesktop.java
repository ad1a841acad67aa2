package com.sun.vda.service.persistence;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * The class representing a VM in the database.
 */
@Entity
@DiscriminatorValue("hv")
public class PersistentHVDesktop extends PersistentLocallyManagedDesktop
		implements Serializable {

	/**
	 * Get the HV desktop from the database for the given desktop id.
	 * 
	 * @param id
	 *            desktop Id
	 * @return The instance of Desktop (if found) from the database for the
	 *         given desktop id or null if not found
	 */
	public static PersistentHVDesktop getFromDB(String id) {
		// This subclass is told apart from other desktops by the discriminator value "hv"; lookup
		// by id goes through the shared helper.
		return (PersistentHVDesktop) PersistenceManager.getPersistentObject(
				PersistentHVDesktop.class, id);
	}
}
