package com.sun.vda.client.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WebServiceClientException complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WebServiceClientException", propOrder = {
    "clientExitCode",
    "message"
})
public class WebServiceClientException {

    // Field access lets JAXB bypass the setters. propOrder fixes the element order, and each new
    // field must be added to it. An absent clientExitCode leaves the int at 0.
    protected int clientExitCode;
    protected String message;

    /**
     * Gets the value of the clientExitCode property.
     * 
     */
    public int getClientExitCode() {
        return clientExitCode;
    }

    /**
     * Sets the value of the clientExitCode property.
     * 
     */
    public void setClientExitCode(int value) {
        this.clientExitCode = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

}
