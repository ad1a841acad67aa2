/*
 * Builds a client start request whose user and password contain a space and a backslash and whose
 * pool contains a comma. It then parses the request text with the service's ClientRequest and
 * checks that each value comes back unchanged.
 */
package com.sun.vda.client.model;

import com.sun.vda.service.client.ClientRequest;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

public class RequestTest
{
    /**
     * Spaces and backslashes that the client escapes come back intact from the service's parser.
     */
    @Test
    public void testEscapedValuesParsedByService()
        throws IOException
    {
        Request request = new Request(StartDesktop.COMMAND, Context.getCurrent());
        request.append(Request.USER, "a b\\c");
        request.append(Request.PASSWORD, "p w\\".toCharArray());
        request.append(Request.POOL, "Lab, Room 2");

        ClientRequest parsed = new ClientRequest(new StringReader(request.toString() + "\0"));

        Assert.assertEquals("start", parsed.getCommand());
        Assert.assertEquals("a b\\c", parsed.getArgument(ClientRequest.USER));
        // The password is compared as a char array, the form both append and getPassword use.
        Assert.assertArrayEquals("p w\\".toCharArray(), parsed.getPassword());
        Assert.assertEquals("Lab, Room 2", parsed.getArgument(ClientRequest.POOL));
    }
}
