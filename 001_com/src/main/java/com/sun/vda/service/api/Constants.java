/*
 * Joins nine constant interfaces, so each constant is reachable as Constants.NAME.
 */
package com.sun.vda.service.api;

public class Constants implements CommonConstants, VCConstants, VBConstants,
        UserDirConstants, PoolConstants, JobMgrConstants, GlobalConstants,
        HVConstants, TSConstants {
}
