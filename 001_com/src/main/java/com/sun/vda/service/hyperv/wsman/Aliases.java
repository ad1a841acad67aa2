/*
 * Holds the WS-Management namespace URIs used in requests and responses, and builds an XPath
 * NamespaceContext that maps fixed prefixes onto them. The "p" prefix resolves to the
 * virtualization namespace joined with a given WMI class, so XPath expressions over that class's
 * method output can use p:, a:, w: and rsp:.
 */
package com.sun.vda.service.hyperv.wsman;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class Aliases {

    /**
     * WSMan Namespaces used in wsman xml
     */
    public static final String VIRTUALIZATION = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/";


    public static final String NLB = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/microsoftnlb/";

    public static final String TERMINAL_SERVICES = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/terminalservices/";

    public static final String WMICIMV2 = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/";

    public static final String WMI = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/wmi/";

    public static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    public static final String WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";

    public static final String RSP = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";
    
    /**
     * The returned context is tied to one class name, so each class whose output is queried needs
     * its own context.
     */
    public static NamespaceContext getNamespaceContext(final String wmiClass) {
        return new NamespaceContext() {
            
            @Override
            public String getNamespaceURI(String prefix) {
                if (prefix.equals("p")) {
                    // The base URI ends in '/', so for wmiClass "Msvm_ComputerSystem" this yields
                    // ".../root/virtualization/Msvm_ComputerSystem".
                    return VIRTUALIZATION + wmiClass;
                } else if (prefix.equals("a")) {
                    return WSA;
                } else if (prefix.equals("rsp")) {
                    return RSP;
                } else if (prefix.equals("w")) {
                    return WSMAN;
                }
                // Any other prefix resolves to null, so an expression using it will not match.
                return null;
            }

            @Override
            public String getPrefix(String namespaceURI) {
               // Only prefix-to-URI lookups are served; reverse lookups return null.
               return null;
            }

            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        };
    }

}
