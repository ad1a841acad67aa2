/*
 * Asks the service for the user's desktops and turns the text reply into Desktop objects. execute
 * sends the "query" command with user, password and token from the current Context. parseDesktops
 * then reads one desktop per line of comma-separated fields, and quoted fields in a line may
 * contain commas.
 */
package com.sun.vda.client.model;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class QueryDesktops extends Command {
    public static final String COMMAND = "query";

    public List<Desktop> execute() throws ClientException {
        Context context = Context.getCurrent();
        Request request = new Request(COMMAND, context);
        request.append(Request.USER, context.getUserId());
        request.append(Request.PASSWORD, context.getPassword());
        request.append(Request.TOKEN, context.getTokenID());

        Connection conn = new Connection();
        String response = conn.execute(request);
        return parseDesktops(response);
    }

    private List<Desktop> parseDesktops(String response) {
        List<Desktop> desktops = new LinkedList<Desktop>();

        StringTokenizer lineTokenizer = new StringTokenizer(response, "\n");
        while (lineTokenizer.hasMoreTokens()) {
            String line = lineTokenizer.nextToken();

            // We must take care to not split parts that are within
            // double quotes. So we use a regex.
            String[] fields = line.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

            // A line with fewer than five fields adds no desktop, and an empty response gives an
            // empty list. Extra fields are ignored, and the first three fields go to the
            // constructor in reverse order.
            if (fields.length >= 5) {
                desktops.add(new Desktop(decodeValue(fields[2]),
                                         decodeValue(fields[1]),
                                         decodeValue(fields[0]),
                                         decodeValue(fields[3]),
                                         decodeValue(fields[4])));
            }

        }
        return desktops;
    }

    /*
     * If the value is surrounded by double quotes, remove them.
     */
    private String decodeValue(String s) {
        // Only the outer pair of quotes is removed; quotes inside the value are left as they are.
        if (s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }
}
