package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.Transient;

/**
 * The PersistentUser class represents users assigned to tokens in the persistent store.
 *
 */
@NamedQueries({
   // The user is matched on mDistinguishedName. With getSingleResult, more than one matching user
   // raises an exception that getUserByDN does not catch.
   @NamedQuery(name =
"PersistentUser.getUserByDN",
query = "SELECT u FROM PersistentUser u WHERE u.mDistinguishedName=:dn")
})
@DiscriminatorValue("user")
@Entity
public class PersistentUser extends PersistentDesktopClient implements Serializable {

    /**
     * Log.
     */
    @Transient
    private static Logger mLogger =
        Logger.getLogger(PersistentUser.class.getName());
    
    // PersistentToken.mUser owns the user_id column. Only MERGE cascades to the tokens, so
    // removing a user never removes its tokens.
    @OneToMany(mappedBy = "mUser", cascade = {CascadeType.MERGE})
    private Collection<PersistentToken> mTokens =
        new LinkedList<PersistentToken>();

    public PersistentUser() {
        super();
    }
    
    
    public static PersistentUser getFromDB(final String id) 
    {
        // Perform check to database
        return (PersistentUser) PersistenceManager.
            getPersistentObject(PersistentUser.class, id);
        
    }
    
    public Collection<PersistentToken> getTokens() {
        // Load it from database if not already loaded
        PersistenceManager.
        loadPersistentObjects(mTokens);
        return mTokens;
    }
    
    /**
     * Adds the token to the user.
     * 
     * @param token
     */
    public void addToken(final PersistentToken token) 
    {
        // A null token is silently ignored. The owning side is set first, so user_id is written
        // when the token is persisted from the dirty context.
        if(token != null){
            token.setUser(this);
            getTokens().add(token);
            addObjectToDirtyContext(token);
        }
    }

    /**
     * Removes the token from the user.
     * 
     * @param token
     */
    public void removeToken(final PersistentToken token) 
    {
        if(token != null){
            // Besides leaving the collection, the token's owning side is cleared and it is marked
            // dirty, so its user_id is written as empty.
            getTokens().remove(token);
            token.setUser(null);
            addObjectToDirtyContext(token);
        }
    }
    
    protected void setTokens(final Collection<PersistentToken> tokens){
        mTokens  = tokens;
    }
    
    /**
     * Retrieve user instance.
     * 
     * @param _dn
     * @return the user, or null if none matches
     */
    public static PersistentUser getUserByDN(final String _dn)
    {
        PersistentUser result = null;

        boolean        access      = true;
        int            count       = 0;
        int            maxCount    = PersistenceManager.getMaxNoOfDbOperationRetries(access);

        do
        {
            EntityManager em = PersistenceManager.getEntityManager();

            try
            {
                Query query =
                    em.createNamedQuery("PersistentUser.getUserByDN");
                query.setParameter("dn", _dn);
                result = (PersistentUser) query.getSingleResult();
                // No need for retry: we have the result
                return result;
            }
            catch (PersistenceOperationNotExecutedException ex)
            {
                // The counting is the same as in PersistentToken: maxCount + 1 attempts, then the
                // last failure is rethrown.
                if (count++ >= maxCount)
                {
                    throw ex;
                }
                else
                {
                    mLogger.finest("Get user by dn: " + _dn + " " +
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
    
    /**
     * Destroy {@link PersistentUser} object.
     * 
     * @throws ServiceException
     */
    @Override
    public void destroy() throws ServiceException 
    {
        // Mark the tokens as dirty
        for(PersistentToken token : getTokens())
        {
            // The tokens are marked dirty so their state is written along with the user's removal,
            // because no REMOVE cascade reaches them.
            token.setUser(null);
            token.setDirty();
        }
        
        // mTokens stays null afterwards, so getTokens() can only return null and the token methods
        // cannot be used on a destroyed user.
        mTokens = null;
        
        super.destroy();
    }
}
