package com.sun.vda.client.jaxws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="getInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="query" type="{http://vda.sun.com/client/jaxws}property" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="requestedProps" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getInfo", propOrder = { "query", "requestedProps" })
public class GetInfo {

	// Repeated optional query elements, kept in document order. The field stays null until first
	// accessed or unmarshalled.
	protected List<Property> query;
	// Repeated optional requestedProps strings, independent of query. Either list may be empty on
	// the wire.
	protected List<String> requestedProps;

	/**
	 * Gets the value of the query property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the query property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getQuery().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Property
	 * }
	 * 
	 * 
	 */
	public List<Property> getQuery() {
		// Created on first access so the getter never returns null. Items added to the returned
		// list are marshalled with the request.
		if (query == null) {
			query = new ArrayList<Property>();
		}
		return this.query;
	}

	/**
	 * Gets the value of the requestedProps property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the requestedProps property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRequestedProps().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getRequestedProps() {
		// Same lazy creation as query. An untouched list stays null, which is also what
		// unmarshalling leaves when the element is absent.
		if (requestedProps == null) {
			requestedProps = new ArrayList<String>();
		}
		return this.requestedProps;
	}

}
