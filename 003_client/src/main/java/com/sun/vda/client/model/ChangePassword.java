/*
 * Asks the service to change the current user's password. The request carries the user id from the
 * shared Context plus the old and new passwords and goes out over a new Connection. The key=value
 * reply comes back as a map whose status and message keys are named by the constants.
 */
package com.sun.vda.client.model;

import java.util.Map;

public class ChangePassword extends Command {

    public static final String COMMAND = "changePassword";

    public static final String PWDCHANGE_STATUS = "pwdchangeStatus";
    public static final String PWDCHANGE_STATUS_OK = "pwdchangeOK";
    public static final String PWDCHANGE_STATUS_ERROR = "pwdchangeError";
    public static final String PWDCHANGE_MSG = "pwdChangeMsg";

    public Map<String, String> execute(char[] oldPassword, char[] newPassword) 
        throws ClientException {

        Context ctx = Context.getCurrent();

        Request request = new Request(COMMAND, ctx);
        request.append("user", ctx.getUserId());
        request.append("password", oldPassword);
        request.append("newpassword", newPassword);

        Connection vdmConnection = new Connection();
        Map<String, String> response = parseInfo(vdmConnection.execute(request));

        return response;
    }
}
