/*
 * Declares the VM details a clone needs to read: volume, video and main memory sizes and extra
 * configuration, plus a way to rename the result.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.storage.Volume;

import java.util.Hashtable;

public interface Cloneable extends VirtualMachine {
	public void setName(String name);

	public Volume getVolume() throws ServiceException;

	public long getVideoMemorySize() throws ServiceException;

	public long getMemorySize() throws ServiceException;

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getExtraConfig() throws ServiceException;
}
