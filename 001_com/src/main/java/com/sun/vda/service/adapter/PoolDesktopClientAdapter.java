package com.sun.vda.service.adapter;

import com.sun.vda.service.api.PoolDesktopClientMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopClient;
import com.sun.vda.service.core.DesktopFactory;
import com.sun.vda.service.core.DesktopHelper;
import com.sun.vda.service.core.Filter;
import com.sun.vda.service.core.Group;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.PoolClient;
import com.sun.vda.service.core.Token;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.UserDirectory;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistentFilter;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.util.TokenVerifier;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.persistence.RollbackException;

/**
 * The Class PoolDesktopClientAdapter.
 * 
 * <p>This class contains methods required by the
 * <code>PoolDesktopClientMBean</code> interface.</p>
 * 
 * <h2>Behaviour</h2>
 * 
 * <p>See the <code>PoolDesktopClientMBean</code> interface for documentation
 * of each method.</p>
 * 
 * @see PoolDesktopClientMBean
 */
public class PoolDesktopClientAdapter implements PoolDesktopClientMBean {

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#getRegisteredGroups()
	 */
	@Override
	public LinkedList<Hashtable<String, Object>> getRegisteredGroups() throws ServiceException{
		LinkedList<Hashtable<String,Object>> result = new LinkedList<Hashtable<String,Object>>();
		
		for(Group group: Group.getAllGroups()){
			Hashtable<String,Object> temp = new Hashtable<String,Object>();
			// Hashtable rejects null values, so each of these getters must return non-null.
			temp.put("id", group.getId());
			temp.put("name", group.getName());
			temp.put("DN",group.getDistinguishedName());
			// Every entry is tagged LDAPGroup, because getAllGroups yields only Group objects.
			temp.put("PoolClientType", "LDAPGroup");
			result.add(temp);
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#assignDesktop(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean assignDesktop(String smartcardIdOrUserName, String desktopId)
			throws ServiceException {
		
		boolean retValue;
		
		if(isSmartcardId(smartcardIdOrUserName))
			retValue = assignDesktopToToken(smartcardIdOrUserName,desktopId);
		else
			retValue = assignDesktopToUser(smartcardIdOrUserName,desktopId);

		return retValue;
		
		
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#unassignDesktop(java.lang.String)
	 */
	@Override
	public void unassignDesktop(String desktopId) throws ServiceException {
		
		try {
			Desktop desktop = CoreFactory.newDesktop(desktopId);
			if (desktop == null)
				throw new ServiceException("error_desktop_doesnt_exist");
			
			DesktopClient desktopClient = desktop.getAssignedDesktopClient();
			
			// A desktop with no assigned client is left as it is, and no error is raised.
			if (desktopClient == null)
				return;
	
			// Only permanent assignments are unwound here. Every other assignment type is handed
			// to recycling instead.
			if ("permanent".equals(desktop.getAssignmentType())) {
				// The preferred-desktop link is cleared and committed before the unassignment, so
				// the client never keeps a preferred desktop it no longer holds.
				if (desktop.equals(desktopClient.getPreferredDesktop())) {
					desktopClient.setPreferredDesktop(null);
					desktopClient.commit();
				}
				
				DesktopHelper.setDesktopState(DesktopHelper.unassignDesktopClient(desktop),
						PersistentVM.State.available);
			}
			else
				DesktopFactory.scheduleRecycling(desktop);
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		}
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#getAssignedDesktops(java.lang.String)
	 */
	@Override
	public LinkedList<Hashtable<String, Object>> getAssignedDesktops(String userIdOrSmartcardId) throws ServiceException{
		
		DesktopClient dc = getDesktopClient(userIdOrSmartcardId);
		Collection<Desktop> assignedDesktops = dc.getAssignedDesktops();
		
		LinkedList<Hashtable<String,Object>> result = new LinkedList<Hashtable<String,Object>>();
		for(Desktop d : assignedDesktops){
			Hashtable<String,Object> desktop = new Hashtable<String,Object>();
 
			desktop.put("id",d.getId());
			desktop.put("assignmentType", d.getAssignmentType());
			// Hashtable rejects null values, so the state key is left out when there is no state.
			if (d.getState() != null)
				desktop.put("desktopState", d.getState().getHumanReadableState());
			// The flag is true only when the desktop's preferred owner has this client's id. It is
			// false when there is no preferred owner.
			desktop.put("isDefaultDesktop",
					(d.getPreferredOwner() != null)?
					d.getPreferredOwner().getId().equals(dc.getId()):
					false);

			result.add(desktop);
		}
		return result;
		
	}
	
	/**
	 * Checks if the specified user id is actually a smartcard id.
	 * 
	 * @param smartcardIdOrUserName
	 *            the smartcard id or username
	 * @return true, if the specified parameter string is a valid smartcard id
	 *         otherwise false
	 */
	public static boolean isSmartcardId(String smartcardIdOrUserName){
		return TokenVerifier.isValidTokenId(smartcardIdOrUserName);
	}
	
	/**
	 * Gets the desktop client.
	 * 
	 * @param userIdOrSmartcardId
	 *            the user or smartcard id
	 * @return the desktop client
	 */
	private DesktopClient getDesktopClient(String userIdOrSmartcardId) {
		
		DesktopClient dc = null;
		
		// Any string accepted as a valid token id is treated as a smartcard, even if a user has
		// that name. Everything else is treated as a user name.
		if(isSmartcardId(userIdOrSmartcardId))
			dc = new Token(userIdOrSmartcardId, null);
		else
			dc = new User(userIdOrSmartcardId, null);
		
		return dc;
	}

	/**
	 * Assign desktop to user.
	 * 
	 * @param userName
	 *            the user name
	 * @param desktopId
	 *            the desktop id
	 * @return true, if successful
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	private boolean assignDesktopToUser(String userName, String desktopId) throws ServiceException {
		
		User temp = new User(userName, null);
		return assignDesktopToDesktopClient(temp,desktopId);
	}

	/**
	 * Assign desktop to token.
	 * 
	 * @param smartcardId
	 *            the smartcard id
	 * @param desktopId
	 *            the desktop id
	 * @return true, if successful
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	private boolean assignDesktopToToken(String smartcardId, String desktopId) throws ServiceException {
		
		Token temp = new Token(smartcardId, null);
		return assignDesktopToDesktopClient(temp,desktopId);
	}

	/**
	 * Assign desktop to desktop client.
	 * 
	 * @param <DC>
	 *            the generic type
	 * @param dc
	 *            the dc
	 * @param desktopId
	 *            the desktop id
	 * @return true, if successful
	 * @throws ServiceException
	 */
	private <DC extends DesktopClient> boolean assignDesktopToDesktopClient(DC dc, String desktopId) 
													throws ServiceException {
		boolean assignmentSuccessful = true;

		Desktop desktop = CoreFactory.newDesktop(desktopId);
		if (desktop == null)
			throw new ServiceException("error_desktop_doesnt_exist");
		
		// Desktops in system_use are refused before any field is changed.
		if (PersistentVM.State.system_use == desktop.getState())
			throw new ServiceException("error_desktop_reserved");

		try {
			// Assignment always makes the desktop permanent and assigned_idle, whatever its
			// previous type and state.
			desktop.setAssignmentType("permanent");
			desktop.setState(PersistentVM.State.assigned_idle);
			// Tokens are not bound to a user directory. Only user clients get one before
			// assignment.
			if(!(dc instanceof Token))
				dc.registerUserDirectory(UserDirectory.loadUserDirectory());
			desktop.assignDesktopClient(dc);
			desktop.commit();
		} catch (Exception e) {
			assignmentSuccessful = false;
		}
		return assignmentSuccessful;
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#assignPool(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean assignPool(String smartcardIdOrUserName, String poolId)
			throws ServiceException {
		PoolClient c = null;
		boolean assignmentSuccessful = true;
		
		// check if its smartcard ID or user name
		// then check if a PoolClient object already
		// exists
		String pci = PoolClient.getPoolClientIdByDN(smartcardIdOrUserName);
		
		if(pci==null)
		{
			//pool client does not exist
			if(!isSmartcardId(smartcardIdOrUserName))
			{
				//smartcardIdOrUserName is not a valid id signifying
				// that it is a user or a group
				
				UserDirectory directory = UserDirectory.loadUserDirectory();
				UserDirAdapter uda = new UserDirAdapter();
				Hashtable<String, Object> obj = uda.getUserOrGroupInfo(smartcardIdOrUserName);
				String poolClientType = (String) obj.get("PoolClientType");

				// Directory types LDAPUser, LDAPGroup and LocalGroup map to User, Group and
				// Filter. The user directory is registered only when one of them matched.
				if (poolClientType.equals("LDAPUser"))
					c = new User();
				else if (poolClientType.equals("LDAPGroup"))
					c = new Group();
				else if (poolClientType.equals("LocalGroup"))
					c = new Filter();
				
				// register user directory
				if (c != null)
					c.registerUserDirectory(directory);
			}
			else
			{
				//smartcardIdValid
				c = new Token();
			}
			// A newly built client is identified only by its distinguished name, which is the
			// given string.
			if (c == null)
				return false;
			c.setDistinguishedName(smartcardIdOrUserName);
		}
		else
		{
			//pool client exists
			c = CoreFactory.newPoolClient(pci);
		}

		Pool pool = new Pool(poolId);

		try {
			//save the pool before assigning it
			pool.commit();
			
			c.assignPool(pool);
			c.commit();
		} catch (Exception e) {
			assignmentSuccessful = false;
		}

		return assignmentSuccessful;
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#unassignPool(java.lang.String, java.lang.String)
	 */
	@Override
	public void unassignPool(String smartcardIdOrUserOrGroupName, String poolId)
			throws ServiceException {

		String pci = PoolClient.getPoolClientIdByDN(smartcardIdOrUserOrGroupName);

		// A name with no pool client has nothing to unassign, so this returns silently.
		if(pci == null)
			return;
		
		try {
			PoolClient poolClient = CoreFactory.newPoolClient(pci);
			Pool pool = new Pool(poolId);
			poolClient.unassignPool(pool);
			poolClient.commit();
			// Runs only after the unassignment has been committed.
			poolClient.referenceCheckDestroy();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		}
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#getAssignedPools(java.lang.String)
	 */
	@Override
	public LinkedList<Hashtable<String, Object>> getAssignedPools(String userOrSmartcardOrFilterOrGroupName) throws ServiceException {

		LinkedList<Hashtable<String,Object>> retList = new LinkedList<Hashtable<String,Object>>();

		String pci  = PoolClient.getPoolClientIdByDN(userOrSmartcardOrFilterOrGroupName);
		
		if(pci == null)
			//no pool client exists for the
			//specified name
			return retList;

		PoolClient c = CoreFactory.newPoolClient(pci);

		Collection<Pool> pools = c.getPools();

		//if no pools are assigned to the pool client then we return the empty list
		if (pools == null)
			return retList;

		//fill up the return list with data about the pools assigned to the
		//pool client
		for (Pool pool : pools) {
			//skip locked-down pools
			if (pool.isLockedDown())
				continue;

			Hashtable<String, Object> content = new Hashtable<String, Object>();

			content.put("id", pool.getId());
			
			retList.add(content);
		}

		return retList;
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#getAssignedTokens(java.lang.String)
	 */
	@Override
	public LinkedList<Hashtable<String, Object>> getAssignedTokens(String userName) 
					throws ServiceException {
		
		LinkedList<Hashtable<String,Object>> retList = new LinkedList<Hashtable<String,Object>>();
		User user = new User(userName, null);
		
		for(Token token : user.getTokens()) {
			Hashtable<String, Object> content = new Hashtable<String, Object>();

			content.put("id", token.getId());
			content.put("name", token.getName());
			content.put("description", token.getDescription());
			// This counts the desktops assigned to each token, not those of the user.
			content.put("numberOfAssignedDesktops", 
					token.getAssignedDesktops().size());
			
			retList.add(content);			
		}
		
		return retList;
	}
	
	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#assignTokenToUser(java.lang.String, java.lang.String)
	 */
	@Override
	public void assignTokenToUser(String tokenId, String userName) 
					throws ServiceException {
		
		// check if token exists
		Token token = new Token(tokenId);
		
		// A token that does not exist is recognised by a null id.
		if(token.getId() == null)
			throw new ServiceException("error_token_assign_no_token");
		
		// check if it is already assigned
		if(token.getUser() != null)
			throw new ServiceException("error_token_already_assigned");
		
		// assign it to the user
		User user = new User(userName,null);
		try {
			user.addToken(token);
			user.commit();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		} 
	}
	
	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#unassignTokenFromUser(java.lang.String, java.lang.String)
	 */
	@Override
	public void unassignTokenFromUser(String tokenId, String userName) 
					throws ServiceException {
		
		// check if user exists
		User user = new User(userName,null);
		
		// An unknown user is recognised by a null id and rejected before the token is checked.
		if(user.getId() == null)
			throw new ServiceException("error_token_assign_no_user");
		
		// check if token exists
		Token token = new Token(tokenId);
		
		if(token.getId() == null)
			throw new ServiceException("error_token_assign_no_token");
		
		
		try {
			user.removeToken(token);
			user.commit();
			user.referenceCheckDestroy();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#setInfo(java.lang.String, java.util.Hashtable)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setInfo(String id,Hashtable<String,Object> list) throws ServiceException {
		
		PoolClient pc = null;
		
		String poolClientId = PoolClient.getPoolClientIdByDN(id);
		
		pc = CoreFactory.newPoolClient(poolClientId);
		
		Iterator<String> propertyNameList = list.keySet().iterator();
		
		// The name is read before any property changes, so error messages show the name the client
		// had on entry.
		String poolName = pc.getName();
		
		try{
		
			// Unknown property names are ignored. The filter keys apply only to Filter clients and
			// are skipped for every other type.
			while(propertyNameList.hasNext()) {
				String propName = propertyNameList.next();
				
				if(propName.equals("description")) {
					pc.setDescription((String)list.get(propName));
				}
				// Transient property
				else if (propName.equals("name")) {
					// For a token, the name must be a valid smartcard id and becomes its
					// distinguished name. For types other than Token and Filter, name is ignored.
					if (pc instanceof Token){
						String smartcardId = (String)list.get(propName);
						if(!isSmartcardId(smartcardId))
							throw new ServiceException("error_token_id_not_valid");
						pc.setDistinguishedName(smartcardId);
					}
					else if (pc instanceof Filter){
						Filter temp = (Filter)pc;
						temp.setDistinguishedName((String)list.get(propName));
					}
				}
				else if (propName.equals("SearchFilterString")
						&& pc instanceof Filter ) {
					Filter filter = (Filter) pc;
					filter.setFilterString((String)list.get(propName));
				}
				else if (propName.equals("SearchFilterEditorType")
						&& pc instanceof Filter) {
					PersistentFilter.FilterStringType filterStringType = PersistentFilter.FilterStringType.parseConstant((String)list.get(propName));
					Filter filter = (Filter) pc;
					filter.setFilterStringType(filterStringType);
				}
			}
					
			// Commit the changes
			pc.commit();
		} catch(PersistenceException pe){
			Object[] params = new Object[] { poolName };
			throw new ServiceException("error_poolclient_setinfo", params);
		} catch (RollbackException re) {
			Object[] params = new Object[] { poolName };
			throw new ServiceException("error_poolclient_setinfo", params);
		}
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#getInfo(java.lang.String, java.util.LinkedList)
	 */
	@Override
	public Hashtable<String,Object> getInfo(String id, LinkedList<String> list) throws ServiceException {

		Hashtable<String,Object> retValue = new Hashtable<String,Object>();
		
		PoolClient pc = null;
		
		String poolClientId = PoolClient.getPoolClientIdByDN(id);
		
		pc = CoreFactory.newPoolClient(poolClientId);
				
		Iterator<String> propertyNameList = list.iterator();
		
		// Requested names that are not recognised, or filter keys asked of a non-Filter client,
		// are left out of the result rather than mapped to null.
		while(propertyNameList.hasNext()) {
			String propName = propertyNameList.next();
			
			if(propName.equals("id")) {
				retValue.put(propName, pc.getId());
			} else if(propName.equals("description")) {
				String description = pc.getDescription();
				// A missing description is returned as an empty string, because Hashtable rejects
				// null values.
				retValue.put(propName, description == null ? new String(""): description);
			}
			else if (propName.equals("SearchFilterString") && pc instanceof Filter) {
				Filter filter = (Filter) pc;
				String  retValueObj = filter.getFilterString();
				retValue.put(propName, retValueObj == null ? new String("") : retValueObj);
			}
			else if (propName.equals("SearchFilterEditorType")
					&& pc instanceof Filter) {
				Filter filter = (Filter) pc;
				// This returns the constant string that setInfo accepts for the same key, through
				// parseConstant.
				String retValueObj = filter.getFilterStringType().getConstantValue();
				retValue.put("SearchFilterEditorType", retValueObj);
			}
		}

		return retValue;
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#setDefaultDesktop(java.lang.String, java.lang.String)
	 */
	@Override
	public void setDefaultDesktop(String userOrSmartcardId, String desktopId)
					throws ServiceException {

		DesktopClient dc = DesktopClient.getDesktopClientByDN(userOrSmartcardId);

		if (dc == null)
			throw new ServiceException("error_user_or_token_doesnt_exist");

		Desktop desktop = null;
		if (desktopId != null) {
			desktop = CoreFactory.newDesktop(desktopId);
			if (desktop == null)
				throw new ServiceException("error_desktop_doesnt_exist");
		}

		// Only a permanently assigned desktop can be the default.
		if (desktop != null && !"permanent".equals(desktop.getAssignmentType()))
			throw new ServiceException("error_desktop_not_assigned_permanently");

		// The desktop must also be among the client's own assigned desktops.
		if (desktop != null && !dc.getAssignedDesktops().contains(desktop))
			throw new ServiceException("error_desktop_not_assigned");

		try {
			dc.setPreferredDesktop(desktop);
			dc.commit();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		}
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#getDefaultDesktop(java.lang.String)
	 */
	@Override
	public String getDefaultDesktop(String userOrSmartcardId) throws ServiceException {

		DesktopClient dc = DesktopClient.getDesktopClientByDN(userOrSmartcardId);

		if (dc == null)
			throw new ServiceException("error_user_or_token_doesnt_exist");

		Desktop desktop = dc.getPreferredDesktop();

		return (desktop == null)? null : desktop.getId();
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#clearDefaultDesktop(java.lang.String)
	 */
	@Override
	public void clearDefaultDesktop(String userOrSmartcardId) throws ServiceException {

		DesktopClient dc = DesktopClient.getDesktopClientByDN(userOrSmartcardId);

		if (dc == null)
			throw new ServiceException("error_user_or_token_doesnt_exist");

		// With no default set, nothing is changed and no commit is made.
		if (dc.getPreferredDesktop() == null)
			return;

		try {
			dc.clearPreferredDesktop();
			dc.commit();
		} catch (PersistenceOLException e) {
			throw new ServiceException("error_ole");
		}
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#getApplicableAssignedDesktops(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public LinkedList<Hashtable<String, Object>> getApplicableAssignedDesktops(
			String userOrSmartcardOrFilterOrGroupName) throws ServiceException {

		LinkedList<Hashtable<String, Object>> desktopProperties =
			new LinkedList<Hashtable<String, Object>>();
		
		UserDirectory userDirectory = UserDirectory.loadUserDirectory();
		
		PoolClient pc = null;

		String pci = PoolClient.getPoolClientIdByDN(userOrSmartcardOrFilterOrGroupName);
		
		//In case no corresponding PoolClient is found we create a local variable
		//to reference the PoolClient
		if(pci == null) {
			//if the user or group is not associated with a pool client
			//and if this user or group is not in the user directory
			//the function returns an empty list
			if (userDirectory.isUser(userOrSmartcardOrFilterOrGroupName))
				pc = new User();
			else if (userDirectory.isGroup(userOrSmartcardOrFilterOrGroupName))
				pc = new Group();
			else
				return desktopProperties;

			pc.setDistinguishedName(userOrSmartcardOrFilterOrGroupName);
		}
		else
			pc = CoreFactory.newPoolClient(pci);

		
		//
		// Algorithm to get the applicable desktops for clients
		//
		// 1) For Group and Filter Pool Client
		//	a - Get the pools assigned to the PoolClient
		//
		// 2) For user and token
		//
		// a - Get the permanent assigned desktops of the user
		// b - Get the permanent assigned desktops of the tokens assigned to the user
		// c - Get the temporary assigned desktops of the user
		// d - Get the temporary assigned desktops of the tokens assigned to the user
		// e - Get the permanent assigned pools of the user
		// f - Get the permanent assigned pools of the tokens assigned to the user
		// g - Get the temporary assigned pools of the user
		// h - Get the temporary assigned pools of the tokens assigned to the user
		// i - Get the pools assigned to filters matched to the user
		// j - Get the pools assigned to groups the user is member of
		//
		// Compute the result by adding the individual lists in the following order:
		//
		// O0: a+b+c+d+e+f+g+h+i+j
		
		if(pc instanceof Group){
			Group group = (Group)pc;
			
			desktopProperties.addAll(getPoolProperties(group, null));
			
		}else if(pc instanceof Filter){
			Filter filter = (Filter)pc;
			
			desktopProperties.addAll(getPoolProperties(filter, null));
	
		} else {
		
			User myUser = null;
			Collection<Token> tokenList = null;
	
			// Filter and group matches (steps i and j) are collected here first but appended only
			// after steps a to h, so they always come last in the result.
			LinkedList<Hashtable<String, Object>> temporaryDesktopPropertyList = new LinkedList<Hashtable<String,Object>>();
			
			if(pc instanceof User){
				myUser = (User)pc;
				tokenList = myUser.getTokens();
			
				for(Filter filter : Filter.getAllFiltersAssignedToPool()) {
					if(userDirectory.isMemberOfFilter(myUser, filter))
						// match
						// application of step i
						temporaryDesktopPropertyList.addAll(getPoolProperties(filter, null));
				}
				
				for(Group group : Group.getAllGroupsAssignedToPool()) {
					if(userDirectory.isMemberOfGroup(myUser, group))
						// match
						// application of step j
						temporaryDesktopPropertyList.addAll(getPoolProperties(group, null));
				}
				
			}else if(pc instanceof Token){
				Token myToken = (Token)pc;
				// A token with no user gives a null myUser. The helpers return an empty list for a
				// null client, so only the token's own assignments are reported.
				myUser = myToken.getUser();
				// The single token is wrapped in a list so the same loops below serve both the
				// user case and the token case.
				tokenList = new LinkedList<Token>();
				tokenList.add(myToken);
			}else{
				// Reached for any pool client that is not a Group, Filter, User or Token.
				throw new ServiceException("internal_error");
			}
			
			desktopProperties.addAll(getDesktopProperties(myUser, "permanent"));
			for(Token token : tokenList)
				desktopProperties.addAll(getDesktopProperties(token, "permanent"));
			desktopProperties.addAll(getDesktopProperties(myUser, "temporary"));
			for(Token token : tokenList)
				desktopProperties.addAll(getDesktopProperties(token, "temporary"));
			desktopProperties.addAll(getPoolProperties(myUser, "permanent"));
			for(Token token : tokenList)
				desktopProperties.addAll(getPoolProperties(token, "permanent"));
			desktopProperties.addAll(getPoolProperties(myUser, "temporary"));
			for(Token token : tokenList)
				desktopProperties.addAll(getPoolProperties(token, "temporary"));

			// This is O0: a+b+c+d+e+f+g+h+i+j
			desktopProperties.addAll(temporaryDesktopPropertyList);
			
			
		}
		
		return desktopProperties;
	}
	

	/**
	 * Gets the pool properties.
	 * 
	 * @param pc
	 *            the pool client
	 * @param assignmentType
	 *            the assignment type
	 * @return the linked list
	 * @throws ServiceException
	 *             the service exception
	 */
	private LinkedList<Hashtable<String, Object>> getPoolProperties(
			PoolClient pc, String assignmentType) throws ServiceException {
		
		LinkedList<Hashtable<String, Object>> returnList =
			new LinkedList<Hashtable<String, Object>>();

		if (pc == null)
			return returnList;

		Collection<Pool> pools;
		LinkedList<Pool> poolList = new LinkedList<Pool>();
		
		// A null assignment type, or one that is neither permanent nor temporary, selects all
		// pools of the client.
		if("permanent".equals(assignmentType))
			pools = pc.getPoolsWithPermanentAssignment();
		else if("temporary".equals(assignmentType))
			pools = pc.getPoolsWithTemporaryAssignment();
		else
			pools = pc.getPools();
	
		for (Pool pool: pools) {
			Hashtable<String, Object> temp = new Hashtable<String, Object>();

			temp.put("poolName", pool.getName());
			temp.put("poolId", pool.getId());
			// This value is always the string "true".
			temp.put("assignmentStatus",Boolean.toString(true));
			temp.put("assignmentType",pool.getAssignmentType());
			temp.put("assignmentOriginType",CoreFactory.getPoolClientType(pc));
			temp.put("assignmentOriginName", pc.getName());
			// The origin id is the client's distinguished name, not its internal id.
			temp.put("assignmentOriginId", pc.getDistinguishedName());

			returnList.add(temp);
		}
		return returnList;
	}
	
	/**
	 * Gets the desktop properties.
	 * 
	 * @param dc
	 *            the desktop client
	 * @param assignmentType
	 *            the assignment type
	 * @return the linked list
	 * @throws ServiceException
	 *             the service exception
	 */
	private LinkedList<Hashtable<String, Object>> getDesktopProperties(
			DesktopClient dc, String assignmentType) throws ServiceException {

		LinkedList<Hashtable<String, Object>> returnList =
			new LinkedList<Hashtable<String, Object>>();

		if (dc == null)
			return returnList;

		Collection<Desktop> desktops;

		if("permanent".equals(assignmentType))
			desktops = dc.getPermanentAssignedDesktops();
		else if("temporary".equals(assignmentType))
			desktops = dc.getTemporaryAssignedDesktops();
		else
			desktops = dc.getAssignedDesktops();

		for (Desktop desktop : desktops) {
			Hashtable<String, Object> temp = new Hashtable<String, Object>();

			temp.put("name", desktop.getName());
			temp.put("id", desktop.getId());

			if (desktop.getState() != null)
				temp.put("desktopState", desktop.getState().getHumanReadableState());
			
			// Every desktop reported here must belong to a pool.
			temp.put("poolName", desktop.getPool().getName());
			temp.put("poolId", desktop.getPool().getId());
			temp.put("assignmentStatus",Boolean.toString(true));
			temp.put("assignmentType",desktop.getAssignmentType());
			// The origin is taken from the desktop's own assigned client, so it names whoever
			// actually holds the desktop.
			temp.put("assignmentOriginType", 
					CoreFactory.getPoolClientType(desktop.getAssignedDesktopClient()));
			temp.put("assignmentOriginName", desktop.getAssignedDesktopClient().getName());
			temp.put("assignmentOriginId", desktop.getAssignedDesktopClient().getDistinguishedName());

			returnList.add(temp);
		}

		return returnList;
	}

	/* (non-Javadoc)
	 * @see com.sun.vda.service.api.PoolDesktopClientMBean#makeDesktopPersonal(java.lang.String)
	 */
	@Override
	public void makeDesktopPersonal(String desktopId) throws ServiceException {

		Desktop desktop = CoreFactory.newDesktop(desktopId);

		if (desktop == null)
			throw new ServiceException("error_desktop_doesnt_exist");

		// Both an assigned client and an assignment type are required before the type can be
		// changed.
		if (desktop.getAssignedDesktopClient() == null
		 || desktop.getAssignmentType() == null)
			throw new ServiceException("error_desktop_not_assigned");

		try{
			//assign permanently
			desktop.setAssignmentType("permanent");
			desktop.commit();
		}catch(PersistenceOLException e){
			throw new ServiceException("error_ole");
		}
	}
}
