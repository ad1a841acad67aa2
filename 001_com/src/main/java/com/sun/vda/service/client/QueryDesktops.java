/*
 * Answers the query command with one CSV line for each desktop or pool that a token or user may
 * use. Desktops and pools of the token are gathered first, then those of the token's user. When no
 * token user is known, the user named in the request is looked up in the user directory and used
 * instead. mPoolIds records every pool already reported, so each pool appears once, either through
 * a concrete desktop or as a pool-only line. An empty result is an error, and since state builds
 * up across calls, each instance serves a single request.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.api.ClientExitCode;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopClient;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Token;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.UserDirectory;

import java.util.Collection;
import java.util.HashSet;

public class QueryDesktops
    implements ClientRequestHandler
{
    public final static String COMMAND = "query";
    private static final String USER_ASSIGNMENT = "User";
    private static final String TOKEN_ASSIGNMENT = "Token";
    
    /**
     * Ids of pools already listed, shared by every discoverAssignedDesktopsAndPools call within
     * one request.
     */
    private Collection<String> mPoolIds = new HashSet<String>();
    private CSVBuilder mResult = new CSVBuilder();
    
    @Override
    public String execute(ClientRequest request)
        throws ServiceException
    {
        String tokenStr = request.getArgument(ClientRequest.TOKEN);
        String user = request.getArgument(ClientRequest.USER);
        User userObj = null;
        
        if (tokenStr != null) {
            Token token = new Token(tokenStr, null);
            if (token != null) {
                discoverAssignedDesktopsAndPools(token);
                userObj = token.getUser();
                if (userObj != null) {
                    discoverAssignedDesktopsAndPools(userObj);
                }
            }
        }
        
        // The named user is consulted only when the token gave no user, so a token's owner takes
        // precedence.
        if (user != null && userObj == null) {
        	UserDirectory userDirectory = UserDirectory.loadUserDirectory();
        	// Without a directory, or without a DN matching the user id, the user adds nothing.
        	String dn = (userDirectory != null) ? userDirectory.getDnFromUserId(user) : null;
        	if (dn != null) {
        		userObj = new User(dn, null);
        		userObj.registerUserDirectory(userDirectory);
        		if (userObj != null) {
        			discoverAssignedDesktopsAndPools(userObj);
        		}
        	}
        }
        
        // Make sure some desktops have been returned
        if (mResult.isEmpty()) {
            // The message names the token when one was given, and otherwise the user.
            Object[] args = new Object[] {(tokenStr != null)?tokenStr:user};
            throw new ServiceException(ClientExitCode.encode(ClientExitCode.NO_DESKTOPS_ASSIGNED, "No desktops assigned to {0}", args));
        }
        
        return mResult.toString(); 
    }
    
    private void discoverAssignedDesktopsAndPools(DesktopClient client)
        throws ServiceException
    {
        boolean isUserAssignment = false;
        // The assignment column reads User for User clients and Token for any other client.
        if (client instanceof User) {
            isUserAssignment = true;
        }
        Collection<Desktop> assignedDesktops = client.getAssignedDesktops();
        for (Desktop desktop : assignedDesktops) {
            Pool pool = desktop.getPool();
            // A pool with assignments disabled adds neither desktop lines nor a pool line.
            if (!pool.getDisableAssignments()) {
	            // Columns: pool name, desktop name, desktop id, assignment kind, runnable flag.
	            mResult.append(pool.getName(), 
	                           desktop.getName(),
	                           desktop.getId(),
	                           (isUserAssignment
	                                ?USER_ASSIGNMENT
	                                : TOKEN_ASSIGNMENT),
	                           String.valueOf(desktop.isRunnable()));
	            mPoolIds.add(pool.getId());
            }
        }
        // A pool with no desktop already listed gets a line with empty desktop name and id and
        // runnable set to true, for example Pool1,,,User,true.
        Collection<Pool> pools = client.getAllApplicablePools();
        for (Pool pool : pools) {
            // Because mPoolIds persists across calls, a pool already reported for the token is not
            // repeated for its user.
            if (!pool.getDisableAssignments() && !mPoolIds.contains(pool.getId())) {
	            mResult.append(pool.getName(), 
	                           null,
	                           null,
	                           (isUserAssignment
	                                ?USER_ASSIGNMENT
	                                : TOKEN_ASSIGNMENT),
	                           Boolean.TRUE.toString());
	            mPoolIds.add(pool.getId());
            }
        }
    }
    
    @Override
    public boolean requiresAuthentication(ClientRequest request)
    {
        return true;
    }
    
    public class CSVBuilder 
    {
        private final static String SEPARATOR = ",";
        private final static String LINE_END = "\n";
        private StringBuilder mBuffer;
        
        public CSVBuilder()
        {
            mBuffer = new StringBuilder();
        }
        
        /**
         * Writes one line: fields are separated by commas, null becomes an empty field, and a
         * field containing a comma is wrapped in double quotes. For example, fields a,b then null
         * then c produce "a,b",,c.
         */
        public CSVBuilder append(String... fields)
        {
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    mBuffer.append(SEPARATOR);
                }
                if (fields[i] != null) {
                    if (fields[i].contains(SEPARATOR)) {
                        mBuffer.append("\"");
                        mBuffer.append(fields[i]);
                        mBuffer.append("\"");
                    }
                    else {
                        mBuffer.append(fields[i]);
                    }
                }
            }
            mBuffer.append(LINE_END);
            return this;
        }
        
        boolean isEmpty()
        {
            return (mBuffer.length() == 0);
        }
        
        public String toString() {
            return mBuffer.toString();
        }
    }
}
