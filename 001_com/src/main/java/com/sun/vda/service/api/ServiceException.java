/*
 * Carries a message code and optional parameters instead of literal text; every message accessor
 * resolves the code through MessageFormatter in English, substituting the internal-error code when
 * the code is null.
 */
package com.sun.vda.service.api;

import com.sun.vda.service.util.MessageFormatter;

import java.util.Locale;

public class ServiceException extends Exception 
{
	private static final String DEFAULT_MESSAGE_CODE = "error_internal";
	
	private String      mMessageCode;
	private Object[]    mMessageParams;
	
	public ServiceException(String messageCode, Object[] messageParams, Throwable e)
	{
		mMessageCode = messageCode;
		mMessageParams = messageParams;
		
		initCause(e);
	}
	
	public ServiceException(String messageCode, Object[] messageParams)
	{
		mMessageCode = messageCode;
		mMessageParams = messageParams;
	}

	public ServiceException(String messageCode)
	{
		mMessageCode = messageCode;
	}

	public ServiceException(String messageCode, Throwable e)
	{
		mMessageCode = messageCode;
		
		initCause(e);
	}
	
	/**
	 * Wrapping only a cause gives the generic internal-error code and no parameters.
	 */
	public ServiceException(Throwable e)
	{
		mMessageCode = DEFAULT_MESSAGE_CODE;
		
		initCause(e);
	}
	
	public String getMessageCode() 
	{
		return mMessageCode;
	}
	
	public Object[] getMessageParams()
	{
		return mMessageParams;
	}
	
	@Override
	public String getMessage() 
	{
		return getLocalizedMessage();
	}
	
	@Override
	public String getLocalizedMessage() 
	{
		return geLocalizedMessage(Locale.ENGLISH);
	}

	/**
	 * Shared by getMessage and getLocalizedMessage; a null code, as from new
	 * ServiceException((String)null), falls back to the default code.
	 */
	public String geLocalizedMessage(Locale locale) 
	{
		return MessageFormatter.getMessageForLocale(mMessageCode != null ? mMessageCode : DEFAULT_MESSAGE_CODE, mMessageParams, locale);
	}

}
