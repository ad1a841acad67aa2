package com.sun.vda.service.core;

import java.util.HashMap;

/**
 * Provides statistics for a desktop or a collection of desktops such as for
 * a desktop provider.
 *
 */
public class DesktopStatistics
{

    // The total number of desktops.
    public long numberOfDesktops;

    // The total number of desktops assigned to users.
    public long numberOfAssignedDesktops;

    // The total number of available desktops.
    public long numberOfAvailableDesktops;

    /**
     * All three keys must be present. The assert only runs with assertions enabled; otherwise a
     * missing key yields null, and unboxing it into a long throws NullPointerException.
     */
    public DesktopStatistics(HashMap<String, Long> statisticsData)
    {
        assert statisticsData.containsKey("numberOfDesktops") &&
                statisticsData.containsKey("numberOfAssignedDesktops") &&
                statisticsData.containsKey("numberOfAvailableDesktops") :
                "Invalid statistics data provided";
        numberOfDesktops =
                statisticsData.get("numberOfDesktops");
        numberOfAssignedDesktops =
                statisticsData.get("numberOfAssignedDesktops");
        numberOfAvailableDesktops =
                statisticsData.get("numberOfAvailableDesktops");
    }

    // Default constructor.
    DesktopStatistics()
    {
    }
}
