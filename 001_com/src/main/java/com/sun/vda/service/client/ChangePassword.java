/*
 * Handles the password-change command by taking the user name, the current password and the new
 * password from the request and asking the loaded user directory connection to change it. On
 * success the reply is a single properties line marking the change OK. Any directory failure
 * becomes a ServiceException carrying the fixed key pwdchange_error. Missing credentials are
 * rejected before the directory is touched.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.UserDirectory;

import java.util.logging.Logger;

public class ChangePassword
    implements ClientRequestHandler
{
    private Logger mLogger = Logger.getLogger(getClass().getName());
    
    public final static String COMMAND = "changePassword";
    public static final String RESULT_MESSAGE = "ResultMsg"; 
    
    @Override
    public String execute(ClientRequest request)
        throws ServiceException
    {
        String user = request.getArgument(ClientRequest.USER);
        char[] password = request.getPassword();
        char[] newPassword = request.getNewPassword();
        PropertiesBuilder answer = new PropertiesBuilder();
        if (user == null || password == null || newPassword == null) {
            throw new ServiceException("User credentials not provided");        	
        }
       
        UserDirectory userDirectory = UserDirectory.loadUserDirectory();
		try {
			userDirectory.getUserDirConnection().changeUserPassword(user, password, newPassword);
			answer.append(PropertiesBuilder.PWDCHANGE_STATUS,PropertiesBuilder.PWDCHANGE_STATUS_OK);
		}
		catch (Exception e) {
			throw new ServiceException("pwdchange_error");
		}
		
		return answer.toString();
    }
    
    @Override
    public boolean requiresAuthentication(ClientRequest request)
    {
        // Returns false, so the dispatcher never runs a separate login before this command.
        return false;
    }
}
