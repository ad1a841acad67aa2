package com.sun.vda.client.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for startDesktopFromPool complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="startDesktopFromPool">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="poolName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "startDesktopFromPool", propOrder = { "poolName" })
public class StartDesktopFromPool {

	// Null when the optional poolName element is absent. JAXB binds this field directly, so its
	// name must stay in step with propOrder.
	protected String poolName;

	/**
	 * Gets the value of the poolName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPoolName() {
		return poolName;
	}

	/**
	 * Sets the value of the poolName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPoolName(String value) {
		// A null value leaves the optional poolName element out when marshalled.
		this.poolName = value;
	}

}
