package com.sun.vda.client.jaxws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _StartDesktopResponse_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "startDesktopResponse");
	private final static QName _StartDesktop_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "startDesktop");
	private final static QName _LogoffResponse_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "logoffResponse");
	private final static QName _GetAssignments_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "getAssignments");
	private final static QName _GetInfo_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "getInfo");
	private final static QName _ResetDesktopResponse_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "resetDesktopResponse");
	private final static QName _StartDesktopFromPoolResponse_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "startDesktopFromPoolResponse");
	private final static QName _ResetDesktop_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "resetDesktop");
	private final static QName _StartDesktopFromPool_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "startDesktopFromPool");
	private final static QName _ChangePasswordResponse_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "changePasswordResponse");
	private final static QName _GetAssignmentsResponse_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "getAssignmentsResponse");
	private final static QName _Logon_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "logon");
	private final static QName _LogonResponse_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "logonResponse");
	private final static QName _Logoff_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "logoff");
	private final static QName _GetInfoResponse_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "getInfoResponse");
	private final static QName _ChangePassword_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "changePassword");
	/**
	 * The one element whose local name starts with a capital letter. XML names are case-sensitive,
	 * so this must match the declaration exactly.
	 */
	private final static QName _WebServiceClientException_QNAME = new QName(
			"http://vda.sun.com/client/jaxws", "WebServiceClientException");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.sun.vda.client.jaxws
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Property }
	 * 
	 */
	public Property createProperty() {
		// Property and DesktopInfo get a plain factory but no element declaration in this
		// registry, so they occur only nested inside other types.
		return new Property();
	}

	/**
	 * Create an instance of {@link StartDesktopResponse }
	 * 
	 */
	public StartDesktopResponse createStartDesktopResponse() {
		return new StartDesktopResponse();
	}

	/**
	 * Create an instance of {@link ResetDesktopResponse }
	 * 
	 */
	public ResetDesktopResponse createResetDesktopResponse() {
		return new ResetDesktopResponse();
	}

	/**
	 * Create an instance of {@link GetAssignments }
	 * 
	 */
	public GetAssignments createGetAssignments() {
		// GetAssignments has no content. An instance still stands for a complete request element
		// when wrapped by the overload taking a value.
		return new GetAssignments();
	}

	/**
	 * Create an instance of {@link ChangePassword }
	 * 
	 */
	public ChangePassword createChangePassword() {
		return new ChangePassword();
	}

	/**
	 * Create an instance of {@link ResetDesktop }
	 * 
	 */
	public ResetDesktop createResetDesktop() {
		return new ResetDesktop();
	}

	/**
	 * Create an instance of {@link LogonResponse }
	 * 
	 */
	public LogonResponse createLogonResponse() {
		return new LogonResponse();
	}

	/**
	 * Create an instance of {@link StartDesktopFromPool }
	 * 
	 */
	public StartDesktopFromPool createStartDesktopFromPool() {
		return new StartDesktopFromPool();
	}

	/**
	 * Create an instance of {@link StartDesktop }
	 * 
	 */
	public StartDesktop createStartDesktop() {
		return new StartDesktop();
	}

	/**
	 * Create an instance of {@link WebServiceClientException }
	 * 
	 */
	public WebServiceClientException createWebServiceClientException() {
		// Returns the bare data type. Wrapping it in its named element needs the overload taking a
		// value further down.
		return new WebServiceClientException();
	}

	/**
	 * Create an instance of {@link DesktopInfo }
	 * 
	 */
	public DesktopInfo createDesktopInfo() {
		// DesktopInfo is the element type of the return content in getAssignmentsResponse,
		// startDesktopResponse and startDesktopFromPoolResponse.
		return new DesktopInfo();
	}

	/**
	 * Create an instance of {@link GetAssignmentsResponse }
	 * 
	 */
	public GetAssignmentsResponse createGetAssignmentsResponse() {
		return new GetAssignmentsResponse();
	}

	/**
	 * Create an instance of {@link GetInfoResponse }
	 * 
	 */
	public GetInfoResponse createGetInfoResponse() {
		return new GetInfoResponse();
	}

	/**
	 * Create an instance of {@link ChangePasswordResponse }
	 * 
	 */
	public ChangePasswordResponse createChangePasswordResponse() {
		return new ChangePasswordResponse();
	}

	/**
	 * Create an instance of {@link Logon }
	 * 
	 */
	public Logon createLogon() {
		return new Logon();
	}

	/**
	 * Create an instance of {@link StartDesktopFromPoolResponse }
	 * 
	 */
	public StartDesktopFromPoolResponse createStartDesktopFromPoolResponse() {
		return new StartDesktopFromPoolResponse();
	}

	/**
	 * Create an instance of {@link Logoff }
	 * 
	 */
	public Logoff createLogoff() {
		return new Logoff();
	}

	/**
	 * Create an instance of {@link LogoffResponse }
	 * 
	 */
	public LogoffResponse createLogoffResponse() {
		return new LogoffResponse();
	}

	/**
	 * Create an instance of {@link GetInfo }
	 * 
	 */
	public GetInfo createGetInfo() {
		return new GetInfo();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link StartDesktopResponse }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "startDesktopResponse")
	public JAXBElement<StartDesktopResponse> createStartDesktopResponse(
			StartDesktopResponse value) {
		// The overload with a parameter wraps an existing object in its top-level element. A null
		// scope marks it as a global declaration rather than one local to an enclosing type.
		return new JAXBElement<StartDesktopResponse>(
				_StartDesktopResponse_QNAME, StartDesktopResponse.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link StartDesktop }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "startDesktop")
	public JAXBElement<StartDesktop> createStartDesktop(StartDesktop value) {
		// Each request element pairs with a ...Response element of the same stem. Both follow this
		// QName, class and null-scope pattern.
		return new JAXBElement<StartDesktop>(_StartDesktop_QNAME,
				StartDesktop.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link LogoffResponse }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "logoffResponse")
	public JAXBElement<LogoffResponse> createLogoffResponse(LogoffResponse value) {
		return new JAXBElement<LogoffResponse>(_LogoffResponse_QNAME,
				LogoffResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetAssignments }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "getAssignments")
	public JAXBElement<GetAssignments> createGetAssignments(
			GetAssignments value) {
		// The wrapped object has no fields, so the element marshals with empty content.
		return new JAXBElement<GetAssignments>(_GetAssignments_QNAME,
				GetAssignments.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link GetInfo }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "getInfo")
	public JAXBElement<GetInfo> createGetInfo(GetInfo value) {
		return new JAXBElement<GetInfo>(_GetInfo_QNAME, GetInfo.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link ResetDesktopResponse }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "resetDesktopResponse")
	public JAXBElement<ResetDesktopResponse> createResetDesktopResponse(
			ResetDesktopResponse value) {
		return new JAXBElement<ResetDesktopResponse>(
				_ResetDesktopResponse_QNAME, ResetDesktopResponse.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link StartDesktopFromPoolResponse }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "startDesktopFromPoolResponse")
	public JAXBElement<StartDesktopFromPoolResponse> createStartDesktopFromPoolResponse(
			StartDesktopFromPoolResponse value) {
		return new JAXBElement<StartDesktopFromPoolResponse>(
				_StartDesktopFromPoolResponse_QNAME,
				StartDesktopFromPoolResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ResetDesktop }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "resetDesktop")
	public JAXBElement<ResetDesktop> createResetDesktop(ResetDesktop value) {
		return new JAXBElement<ResetDesktop>(_ResetDesktop_QNAME,
				ResetDesktop.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link StartDesktopFromPool }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "startDesktopFromPool")
	public JAXBElement<StartDesktopFromPool> createStartDesktopFromPool(
			StartDesktopFromPool value) {
		return new JAXBElement<StartDesktopFromPool>(
				_StartDesktopFromPool_QNAME, StartDesktopFromPool.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link ChangePasswordResponse }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "changePasswordResponse")
	public JAXBElement<ChangePasswordResponse> createChangePasswordResponse(
			ChangePasswordResponse value) {
		return new JAXBElement<ChangePasswordResponse>(
				_ChangePasswordResponse_QNAME, ChangePasswordResponse.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetAssignmentsResponse }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "getAssignmentsResponse")
	public JAXBElement<GetAssignmentsResponse> createGetAssignmentsResponse(
			GetAssignmentsResponse value) {
		return new JAXBElement<GetAssignmentsResponse>(
				_GetAssignmentsResponse_QNAME, GetAssignmentsResponse.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Logon }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "logon")
	public JAXBElement<Logon> createLogon(Logon value) {
		// Logon is declared here as both a type factory and an element, although its class body
		// lies outside these files.
		return new JAXBElement<Logon>(_Logon_QNAME, Logon.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link LogonResponse }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "logonResponse")
	public JAXBElement<LogonResponse> createLogonResponse(LogonResponse value) {
		return new JAXBElement<LogonResponse>(_LogonResponse_QNAME,
				LogonResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Logoff }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "logoff")
	public JAXBElement<Logoff> createLogoff(Logoff value) {
		return new JAXBElement<Logoff>(_Logoff_QNAME, Logoff.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetInfoResponse }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "getInfoResponse")
	public JAXBElement<GetInfoResponse> createGetInfoResponse(
			GetInfoResponse value) {
		return new JAXBElement<GetInfoResponse>(_GetInfoResponse_QNAME,
				GetInfoResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link ChangePassword }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "changePassword")
	public JAXBElement<ChangePassword> createChangePassword(
			ChangePassword value) {
		return new JAXBElement<ChangePassword>(_ChangePassword_QNAME,
				ChangePassword.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link WebServiceClientException }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://vda.sun.com/client/jaxws", name = "WebServiceClientException")
	public JAXBElement<WebServiceClientException> createWebServiceClientException(
			WebServiceClientException value) {
		// Wraps the data type in the capitalised element name declared above, using the same null
		// global scope as the others.
		return new JAXBElement<WebServiceClientException>(
				_WebServiceClientException_QNAME,
				WebServiceClientException.class, null, value);
	}

}
