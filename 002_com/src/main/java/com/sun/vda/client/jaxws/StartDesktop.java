package com.sun.vda.client.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for startDesktop complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="startDesktop">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="desktopId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "startDesktop", propOrder = { "desktopId" })
public class StartDesktop {

	// Null when the optional desktopId element is absent. The field name must match the propOrder
	// entry because JAXB uses field access.
	protected String desktopId;

	/**
	 * Gets the value of the desktopId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDesktopId() {
		return desktopId;
	}

	/**
	 * Sets the value of the desktopId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDesktopId(String value) {
		// A null value leaves the optional desktopId element out of the marshalled request.
		this.desktopId = value;
	}

}
