/*
 * Declares the remote operations of the client web service as a JAX-WS service endpoint interface,
 * whose proxy implementations come from VDICenterClientService.getVDICenterClientPort. Each method
 * is a document/literal wrapped operation: its arguments are packed into the request wrapper bean
 * named in its annotation and sent in the shared namespace, and its result is unpacked from the
 * matching response wrapper bean. Server faults arrive as WebServiceClientException_Exception,
 * whose fault bean carries an exit code and a message; logoff is the only operation declaring no
 * checked fault. Parameter and result elements carry an empty namespace, so they travel
 * unqualified inside the namespaced wrappers.
 */
package com.sun.vda.client.jaxws;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name is the WSDL port type, and the targetNamespace must equal the namespace used by
 * VDICenterClientService's QNames and by every wrapper annotation below. Changing one of them
 * without the others would make the proxy's messages stop matching the WSDL.
 */
@WebService(name = "VDIClientWebService", targetNamespace = "http://vda.sun.com/client/jaxws")
@XmlSeeAlso({
    // Pulls the classes that ObjectFactory refers to into the JAXB context built for the proxy, so
    // the wrapper beans, DesktopInfo, Property and the fault bean can all be marshalled and
    // unmarshalled.
    ObjectFactory.class
})
public interface VDIClientWebService {


    /**
     * Gets the list of user assigned desktops.
     * 
     * @return
     *     returns java.util.List<com.sun.vda.client.jaxws.DesktopInfo>
     * @throws WebServiceClientException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAssignments", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.GetAssignments")
    @ResponseWrapper(localName = "getAssignmentsResponse", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.GetAssignmentsResponse")
    public List<DesktopInfo> getAssignments()
        throws WebServiceClientException_Exception
    ;

    /**
     * Resets the users desktop.
     * 
     * @param desktopId
     * @throws WebServiceClientException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "resetDesktop", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.ResetDesktop")
    @ResponseWrapper(localName = "resetDesktopResponse", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.ResetDesktopResponse")
    public void resetDesktop(
        @WebParam(name = "desktopId", targetNamespace = "")
        String desktopId)
        throws WebServiceClientException_Exception
    ;

    /**
     * Logs off a users session.
     * 
     */
    @WebMethod
    @RequestWrapper(localName = "logoff", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.Logoff")
    @ResponseWrapper(localName = "logoffResponse", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.LogoffResponse")
    public void logoff();

    /**
     * Creates a session for the user.
     * 
     * @param password
     * @param user
     * @param token
     * @throws WebServiceClientException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "logon", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.Logon")
    @ResponseWrapper(localName = "logonResponse", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.LogonResponse")
    public void logon(
        @WebParam(name = "user", targetNamespace = "")
        String user,
        @WebParam(name = "password", targetNamespace = "")
        String password,
        @WebParam(name = "token", targetNamespace = "")
        String token)
        throws WebServiceClientException_Exception
    ;

    /**
     * Gets info about objects matching the query.
     * 
     * @param requestedProps
     * @param query
     * @return
     *     returns java.util.List<com.sun.vda.client.jaxws.Property>
     * @throws WebServiceClientException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getInfo", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.GetInfo")
    @ResponseWrapper(localName = "getInfoResponse", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.GetInfoResponse")
    public List<Property> getInfo(
        @WebParam(name = "query", targetNamespace = "")
        List<Property> query,
        @WebParam(name = "requestedProps", targetNamespace = "")
        List<String> requestedProps)
        throws WebServiceClientException_Exception
    ;

    /**
     * Starts a desktop from the pool.
     * 
     * @param poolName
     * @return
     *     returns com.sun.vda.client.jaxws.DesktopInfo
     * @throws WebServiceClientException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "startDesktopFromPool", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.StartDesktopFromPool")
    @ResponseWrapper(localName = "startDesktopFromPoolResponse", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.StartDesktopFromPoolResponse")
    public DesktopInfo startDesktopFromPool(
        @WebParam(name = "poolName", targetNamespace = "")
        String poolName)
        throws WebServiceClientException_Exception
    ;

    /**
     * Starts the users desktop.
     * 
     * @param desktopId
     * @return
     *     returns com.sun.vda.client.jaxws.DesktopInfo
     * @throws WebServiceClientException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "startDesktop", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.StartDesktop")
    @ResponseWrapper(localName = "startDesktopResponse", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.StartDesktopResponse")
    public DesktopInfo startDesktop(
        @WebParam(name = "desktopId", targetNamespace = "")
        String desktopId)
        throws WebServiceClientException_Exception
    ;

    /**
     * Changes the current password.
     * 
     * @param newPassword
     * @return
     *     returns java.lang.String
     * @throws WebServiceClientException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "changePassword", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.ChangePassword")
    @ResponseWrapper(localName = "changePasswordResponse", targetNamespace = "http://vda.sun.com/client/jaxws", className = "com.sun.vda.client.jaxws.ChangePasswordResponse")
    public String changePassword(
        @WebParam(name = "newPassword", targetNamespace = "")
        String newPassword)
        throws WebServiceClientException_Exception
    ;

}
