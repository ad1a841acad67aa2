/**
 * Assigns the service namespace to this package's JAXB types and root elements.
 */
@XmlSchema(namespace = "http://vda.sun.com/client/jaxws")
package com.sun.vda.client.jaxws;

import javax.xml.bind.annotation.XmlSchema;
