/*
 * Stand-in for the remote-access gateway host (com.tarantella.tta.webservices.vsbim), which no
 * package registry serves: an example of the host's part towards a broker plug-in.
 */
package com.tarantella.tta.webservices.vsbim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a broker, hands it its parameters and a user's credentials, lists the user's virtual
 * servers, starts the first one and prints what the broker returns.
 * <p>
 * Usage: ExampleHost &lt;broker class&gt; &lt;user&gt; &lt;password&gt; [&lt;name&gt;=&lt;value&gt; ...]
 */
public final class ExampleHost
{
    public static void main(final String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("Usage: ExampleHost <broker class> <user> <password> [<name>=<value> ...]");
            System.exit(2);
        }
        final VirtualServerBroker broker = (VirtualServerBroker) Class.forName(args[0])
                .getDeclaredConstructor().newInstance();
        final Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 3; i < args.length; i++)
        {
            final int separator = args[i].indexOf('=');
            parameters.put(args[i].substring(0, separator), args[i].substring(separator + 1));
        }
        broker.initialise(parameters);

        final UserCredentials credentials = new UserCredentials(args[1], null, args[2], null);
        final List<Map<String, String>> virtualServers = broker.listVirtualServers(credentials);
        System.out.println("Virtual servers: " + virtualServers);
        final Map<String, String> started = broker.startVirtualServer(credentials,
                virtualServers.isEmpty() ? null : virtualServers.get(0));
        System.out.println("Started: " + started);
    }
}
