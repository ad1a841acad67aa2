/*
 * Makes CACAO's MBean access decisions for the com.sun.vda.service domain. Any read is allowed
 * there, and writes are allowed only to principals on the administrator list. The single instance
 * from getInstance loads that list once, and a write to the authorized-user MBean reloads it so
 * changes take effect. It also runs system commands to check that an account exists and to read
 * its passwd description.
 */
package com.sun.vda.service.core;

import com.sun.cacao.agent.auth.AccessControlActionEnum;
import com.sun.cacao.agent.auth.AccessControlDispatcher;
import com.sun.cacao.agent.auth.AccessController;
import com.sun.cacao.invocation.InvocationException;
import com.sun.cacao.invocation.InvocationStatus;
import com.sun.cacao.invocation.InvokeCommand;
import com.sun.vda.service.api.AuthUserMgrMBean;
import com.sun.vda.service.api.ObjectNameFactory;
import com.sun.vda.service.persistence.PersistenceException;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * This class implements AccessController interface for CACAO, and maintains a
 * list of authorized user (that is 'root' and any other privileged users).
 */
public class AuthorizationController implements AccessController {

    private Logger logger =
            Logger.getLogger(AuthorizationController.class.getName());

    private static AuthorizationController mController;

    private final ObjectName mAuthUserMBeanName =
            new ObjectNameFactory("com.sun.vda.service").getObjectName(
                    AuthUserMgrMBean.class);

    /**
     * Set by refresh, which getInstance always calls, because isAuthorized reads it without a null
     * check.
     */
    private List<String> mAuthUserList;

    private static final String PASSWD_SEPARATOR = ":";

    private static final int PASSWD_LENGTH = 7;

    private static final int GECOS_INDEX = 4;

    private AuthorizationController() {}

    public void refresh() {
       try {
            mAuthUserList = new AdministratorList().getAuthorizedUsers();
        } catch (PersistenceException e) {
            // If the database read fails, the list is empty, so not even root passes isAuthorized
            // until a later refresh succeeds.
            mAuthUserList = Collections.emptyList();
            logger.severe("Failed to read adminstrator list from database: "
                    + e.getMessage());
        }
    }

    public boolean isAuthorized(String principalName) {
        if (mAuthUserList.contains(principalName)) {
            return true;
        }
        return false;
    }

    public boolean checkMBeanPermission(Principal subject,
            final ClassLoader classLoader, final String className,
            final String memberName, final ObjectName objectName,
            AccessControlActionEnum actionToCheck) {

        // Objects outside this service's domain are always denied, whatever the action.
        if (!objectName.getDomain().equals("com.sun.vda.service")) {
            return false;
        }

        if (AccessControlDispatcher.isReadAction(actionToCheck)) {
            return true;
        }

        /*
         * If request is to modify AuthUserMgrMBean, re-load authorized user
         * list.
         */
        if (objectName != null && objectName.equals(mAuthUserMBeanName)) {
            // Reloading before the check makes a change to the administrator list take effect on
            // the next write to that MBean.
            refresh();
        }

        /* check if caller is authorized */
        if (isAuthorized(subject.getName())) {
            return true;
        }

        return false;
    }

    public String getUserDescription(String name) {
        String gecos = "";
        try {
            InvocationStatus status = InvokeCommand.execute(new String[] {
                    "/usr/bin/getent", "passwd", name }, null);
            if (status.getExitValue().intValue() == 0) {
                String stdout = status.getStdout();
                if (stdout != null) {
                    // A passwd line has seven colon-separated fields, and index 4 is the GECOS
                    // field. Because split drops trailing empty fields, a line with an empty last
                    // field gives fewer parts, and the description stays empty.
                    String[] passwd = stdout.split(PASSWD_SEPARATOR);
                    if (passwd.length == PASSWD_LENGTH) {
                        gecos = passwd[GECOS_INDEX];
                    } else {
                        logger
                                .finest("Failed to parse passwd entry for user "
                                        + name);
                    }
                }
            } else {
                logger.finest("Failed to retrieve system description for user "
                        + name + ": " + status.getStderr());
            }
        } catch (InvocationException e) {
            logger.finest("Failed to retrieve system description for user "
                    + name + ": " + e.getMessage());
        }

        // An empty string is returned on any failure, so callers cannot tell a failure apart from
        // an empty GECOS field.
        return gecos;
    }

    public boolean isValidSystemUser(String name) {
        boolean isValid = false;
        try {
            InvocationStatus status = InvokeCommand.execute(new String[] {
                    "/usr/bin/id", name }, null);
            // id exits with 0 only for an account the system resolves. Any other outcome,
            // including a failure to run the command, counts as invalid.
            if (status.getExitValue().intValue() == 0) {
                isValid = true;
            } else {
                logger.finest("Failed to verify system account for user "
                        + name + ": " + status.getStderr());
            }
        } catch (InvocationException e) {
            logger.finest("Failed to verify system account for user " + name
                    + ": " + e.getMessage());
        } 

        return isValid;
    }

    /**
     * Synchronized so concurrent first calls create and load exactly one instance.
     */
    public static synchronized AuthorizationController getInstance() {
        if (mController == null) {
            mController = new AuthorizationController();
            mController.refresh();
        }

        return mController;
    }
}
