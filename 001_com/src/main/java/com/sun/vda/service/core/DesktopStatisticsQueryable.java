package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;

/**
 * This interface is implemented by objects that provide desktop statistics.
 *
 */
public interface DesktopStatisticsQueryable
{
    /**
     * Gets the desktop statistics.
     * 
     * @return The desktop statistics.
     */
    public DesktopStatistics getDesktopStatistics()
            throws ServiceException;
}
