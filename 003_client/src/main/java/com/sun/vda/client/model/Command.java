/*
 * Shared base for the service commands. parseInfo turns newline-separated key=value reply text
 * into a map.
 */
package com.sun.vda.client.model;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Command {

    public Map<String, String> parseInfo(String input) {

        Map<String, String> map = new HashMap<String, String>();
        StringTokenizer tk = new StringTokenizer(input, "\n");

        while (tk.hasMoreTokens()) {
            String line = tk.nextToken();
            int pos = line.indexOf("=");

            // Splits at the first '=', so a value may itself contain '='. Lines with no '=' or
            // starting with '=' are skipped, and a repeated key keeps its last value.
            if (pos > 0) {
                String key = line.substring(0, pos);
                String value = line.substring(pos + 1);
                map.put(key, value);
            }
        }

        return map;
    }
}
