/*
 * Checks that ServiceException messages resolve from the English ErrorMessages bundle, including
 * the null and unknown code cases.
 */
package com.sun.vda.service.api;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Assert;
import org.junit.Test;

public class ServiceExceptionTest
{
	private static final String RESOURCE_BUNDLE      = "com.sun.vda.service.resources.ErrorMessages";
	/**
	 * Must equal the fallback code inside ServiceException for the null-code test to hold.
	 */
	private static final String DEFAULT_MESSAGE_CODE = "error_internal";

	private String getErrorStringForMessageCode(String messageCode) 
	{
		return ResourceBundle.getBundle(RESOURCE_BUNDLE, Locale.ENGLISH).getString(messageCode);
	}

	private String getDefaultErrorMessage() 
	{
		return getErrorStringForMessageCode(DEFAULT_MESSAGE_CODE);
	}
	
	@Test
	public void test_ServiceException_withNullMessage() throws Exception
	{
		// The cast picks the String constructor; a bare null would match both the String and
		// Throwable constructors.
		String message = new ServiceException((String)null).getMessage();
		Assert.assertEquals(getDefaultErrorMessage(), message);
	}

	@Test
	public void test_ServiceException_withExistingMessageCode() throws Exception
	{
		String message = new ServiceException("error_ole").getMessage();
		Assert.assertEquals(getErrorStringForMessageCode("error_ole"), message);
	}

	@Test
	public void test_ServiceException_withNonExistingMessageCode() throws Exception
	{
		String errorCode = "non_existing_message_code";
		String message = new ServiceException(errorCode).getMessage();
		// An unknown code is expected to come back unchanged as the message text.
		Assert.assertEquals(errorCode, message);
	}
	
}
