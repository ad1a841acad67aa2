/*
 * Builds JAX-WS client proxies for the VDI center service. A static block finds client.wsdl next
 * to this class once, when the class loads. The no-argument constructor binds that location to the
 * service QName. getVDICenterClientPort then asks the Service base class for a VDIClientWebService
 * proxy on the named port.
 */
package com.sun.vda.client.jaxws;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "VDICenterClientService", targetNamespace = "http://vda.sun.com/client/jaxws", wsdlLocation = "client.wsdl")
public class VDICenterClientService
    extends Service
{

    private final static URL VDICENTERCLIENTSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(com.sun.vda.client.jaxws.VDICenterClientService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = com.sun.vda.client.jaxws.VDICenterClientService.class.getResource("");
            // Resolves client.wsdl against this class's package directory, so the WSDL must be
            // packaged alongside the class.
            url = new URL(baseUrl, "client.wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'client.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        // If building the URL failed, this field is left null.
        VDICENTERCLIENTSERVICE_WSDL_LOCATION = url;
    }

    public VDICenterClientService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public VDICenterClientService() {
        // The namespace and local name must match the service element in client.wsdl.
        super(VDICENTERCLIENTSERVICE_WSDL_LOCATION, new QName("http://vda.sun.com/client/jaxws", "VDICenterClientService"));
    }

    /**
     * 
     * @return
     *     returns VDIClientWebService
     */
    @WebEndpoint(name = "VDICenterClientPort")
    public VDIClientWebService getVDICenterClientPort() {
        // Both overloads use the same port QName; the features, when given, configure the returned
        // proxy.
        return super.getPort(new QName("http://vda.sun.com/client/jaxws", "VDICenterClientPort"), VDIClientWebService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns VDIClientWebService
     */
    @WebEndpoint(name = "VDICenterClientPort")
    public VDIClientWebService getVDICenterClientPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://vda.sun.com/client/jaxws", "VDICenterClientPort"), VDIClientWebService.class, features);
    }

}
