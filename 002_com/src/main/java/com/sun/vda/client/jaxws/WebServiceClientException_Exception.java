package com.sun.vda.client.jaxws;

import javax.xml.ws.WebFault;

/**
 * The name must match the WSDL fault element, so the runtime can map a SOAP fault's detail to this
 * exception.
 */
@WebFault(name = "WebServiceClientException", targetNamespace = "http://vda.sun.com/client/jaxws")
public class WebServiceClientException_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private WebServiceClientException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public WebServiceClientException_Exception(String message, WebServiceClientException faultInfo) {
        super(message);
        // Kept exactly as passed and may be null.
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public WebServiceClientException_Exception(String message, WebServiceClientException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.sun.vda.client.jaxws.WebServiceClientException
     */
    public WebServiceClientException getFaultInfo() {
        return faultInfo;
    }

}
