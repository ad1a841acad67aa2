/*
 * Answers the info command with newline-separated properties: whether client authentication is
 * enabled, the user name behind a token, and the directory's domains. Each part is optional. A
 * failed token lookup or domain lookup is logged and skipped instead of failing the request.
 * Without a user directory, the reply holds only the Authentication line.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.core.Token;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.UserDirectory;

import java.util.List;
import java.util.logging.Logger;

import javax.naming.NamingException;

public class GetInfo
    implements ClientRequestHandler
{    
    private Logger mLogger = Logger.getLogger(getClass().getName());
    
    public final static String COMMAND = "info";
    public static final String USER_NAME = "UserName";
    public static final String DOMAIN_LIST = "DomainList";
    public static final String AUTHENTICATION = "Authentication";
    
    @Override
    public String execute(ClientRequest request)
        throws ServiceException
    {
        String token = request.getArgument(ClientRequest.TOKEN);
        String user = request.getArgument(ClientRequest.USER);

        PropertiesBuilder answer = new PropertiesBuilder();
        // This line is always added first, so the reply is never empty.
        answer.append(AUTHENTICATION, Boolean.toString(isAuthenticationEnabled()));
        UserDirectory userDirectory = UserDirectory.loadUserDirectory();
        if (userDirectory != null) 
        {
            // The user name is looked up only for token-only requests; when the identifier was
            // already a user name there is nothing to resolve.
            if (token != null && user == null) 
            {
                // A null name from a failed lookup is dropped by PropertiesBuilder.append.
                answer.append(USER_NAME, getUserName(userDirectory, token));
            }
            try
            {
                List<String> domains = userDirectory.getUserDirDomains();
                if (domains != null && !domains.isEmpty()) 
                {
                    StringBuilder domainsList = new StringBuilder();
                    for (int i = 0; i < domains.size(); i++ ) 
                    {
                        // Domains are joined with commas, so a list of A and B becomes
                        // DomainList=A,B.
                        if (i > 0) 
                            domainsList.append(",");
                        domainsList.append(domains.get(i));
                    }
                    answer.append(DOMAIN_LIST, domainsList.toString());
                }
            }
            catch (ServiceException e) {
                mLogger.finest("Failed to retrieve list of domains");
            }
        }

        return answer.toString();
    }
    
    private boolean isAuthenticationEnabled()
    {
        boolean answer = true;
        String authStr = (new GlobalProperty("clientauthentication")).getValue();
        // Uses the same rule as the dispatcher: only the exact value "disabled" turns
        // authentication off.
        if (authStr != null && authStr.equals("disabled")) 
        {
            answer = false;
        }
        return answer;
    }
    
    private String getUserName(UserDirectory userDirectory, String tokenString)
    {
        String userName = null;
        try {
            Token token = new Token(tokenString, null);
            if (token != null) 
            {
                User user = token.getUser();
                // The user id comes from the token owner's distinguished name, resolved through
                // the directory; a missing user or DN leaves the result null.
                if (user != null && user.getDistinguishedName() != null)
                    userName = userDirectory.getUserIdFromDn(user.getDistinguishedName());
            }
        }
        catch (ServiceException | NamingException e) {
             mLogger.warning("Can not retrieve user name for token " + tokenString);
        }
        return userName;
    }
    
    @Override
    public boolean requiresAuthentication(ClientRequest request)
    {
        // This command never requires a login.
        return false;
    }

}
