/*
 * Asks the service to start one desktop, named by its pool and id, for the user in the current
 * Context. The reply is handed to parseInfo, which gives the key/value map returned to the caller.
 */
package com.sun.vda.client.model;

import java.util.Map;

public class StartDesktop extends Command {
    public static final String COMMAND = "start";

    public static final String DESKTOP_ADDRESS = "desktop";
    public static final String DESKTOP_ID = "id";
    public static final String RDP_CONFIG = "rdpConfig";
    public static final String CARD_REMOVED_ACTION_TIMEOUT =
        "cardRemovedActionTimeout";

    public Map<String, String> execute(Desktop desktop)
        throws ClientException {
        Context context = Context.getCurrent();
        Request request = new Request(COMMAND, context);
        request.append(Request.USER, context.getUserId());
        request.append(Request.PASSWORD, context.getPassword());
        request.append(Request.POOL, desktop.getPool());
        request.append(Request.DESKTOP, desktop.getId());

        // The token is sent only when the desktop reports one assigned; otherwise the request
        // carries just the user, password, pool and desktop.
        if (desktop.isTokenAssigned()) {
            request.append(Request.TOKEN, context.getTokenID());
        }

        Connection conn = new Connection();
        String response = conn.execute(request);
        return parseInfo(response);
    }
}
