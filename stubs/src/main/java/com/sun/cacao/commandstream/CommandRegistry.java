// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the commands that modules register, by domain and name, for the command stream.
package com.sun.cacao.commandstream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered commands by domain and name.
 */
public class CommandRegistry {
    private static final Map<String, Command> sCommands = new ConcurrentHashMap<>();

    private CommandRegistry() {
    }

    public static void registerCommand(String domain, String name, Command command) {
        sCommands.put(domain + ":" + name, command);
    }

    public static void unregisterCommand(String domain, String name) {
        sCommands.remove(domain + ":" + name);
    }

    static Command getCommand(String domain, String name) {
        return sCommands.get(domain + ":" + name);
    }
}
