/*
 * Lists, adds and removes the users allowed to administer the service, and returns each user as a
 * table of name, description and type. Every call builds a new AdministratorList and reads its
 * collection of user names. The add and remove calls change that collection, commit it, and then
 * call refresh on the shared AuthorizationController. Storage errors become ServiceException keys:
 * PersistenceOLException maps to error_ole and any other PersistenceException maps to
 * error_storing_admin_list.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.AuthUserMgrMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.AdministratorList;
import com.sun.vda.service.core.AuthorizationController;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;

import java.util.Hashtable;
import java.util.LinkedList;

public class AuthUserMgrAdapter implements AuthUserMgrMBean {

    /**
     * Singleton taken once in the constructor; it supplies user descriptions, checks system users,
     * and is refreshed after every committed change.
     */
    private AuthorizationController mController;

    public AuthUserMgrAdapter() {
        mController = AuthorizationController.getInstance();
    }

    @Override
    public LinkedList<Hashtable<String,Object>> getAuthorizedUsers() throws ServiceException {
        LinkedList<Hashtable<String,Object>> authorizedUsersList = new LinkedList<Hashtable<String,Object>>();
        AdministratorList adminList = new AdministratorList();
        // Builds one table per stored name, in the order the collection gives them; an empty list
        // yields an empty result.
        for (String name : adminList.getAuthorizedUsers()) {
            Hashtable<String,Object> userItem = new Hashtable<String,Object>();
            userItem.put("name",name);
            userItem.put("description",mController.getUserDescription(name));
            // The type is decided only by the static super-user test, so a super user is tagged
            // UnixSuperUser and every other name UnixUser.
            if(AdministratorList.isSuperUser(name)) {
                userItem.put("type","UnixSuperUser");
            } else {
                userItem.put("type","UnixUser");
            }
            authorizedUsersList.add(userItem);
        }
        return authorizedUsersList;
    }

    @Override
    public void addAuthorizedUser(String name) throws ServiceException {
        try {
            String[] info = {name};
            AdministratorList adminList = new AdministratorList();
            // The duplicate test runs before the system-user test, so a name already listed is
            // reported as a duplicate even if it is no longer a valid system user.
            if (adminList.getAuthorizedUsers().contains(name)) {
                throw new ServiceException("error_duplicate_adminuser", info);
            } else if (!mController.isValidSystemUser(name)) {
                throw new ServiceException("error_invalid_systemuser", info);
            }
            adminList.getAuthorizedUsers().add(name);
            // refresh is reached only after commit returns normally; if commit throws, the
            // controller is not refreshed and the caller gets the mapped ServiceException.
            adminList.commit();
            mController.refresh();
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_storing_admin_list");
        }
    }

    @Override
    public void removeAuthorizedUser(String name) throws ServiceException {
        try {
            AdministratorList adminList = new AdministratorList();
            // A name that is not in the list is reported with the same error_invalid_systemuser
            // key that add uses. A super user can never be removed, so that entry stays in the
            // list.
            if (!adminList.getAuthorizedUsers().contains(name)) {
                String[] info = {name};
                throw new ServiceException("error_invalid_systemuser", info);
            } else if (AdministratorList.isSuperUser(name)) {
                    throw new ServiceException("error_removing_root_not_allowed");
                }
            adminList.getAuthorizedUsers().remove(name);
            adminList.commit();
            mController.refresh();
        } catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException e) {
            throw new ServiceException("error_storing_admin_list");
        }
    }
}
