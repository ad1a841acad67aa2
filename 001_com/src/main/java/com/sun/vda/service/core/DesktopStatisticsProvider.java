package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.storage.StorageFactory;

import java.util.Hashtable;

/*
 * A helper class to extract desktop statistics.
 *
 */
public class DesktopStatisticsProvider
{

    /**
     * Gets the desktop statistics for the resource (provider, storage, host).
     *
     * @param resourceType The resource type.
     * @param resourceId The resource identifier.
     * @return The desktop statistics for the resource.
     * @throws com.sun.vda.service.api.ServiceException
     */
    public static Hashtable<String, Object> getDesktopStatistics(
            String resourceType, String resourceId)
            throws ServiceException
    {
        // Hashtable rejects null keys and values. Every value put here is a boxed int, so none is
        // null.
        Hashtable<String, Object> statistics =
                new Hashtable<String, Object>();

        DesktopStatisticsQueryable statisticsProvider =
                getDesktopStatisticsProvider(resourceType, resourceId);
        DesktopStatistics desktopStatistics =
                statisticsProvider.getDesktopStatistics();

        // Counts are narrowed to int, so a count above Integer.MAX_VALUE wraps. For example,
        // 2147483648 becomes -2147483648.
        statistics.put("numberOfDesktops", (int)
                desktopStatistics.numberOfDesktops);
        statistics.put("numberOfAssignedDesktops", (int)
                desktopStatistics.numberOfAssignedDesktops);
        statistics.put("numberOfAvailableDesktops", (int)
                desktopStatistics.numberOfAvailableDesktops);

        return statistics;
    }

    /**
     * Gets the appropriate object that can be queried for desktop statitics
     * depending on the resourceType which may be a desktop provider, storage,
     * or a host.
     *
     * @param resourceType The type of the resource that must be
     * "resourceTypeDesktopProvider", "resourceTypeStorage", or "resourceTypeHost".
     * @return The desktop statistics provider.
     * @throws com.sun.vda.service.api.ServiceException
     */
    private static DesktopStatisticsQueryable getDesktopStatisticsProvider(
            String resourceType, String resourceId)
            throws ServiceException
    {
        DesktopStatisticsQueryable provider = null;

        // The type string is matched exactly and case-sensitively. A null type throws
        // NullPointerException, and any other unknown type gives error_internal.
        if (resourceType.equals("resourceTypeDesktopProvider"))
        {
            provider = CoreFactory.newDesktopProvider(resourceId);
        }
        else if (resourceType.equals("resourceTypeStorage"))
        {
            provider = StorageFactory.getStorage(resourceId);
        }
        else if (resourceType.equals("resourceTypeHost"))
        {
            provider = CoreFactory.newHost(resourceId);
        }
        else
        {
            throw new ServiceException("error_internal");
        }

        return provider;
    }
}
