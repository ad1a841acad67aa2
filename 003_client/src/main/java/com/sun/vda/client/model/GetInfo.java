/*
 * Requests the service's info for the token given on the command line and returns the key=value
 * reply as a map. The constants name the user, domain list and authentication keys, and the domain
 * list value is comma-separated.
 */
package com.sun.vda.client.model;

import java.util.Map;

public class GetInfo extends Command {

    public static final String COMMAND = "info";

    public static final String USER_NAME = "UserName";
    public static final String DOMAIN_LIST = "DomainList";
    public static final String AUTHENTICATION = "Authentication";
    public static final String DOMAIN_LIST_SEPARATOR = ",";

    public Map<String, String> execute() throws ClientException {

        Context ctx = Context.getCurrent();

        Request request = new Request(COMMAND, ctx);
        request.append("token", ctx.getTokenID());

        Connection vdmConnection = new Connection();
        Map<String, String> response = parseInfo(vdmConnection.execute(request));

        return response;
    }
}
