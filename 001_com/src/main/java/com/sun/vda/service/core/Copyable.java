/*
 * Declares read and write access to a VM's state, volume, memory sizes and extra configuration so
 * these can be carried over to another machine.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.storage.Volume;

import java.util.Hashtable;

public interface Copyable<T> extends VirtualMachine {
	/**
	 * getState declares its own type parameter, so the caller's context picks the return type,
	 * independent of the interface's T.
	 */
	public <T> T getState();

	public void setState(T state);

	public Volume getVolume() throws ServiceException;

	public void setVolume(Volume volume) throws ServiceException;

	public long getVideoMemorySize() throws ServiceException;

	public long getMemorySize() throws ServiceException;

	public void setMemorySize(long memorySize) throws ServiceException;

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getExtraConfig() throws ServiceException;

	@SuppressWarnings("unchecked")
	public void setExtraConfig(Hashtable<String, Object> extraConfig) throws ServiceException;
}
