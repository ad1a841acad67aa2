package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.Transient;

/**
 * The class representing a DesktopProvider in the database.
 */
@Entity
@NamedNativeQueries(value = { @NamedNativeQuery(name = "getAllHVTemplates", query = "SELECT t0.* FROM "
        + "t_template t0, t_desktopprovider t1 WHERE t0.type = 'template' "
        + "AND t1.type = 'hv' "
        + "AND t0.desktop_provider_id = ?1 "
        + "AND t0.desktop_provider_id = t1.id", resultClass = PersistentTemplate.class) })
@DiscriminatorValue("hv")
public class PersistentHVDesktopProvider extends PersistentDesktopProvider implements Serializable {

    /**
     * Default logger
     */
    @Transient
    private static final Logger LOGGER = Logger.getLogger(PersistentHVDesktopProvider.class
            .getName());

    /**
     * Get the DesktopProvider from the database for the given dp id.
     * 
     * @param id
     *            desktop provider id
     * @return The instance of DesktopProvider (if found) from the database for
     *         the given dp id or null if not found
     */
    public static PersistentHVDesktopProvider getFromDB(String id) {
        return (PersistentHVDesktopProvider) PersistenceManager.getPersistentObject(
                PersistentHVDesktopProvider.class, id);
    }

    /**
     * @see com.sun.vda.service.persistence.PersistentDesktopProvider#destroy()
     */
    @Override
    public void destroy() throws ServiceException {
        // Deletion is refused while any pool still refers to the provider. The ServiceException
        // carries the provider name as the parameter for the message key.
        if (getPools().size() > 0) {
            Object[] params = { getName() };
            throw new ServiceException("error_provider_delete_failed", params);
        } else {
            // Only a provider with no pools reaches the base-class deletion.
            super.destroy();
        }
    }

    /**
     * Get all the DesktopProviders in the database which is HV
     * 
     * @return A Collection of DesktopProviders
     */
    public static <T> T getAllHVDesktopProviders() {

        // T is inferred at the call site and the cast is unchecked. The value is whatever
        // getPersistentObjects returns, so assigning it to an incompatible type fails with a
        // ClassCastException at the caller.
        return (T) PersistenceManager.getPersistentObjects(
                PersistentHVDesktopProvider.class);

    }

}
