package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Transient;

/**
 * The PersistentToken class represents tokens in the persistent store.
 *
 */
@NamedQueries({
   // The smartcard id is matched against mDistinguishedName. Because getSingleResult is used, more
   // than one match raises an exception that the lookup does not catch.
   @NamedQuery(name =
"PersistentToken.getTokenBySmartcardId",
query = "SELECT t FROM PersistentToken t WHERE t.mDistinguishedName=:dn")
})
@DiscriminatorValue("token")
@Entity
public class PersistentToken extends PersistentDesktopClient implements Serializable {

    /**
     * Log.
     */
    @Transient
    private static Logger mLogger =
        Logger.getLogger(PersistentToken.class.getName());
    
    // This is the owning side of PersistentUser.mTokens and holds the user_id column.
    @ManyToOne
    @JoinColumn(name="user_id")
    private PersistentUser mUser;

    public PersistentToken() {
        super();
    }
    
    public static PersistentToken getFromDB(final String id) 
    {
        // Perform check to database
        return (PersistentToken) PersistenceManager.
            getPersistentObject(PersistentToken.class, id);
        
    }

    public PersistentUser getUser() {
        return mUser;
    }

    // This sets only the token's side. PersistentUser.addToken and removeToken also keep the
    // user's collection in step.
    protected void setUser(PersistentUser user) {
        mUser = user;
    }
    
    /**
     * Retrieve Token instance by smartcard id assigned to the token.
     * 
     * @param _smartcardId
     * @return the token, or null if none matches
     */
    public static PersistentToken getTokenBySmartcardId(final String _smartcardId)
    {
        PersistentToken result = null;

        boolean            access      = true;
        int                count       = 0;
        int                maxCount    = PersistenceManager.
        getMaxNoOfDbOperationRetries(access);

        do
        {
            EntityManager em = PersistenceManager.getEntityManager();

            try
            {
                Query query =
                    em.createNamedQuery("PersistentToken.getTokenBySmartcardId");
                query.setParameter("dn", _smartcardId);
                result = (PersistentToken) query.getSingleResult();
                // No need for retry: we have the result
                return result;
            }
            catch (PersistenceOperationNotExecutedException ex)
            {
                // With maxCount 3, failures at count 0, 1 and 2 are retried, and the fourth
                // failure is rethrown. That makes maxCount + 1 attempts in all.
                if (count++ >= maxCount)
                {
                    throw ex;
                }
                else
                {
                    mLogger.finest("Get token by smartcard id: " + _smartcardId + " " +
                        count + ". attempt failed. " +
                        "Database operation could not be executed " +
                        "either due to a transaction wait timeout " +
                        "or a broken database connection. " +
                        "Trying again...");
                }
            }
            catch (NoResultException ex)
            {
                // No match: return null without retrying
                return result;
            }
            finally
            {
                // close the entity manager on all paths
                em.close();
            }

            // Wait for a randomly chosen period of time before retrying
            // the database operation.
            PersistenceManager.randomWait(500);
        } while (count <= maxCount);

        return result;
    }
}
