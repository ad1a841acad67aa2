/*
 * Holds one desktop as the client web service describes it. With field access, JAXB fills and
 * writes the five fields directly, in the propOrder sequence, so the getters and setters are not
 * involved in binding. Every element is optional, so any field may be null after unmarshalling.
 * The broker reads all five fields to build its property map.
 */
package com.sun.vda.client.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for desktopInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="desktopInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="desktopId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="desktopName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="poolName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="desktopProviderType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="desktopAddress" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "desktopInfo", propOrder = { "desktopId", "desktopName", "poolName",
		"desktopProviderType", "desktopAddress" })
public class DesktopInfo {

	// The id of the desktop; null for a pool that gives a desktop only when one is started.
	protected String desktopId;
	// Copied unchanged into the broker's name property; never parsed.
	protected String desktopName;
	// The broker starts from this pool when desktopId is null.
	protected String poolName;
	// The type of the pool's desktop provider, such as VBDesktopProvider.
	protected String desktopProviderType;
	// Where the started desktop is reached, as host:port.
	protected String desktopAddress;

	/**
	 * Gets the value of the desktopId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDesktopId() {
		// Null when the element was absent from the message, which the schema allows.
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
		// Stores the value without checks; a null clears the id.
		this.desktopId = value;
	}

	/**
	 * Gets the value of the desktopName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDesktopName() {
		return desktopName;
	}

	/**
	 * Sets the value of the desktopName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDesktopName(String value) {
		this.desktopName = value;
	}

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
		this.poolName = value;
	}

	/**
	 * Gets the value of the desktopProviderType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDesktopProviderType() {
		// Unrecognised and null values both map to the generic desktop type in the broker.
		return desktopProviderType;
	}

	/**
	 * Sets the value of the desktopProviderType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDesktopProviderType(String value) {
		this.desktopProviderType = value;
	}

	/**
	 * Gets the value of the desktopAddress property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDesktopAddress() {
		// Passed unchanged into the broker's connection info property, with no parsing or check of
		// its form.
		return desktopAddress;
	}

	/**
	 * Sets the value of the desktopAddress property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDesktopAddress(String value) {
		this.desktopAddress = value;
	}

}
