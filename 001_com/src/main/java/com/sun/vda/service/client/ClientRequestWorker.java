/*
 * Serves one client connection: it reads a request, dispatches it to the handler for its command,
 * and writes the reply back before closing the socket. execute maps the command name to a new
 * handler instance. When both the handler and the global clientauthentication property require it,
 * execute first logs the user in against the user directory, then returns the handler's text.
 * Service and persistence failures become encoded ClientExitCode error replies, so the client gets
 * an answer even when its command fails. Each worker owns its socket and closes it once, in
 * sendResponse.
 */
package com.sun.vda.service.client;

import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.vda.service.api.ClientExitCode;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.core.UserDirectory;
import com.sun.vda.service.persistence.PersistenceException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientRequestWorker
    implements Runnable, ClientRequestHandler
{
	private Socket mSocket;
	private static final String[] STRING_ARRAY = new String[0];

    private Logger mLogger = Logger.getLogger(getClass().getName());

	public ClientRequestWorker(Socket socket)
	{
		mSocket = socket;
	}
	
	@Override
	public void run() 
	{
        ClientRequest request = null;
        String response = null;

        // A parse failure is logged inside readRequest and answered here with a generic error,
        // without calling any handler.
        request = readRequest();
        if (request == null) {
            sendResponse(ClientExitCode.encode(ClientExitCode.ERROR, "Failed to read request."));
            return;
        }
        mLogger.finest("Received request from vda-client (" + 
                       mSocket.getInetAddress().getHostAddress() + 
                       "): " + request);
        try {
            response = execute(request);
        }
        catch (ServiceException e) {
            mLogger.warning("Failed executing vda-client request: " + 
                            request + ": " + e.getMessage());
            response = ClientExitCode.encode(ClientExitCode.ERROR, e.getMessage());
        }
        catch (PersistenceException e) {
            mLogger.warning("Failed executing vda-client request: " + 
                    request + ": " + e.getMessage());
            response = ClientExitCode.encode(ClientExitCode.ERROR, e.getMessage());
			
		}
        sendResponse(response);
        mLogger.finest("Sent response to vda-client: " + response);
    }
    
    
    public String execute(ClientRequest request) 
        throws ServiceException
    {
        ClientRequestHandler handler = null;
        String command = request.getCommand();
        
        // "start" is matched as a literal, while the other commands are matched against each
        // handler's COMMAND constant.
        if ("start".equals(command)) {
            handler = new StartDesktop();
        }
        else if (QueryDesktops.COMMAND.equals(command)) {
            handler = new QueryDesktops();  
        }
        else if (GetInfo.COMMAND.equals(command)){
            handler = new GetInfo();
        }
        else if (CardRemoved.COMMAND.equals(command)){
            handler = new CardRemoved();
        }
        else if (ChangePassword.COMMAND.equals(command)) {
            handler = new ChangePassword();
        }
        else {
            // Unknown commands are rejected before any authentication, with the command name
            // filled into the message.
            Object[] args = new Object[] {command};
            throw new ServiceException(ClientExitCode.encode(ClientExitCode.INVALID_COMMAND, 
                                                             "Unsupported command: {0}", 
                                                             args));
        }
        // Both must agree: the handler must ask for a login, and client authentication must not be
        // globally disabled.
        if (handler.requiresAuthentication(request) && requiresAuthentication(request)) {
            authenticate(request);
        }
        return handler.execute(request);
    }
    
    @Override
    public boolean requiresAuthentication(ClientRequest request)
    {
        boolean answer = false;
        // Any value other than exactly "disabled", including an unset property, keeps
        // authentication on.
        String clientAuthentication = (new GlobalProperty("clientauthentication")).getValue();
        if (clientAuthentication == null || !clientAuthentication.equals("disabled")) {
            answer = true;
        }
        return answer;
    }
    
    public void authenticate(ClientRequest request)
        throws ServiceException
    {
        // A user supplied through identifier is present here only when TokenVerifier did not
        // accept it as a token id.
        String user = request.getArgument(ClientRequest.USER);
        char[] password = request.getPassword();
        
        if (user == null || password == null) {
            throw new ServiceException(ClientExitCode.encode(ClientExitCode.AUTHENTICATION_FAILED, "User credentials not provided."));
        }
       
        UserDirectory userDirectory = UserDirectory.loadUserDirectory();
        try {
            userDirectory.getUserDirConnection().loginUser(user, password);
        }
        catch (PasswordChangeRequiredException e) {
            /*
             * Pass an error to the user saying that the password
             * has expired and a password change is required. If the
             * userdirectory allows the password to be changed when it has
             * expired pass the PASSWORD_CHANGE_REQUIRED since then the UI
             * can present a change password dialog to the user.
             * Otherwise pass PASSWORD_EXPIRED.
             */
            ClientExitCode exitCode = ClientExitCode.PASSWORD_EXPIRED;
            if (userDirectory.allowsExpiredPasswordChange()) {
                exitCode = ClientExitCode.PASSWORD_CHANGE_REQUIRED;
            }
            throw new ServiceException(
                ClientExitCode.encode(exitCode,"error_userdir_password_expired"));
        }
        catch (Exception e) {
            // Every other login failure, whatever its cause, is reported the same way as
            // AUTHENTICATION_FAILED with a fixed message.
            throw new ServiceException(ClientExitCode.encode(ClientExitCode.AUTHENTICATION_FAILED, "Authentication failed."));
        }
    }
    
    
    private ClientRequest readRequest()
	{
		ClientRequest rv = null;
		try {
			// The request is decoded as UTF-8, the same encoding sendResponse uses for the reply.
			InputStreamReader reader = new InputStreamReader(mSocket.getInputStream(), "UTF-8");
			// The reader is not closed here, because closing a socket's input stream closes the
			// socket before the reply can be sent.
			rv = new ClientRequest(reader);
		}
		catch (Exception e) {
            mLogger.log(Level.WARNING, "Failed to read vda-client request: " + e.getMessage(), e);
		}
        return rv;
	}
    
    private void sendResponse(String response)
    {
    	try {
    		OutputStream out = mSocket.getOutputStream();
    		// The reply is written with no terminator, so the client learns it is complete when
    		// the socket is closed in finally.
    		out.write(response.getBytes("UTF-8"));
    	}
    	catch (IOException e) {
            mLogger.log(Level.WARNING, "Failed to send reply to vda-client: " + e.getMessage(), e);
    	}
    	finally {
    		try {
				// Closing in finally releases the connection even when the write fails.
				mSocket.close();
			} catch (IOException e) {
				// ignore
			}
    	}
    }
}
