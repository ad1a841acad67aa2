/*
 * Stand-in for the remote-access gateway host's broker interface
 * (com.tarantella.tta.webservices.vsbim), which no package registry serves: the credentials of
 * the user the host asks a broker for.
 */
package com.tarantella.tta.webservices.vsbim;

/**
 * The user name, domain, password and token that a user logged on to the host with. Domain and
 * token may be null.
 */
public class UserCredentials
{
    private final String user;
    private final String domain;
    private final String password;
    private final String token;

    public UserCredentials(final String user, final String domain, final String password,
            final String token)
    {
        this.user = user;
        this.domain = domain;
        this.password = password;
        this.token = token;
    }

    public String getUser()
    {
        return this.user;
    }

    public String getDomain()
    {
        return this.domain;
    }

    public String getPassword()
    {
        return this.password;
    }

    public String getToken()
    {
        return this.token;
    }
}
