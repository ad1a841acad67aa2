package com.sun.vda.client.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for startDesktopFromPoolResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="startDesktopFromPoolResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://vda.sun.com/client/jaxws}desktopInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "startDesktopFromPoolResponse", propOrder = { "_return" })
public class StartDesktopFromPoolResponse {

	// Maps to the XML element named return; the underscore avoids the Java keyword and must match
	// "_return" in propOrder. Holds at most one DesktopInfo and is null when absent.
	@XmlElement(name = "return")
	protected DesktopInfo _return;

	/**
	 * Gets the value of the return property.
	 * 
	 * @return possible object is {@link DesktopInfo }
	 * 
	 */
	public DesktopInfo getReturn() {
		return _return;
	}

	/**
	 * Sets the value of the return property.
	 * 
	 * @param value
	 *            allowed object is {@link DesktopInfo }
	 * 
	 */
	public void setReturn(DesktopInfo value) {
		// A null value omits the optional return element on marshalling.
		this._return = value;
	}

}
