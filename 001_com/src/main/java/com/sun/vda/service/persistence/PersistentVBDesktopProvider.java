/*
 * JPA entity for desktop providers stored under the discriminator value vbox. It also declares a
 * native query that selects the template rows of one such provider. Static helpers load one
 * provider or all of them through PersistenceManager, and a missing provider is reported as a
 * ServiceException. destroy overrides the inherited deletion and refuses any provider that still
 * owns pools.
 */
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
 * The named native query binds the provider id to ?1 and joins on it, so it returns only templates
 * whose provider row has type vbox.
 */
@Entity
@NamedNativeQueries({
    // returns all templates of the passed desktop_provider_id:
    @NamedNativeQuery(
    name = "getAllVBoxTemplates",
    query = "SELECT t0.* FROM t_template t0, t_desktopprovider t1 "
    + "WHERE t0.type = 'template' "
    + "AND t1.type = 'vbox' "
    + "AND t0.desktop_provider_id = ?1 "
    + "AND t0.desktop_provider_id = t1.id",
    resultClass = PersistentTemplate.class)
})
@DiscriminatorValue("vbox")
public class PersistentVBDesktopProvider extends PersistentDesktopProvider implements Serializable {

    @Transient
    private static final Logger LOGGER = Logger.getLogger(PersistentVBDesktopProvider.class.getName());

    // The result is cast unchecked to whatever T the caller assigns it to, so a wrong target type
    // fails only where the value is used.
    public static <T> T getAllVBDesktopProviders() {
        return (T) PersistenceManager.getPersistentObjects(PersistentVBDesktopProvider.class);
    }

    public static PersistentVBDesktopProvider getFromDB(String desktProvId) throws ServiceException {
        PersistentVBDesktopProvider desktop = (PersistentVBDesktopProvider) PersistenceManager.getPersistentObject(PersistentVBDesktopProvider.class,
                desktProvId);
        // A null lookup result becomes an error keyed error_vbprovider_not_found, so this method
        // never returns null.
        if (desktop == null) {
            throw new ServiceException("error_vbprovider_not_found");
        } else {
            return desktop;
        }
    }

    @Override
    public void destroy() throws ServiceException {
        // Any attached pool blocks deletion, and the provider name is passed as the message
        // argument; only a provider with no pools reaches the inherited destroy.
        if (this.getPools().size() > 0) {
            Object args[] = {this.getName()};
            throw new ServiceException("error_provider_delete_failed", args);
        } else {
            super.destroy();
        }
    }
}
