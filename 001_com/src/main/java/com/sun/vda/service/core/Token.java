package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.client.RdpConnectable;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistentDesktopClient;
import com.sun.vda.service.persistence.PersistentPoolClient;
import com.sun.vda.service.persistence.PersistentToken;
import com.sun.vda.service.persistence.PersistentUser;
import com.sun.vda.service.util.MessageFormatter;
import com.sun.vda.service.util.TokenVerifier;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

public class Token extends DesktopClient {
    /**
     * DNs of the two special token records that stand for token groups; pools assigned to them
     * apply to every token of that kind.
     */
    public static final String SMARTCARD_TOKEN_GROUP = "AnySmartCard.000";
    public static final String NON_SMARTCARD_TOKEN_GROUP = "AnySunRayClient.000";

    private static Logger mLogger = Logger.getLogger(Token.class.getName());
    private PersistentToken mPersistentToken;

    public Token() {
        mPersistentToken = new PersistentToken();
    }

    /**
     * Throws IllegalArgumentException when no stored token has this id.
     */
    public Token(String aTokenId) {

        mPersistentToken = PersistentToken.getFromDB(aTokenId);
        if (mPersistentToken == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Symbolic constructor - first performs a DB lookup of the desired Token by its DN; if none is found, a new
     * Token with that DN is constructed.
     * 
     * @param aDn A String object representing the Token's DN. 
     * @param aDescription An optional description for a newly constructed Token. 
     */
    public Token(String aDn, String aDescription) {
        // An existing record is returned unchanged and aDescription is ignored; otherwise the new
        // token exists only in memory until commit().
        mPersistentToken = PersistentToken.getTokenBySmartcardId(aDn);
        if (mPersistentToken == null) {
            mPersistentToken = new PersistentToken();
            mPersistentToken.setDistinguishedName(aDn);
            if (aDescription != null) {
                mPersistentToken.setDescription(aDescription);
            }
        }
    }
  
    /**
     * Uses the DN lookup constructor, so repeated runs find existing group records before
     * committing. Persistence failures are only logged; other ServiceExceptions propagate.
     */
    public static void createDefaultTokens() throws ServiceException {
        try {
            // Need a token for smartcard and one for non-smartcard token group:
            Token additionalGroup = new Token(SMARTCARD_TOKEN_GROUP, MessageFormatter.getMessage("description_smartcard_token_group"));
            additionalGroup.commit();
            additionalGroup = new Token(NON_SMARTCARD_TOKEN_GROUP, MessageFormatter.getMessage("description_non_smartcard_token_group"));
            additionalGroup.commit();
        } catch (PersistenceException e) {
            mLogger.info("Could not create default token groups in database: " + e.getMessage());
        }
    }
    
    /**
     * This method returns a Collection object with all the Pools this Token is eligible for:
     * the Pools assigned to it directly and the Pools assigned to its token group.
     *
     * @return list of applicable pools.
     */
    public Collection<Pool> getAllApplicablePools() throws ServiceException {
        // Duplicates are not removed, so a pool assigned both directly and through the token group
        // appears twice, the direct entry first.
        Collection<Pool> result = new LinkedList<Pool>();

        // The Token is eligible for Pools directly assigned and indirectly,
        // through its token group:
        Collection<Pool> directPools = getPools();
        Collection<Pool> indirectTokenGroupPools = getPoolsAssignedToTokenGroups();
        
        result.addAll(directPools);
        result.addAll(indirectTokenGroupPools);

        return result;
    }
    
    /**
     * This method returns a Collection object with all the Pools to be considered for an "indirect" desktop assignment. These Pools
     * have the smartcard or the non-smartcard token group assigned to them, depending on the kind of this Token.
     *
     * @return Collection<Pool> with all applicable Pools.
     */
    private Collection<Pool> getPoolsAssignedToTokenGroups() throws ServiceException {
        // A non-smartcard token id selects the non-smartcard group; every other id selects the
        // smartcard group.
        String tokenGroupDn = (TokenVerifier.isNonSmartCardTokenId(getDistinguishedName()) ? Token.NON_SMARTCARD_TOKEN_GROUP : Token.SMARTCARD_TOKEN_GROUP);
        Collection<Pool> result = new LinkedList<Pool>();
        Token specialTokenGroup = new Token(tokenGroupDn, null);
        if (specialTokenGroup != null) {
            result = specialTokenGroup.getPools();
        }

        return result;
    }

    protected Token(PersistentDesktopClient aPersistentDesktopClient) {
        // Throws ClassCastException if the argument is not a PersistentToken.
        mPersistentToken = (PersistentToken) aPersistentDesktopClient;
    }

    public PersistentDesktopClient getPersistentDesktopClient() {
        return mPersistentToken;
    }

    public PersistentPoolClient getPersistentObject() {
        return mPersistentToken;
    }

    public String getDistinguishedName() {
        return mPersistentToken.getDistinguishedName();
    }

    public void setDistinguishedName(String aTokenId) {
        mPersistentToken.setDistinguishedName(aTokenId);
    }

    public String getName() {
        return getDistinguishedName();
    }

    public String getDescription() {
        return mPersistentToken.getDescription();
    }

    public void setDescription(String aDescription) {
        mPersistentToken.setDescription(aDescription);
    }

    public String getId() {
        return mPersistentToken.getId();
    }

    public User getUser() {
        User user = null;

        PersistentUser tmpUser = mPersistentToken.getUser();
        if (tmpUser != null) {
            user = new User(tmpUser);
        }

        return user;
    }

    public <T> T commit() throws ServiceException {
        // commit() returns a new persistent instance, which replaces the held one.
        mPersistentToken = mPersistentToken.commit();
        return (T) this;
    }

    public void destroy() throws ServiceException {
        mPersistentToken.destroy();
    }

    public <T> T update() {
        mPersistentToken = mPersistentToken.update();
        return (T) this;
    }

    @Override
    public void referenceCheckDestroy() throws ServiceException {
        // No-op: Tokens do not self-destruct.
    }

    @Override
    public UserDirectory getUserDirectory() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void registerUserDirectory(UserDirectory aDirectory) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void unregisterUserDirectory() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public RdpConnectable acquireDesktop(Pool aPool) throws ServiceException {
        RdpConnectable rdpConnectable = null;
        try {
            // Pools with assignments disabled or locked down are skipped and yield null.
            if (!aPool.getDisableAssignments() && !aPool.isLockedDown()) {
                rdpConnectable = aPool.acquireDesktop(this);
            }
        } catch (PersistenceException e) {
            mLogger.info("Couldn't assign a desktop from Pool '" + aPool.getName() + "' to token '" + getDistinguishedName() + "'");
        } catch (ServiceException e) {
            mLogger.info("Couldn't assign a desktop from Pool '" + aPool.getName() + "' to token '" + getDistinguishedName() + "'");
        }
        return rdpConnectable;
    }

    @Override
    public RdpConnectable acquireDesktop() throws ServiceException {
        RdpConnectable rdpConnectable = null;

        // Go through all Pools this Token is assigned to, directly or through its token group:
        Collection<Pool> pools = getAllApplicablePools();
        for (Iterator<Pool> iterator = pools.iterator(); iterator.hasNext();) {
            Pool pool = iterator.next();
            rdpConnectable = acquireDesktop(pool);
            if (rdpConnectable != null) {
                break;
            }
        }
        return rdpConnectable;
    }
}
