/*
 * Lists the four maintenance stages, each paired with a fixed string that getHumanReadableState
 * returns.
 */
package com.sun.vda.service.core;

public enum MaintenanceState {
    scheduled ("MaintenanceStatusScheduled"),
    preparing ("MaintenanceStatusPreparing"),
    maintenance ("MaintenanceStatusMaintenance"),
    failed ("MaintenanceStatusFailed");

    String mHumanReadableState;

    MaintenanceState(String humanReadableState) {
        mHumanReadableState = humanReadableState;
    }

    public String getHumanReadableState() {
        return mHumanReadableState;
    }
}
