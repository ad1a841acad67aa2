/*
 * Contract that each client command implements; the dispatcher checks requiresAuthentication
 * before it calls execute.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.api.ServiceException;

public interface  ClientRequestHandler
{
    public String execute(ClientRequest request) throws ServiceException;
    
    public boolean requiresAuthentication(ClientRequest request);

}
