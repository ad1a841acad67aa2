package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.TokenMgrMBean;
import com.sun.vda.service.core.PoolClient;
import com.sun.vda.service.core.Token;
import com.sun.vda.service.core.User;
import com.sun.vda.service.ldap.LdapTools;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.util.TokenVerifier;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Adapter exposing token registration, removal and listing through TokenMgrMBean. Persistence
 * failures are reported as ServiceException codes.
 */
public class TokenMgrAdapter implements TokenMgrMBean {

	/**
	 * This operation adds a token to the service
	 * 
	 * @param tokenId
	 *                the ID of the token to be registered
	 * @param tokenDescription
	 *                the description of the token
	 * @return a String containing the ID of the registered token
	 */
	public String registerToken(String tokenId, String tokenDescription) throws ServiceException {

		// Check the syntax of the token number
		if (!TokenVerifier.isValidTokenId(tokenId)) 
            throw new ServiceException("error_token_id_not_valid");

		Token token = null;
		try {
			token = new Token(tokenId, null);
            // A non-null ID on the newly constructed token is treated as an existing registration,
            // so registering the same ID twice fails.
            if (token.getId() != null)
            	throw new ServiceException("error_token_already_exists");
            
			token.setDescription(tokenDescription);
			token.commit();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		}
		return token.getId();
	}

	/**
	 * This operation removes a token from the service
	 * 
	 * @param tokenId
	 *                the ID of the token to be unregistered
	 */
	public void unregisterToken(String tokenId) throws ServiceException {
		Token token = new Token(tokenId);

		try {
			// The user is read before the token is destroyed; referenceCheckDestroy on that user
			// runs only after the token has been removed.
			User user = token.getUser();
			token.destroy();
			if (user != null)
				user.referenceCheckDestroy();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		}
	}

	/**
	 * This operation returns a list of registered tokens.
	 * 
	 * @param prefix
	 *                this string specifies a filter pattern - the name of the
	 *                tokens or pool client returned by this operation will match
	 *                the pattern specified
	 * @param unassignedOnly
	 *                restrict the results only to registered tokens which are
	 *                not assigned to users.
	 * @param resultSetSize
	 *                the maximum number of tokens to return. If zero, no
	 *                maximum is applied.
	 * @return a collection of hashtables - each hashtable represents one token.
	 * 
	 * The hashtable properties are as follows: id - the ID of the token name -
	 * the name of the token description - the description of the token -
	 * userName - the user name of the user to whom the token is assigned -
	 * userDN - the distinguished name of the user to whom the token is assigned -
	 * numberOfAssignedDesktops - the number of desktops assigned directly to
	 * the token. numberOfAssignedPools - the number of pools assigned directly
	 * to this token.
	 */
	public LinkedList<Hashtable<String, Object>> getRegisteredTokens(String prefix,
			boolean unassignedOnly, int resultSetSize) throws ServiceException {
		LinkedList tokenList = new LinkedList();
		// Keyed by token ID, so a token found both directly and through its user appears only
		// once.
		Hashtable tokens = new Hashtable();

		try {
			Collection poolClients = PoolClient
					.getPoolClientByFilterString(prefix);
			
			Iterator it = poolClients.iterator();
			while (it.hasNext()) {
				PoolClient poolClient = (PoolClient) it.next();
				// A matching user contributes all of its tokens, even if the token names
				// themselves do not match the prefix.
				if (poolClient instanceof User) {
					Collection token = ( (User) poolClient).getTokens();
					Iterator t = token.iterator();
					while (t.hasNext()) {
						Token x = (Token) t.next();
						tokens.put(x.getId(), x);
					}

				} else if (poolClient instanceof Token) {
					Token x = (Token) poolClient;
					tokens.put(x.getId(), x);
				}
			}
			int index = 0;
			Collection tokensList = tokens.values();
			// Results follow Hashtable iteration order, so which tokens survive the size limit is
			// not defined.
			Iterator tk = tokensList.iterator();
			while (tk.hasNext()) {
				// A resultSetSize of zero means no limit. Any negative value is nonzero and
				// already reached at index 0, so it returns an empty list.
				if (index >= resultSetSize && resultSetSize != 0)
					break;
				Token token = (Token) tk.next();
				User user = token.getUser();
				// Skipped assigned tokens do not count toward the limit.
				if ((unassignedOnly && user != null))
					continue;
				else {
					Hashtable tokenProps = new Hashtable();
					tokenProps.put("id", token.getId());
					tokenProps.put("name", token.getName());
					tokenProps.put("description", (token.getDescription() != null) ? token.getDescription() : "");
					// Unassigned tokens get empty strings for userName and userDN, since Hashtable
					// values cannot be null.
					tokenProps.put("userName", (user == null) ? new String()
												: LdapTools.getNameFromDn(user.getDistinguishedName()));
					tokenProps.put("userDN", (user == null) ? new String() : user.getDistinguishedName());
					tokenProps.put("numberOfAssignedDesktops", token.getAssignedDesktops().size());
					tokenProps.put("numberOfAssignedPools", token.getPools().size());
					tokenProps.put("PoolClientType", "Token");
					tokenList.add(tokenProps);
					// Only tokens actually added count toward resultSetSize.
					index++;
				}
			}
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		}
		return tokenList;
	}
}
