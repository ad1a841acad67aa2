/*
 * Parses one client request from a character stream into a command, password fields and named
 * string arguments. Text is read up to a NUL character or end of stream as space-separated tokens.
 * The first token without a name is the command, and later tokens are name=value pairs; a
 * backslash makes a following space or backslash literal. Each finished token goes to process,
 * which puts passwords into char arrays and everything else into a map that handlers read through
 * getArgument. For example, "query identifier=jdoe" gives command query and USER=jdoe, unless
 * TokenVerifier accepts jdoe as a token id.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.util.TokenVerifier;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ClientRequest
{
    public final static String USER = "user";
    public final static String PASSWORD = "password";
    public final static String NEW_PASSWORD = "newpassword";
    public final static String TOKEN = "token";
    public final static String IDENTIFIER = "identifier";
    public final static String POOL = "pool";
    public final static String DESKTOP = "desktop";
    public final static String IP_ONLY = "ipOnly";
    
    private String mCommand = null;
    private char[] mPassword = null;
    private char[] mNewPassword = null;
    /**
     * Named arguments other than passwords; the identifier argument is stored under TOKEN or USER
     * instead of under its own name.
     */
    private Map<String, String> mArgs = new HashMap<String, String>();
    
    public ClientRequest(Reader reader) 
        throws IOException
    {
        int ch;
        StringBuilder buffer = new StringBuilder();
        boolean escape = false;
        String name = null;
        
        ch = reader.read();
        // A NUL character ends the request just as end of stream does, so a client can end its
        // request without closing the connection.
        while (ch != 0 && ch != -1) {
            // Escaper character
            if (ch == '\\' && !escape) {
                escape = true;
            }
            // Assignment character
            else if (ch == '=') {
                // Only the first '=' in a token splits the name from the value; later ones stay in
                // the value, so "a=b=c" gives name a and value b=c.
                if (name == null) {
                    name = buffer.toString();
                    buffer.delete(0, buffer.length());
                }
                else {
                    buffer.append((char)ch);    
                }
            }
            // Parameter separator
            else if (ch == ' ' && !escape) {
                // process returns false only for the unnamed command token, and then name is
                // already null; otherwise name is cleared so the next token starts fresh.
                if (process(name, buffer)) {
                    name = null;
                }
            }
            else {
                escape = false;
                buffer.append((char)ch);
            }
            ch = reader.read();
        }
        // The last token has no trailing space, so it is handled here after the loop.
        process(name, buffer);
    }
    
    /**
     * Stores one token and clears the buffer, returning true when the token was a named argument.
     * A second unnamed token throws IllegalArgumentException, which escapes the constructor.
     */
    private boolean process(String name, StringBuilder buffer)
    {
        boolean rv = false;
        
        if (name == null) {
            // Command
            if (mCommand != null) {
                throw new IllegalArgumentException("Invalid parameter: " + buffer.toString());
            }
            mCommand = buffer.toString();
            buffer.delete(0, buffer.length());
        }
        else if (name.equals(PASSWORD)) {
            // Passwords go into char arrays instead of the argument map, so toString never prints
            // them.
            mPassword = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), mPassword, 0);
            buffer.delete(0, buffer.length());
            rv = true;
        }
        else if (name.equals(NEW_PASSWORD)) {
            mNewPassword = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), mNewPassword, 0);
            buffer.delete(0, buffer.length());
            rv = true;
        }
        else if (name.equals(IDENTIFIER)) {
            String id = buffer.toString();
            // A valid token id is filed under TOKEN and anything else under USER, so this argument
            // fills exactly one of the two.
            if (TokenVerifier.isValidTokenId(id)) {
                mArgs.put(TOKEN, id);                
            }
            else {
                mArgs.put(USER, id);
            }
            buffer.delete(0, buffer.length());
            rv = true;
        }
        else {
            mArgs.put(name, buffer.toString());
            buffer.delete(0, buffer.length());
            rv = true;
        }
        return rv;
    }
    
    public String getCommand()
    {
        return mCommand;
    }
    
    public char[] getPassword()
    {
        return mPassword;
    }
    
    public char[] getNewPassword()
    {
        return mNewPassword;
    }
    
    public String getArgument(String name)
    {
        return mArgs.get(name);
    }
    
    /**
     * Renders command(key=value, ...) for logging; the key order is unspecified because mArgs is a
     * HashMap.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getCommand());
        sb.append("(");
        boolean first = true;
        for (String key : mArgs.keySet()) {
            if (first) {
                sb.append(String.format("%s=%s", 
                                        key, mArgs.get(key)));
                first = false;
            }
            else {
                sb.append(String.format(", %s=%s",
                                        key, mArgs.get(key)));
            }
        }
        sb.append(")");
        return sb.toString();
    }

}
