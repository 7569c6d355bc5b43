/*
 * Adapts the push SDK's device values for analytics. The id is looked up with the analytics
 * session's context and then cached for the life of the process.
 */
package com.valnetec.analyse;

/**
 * Device values for the analytics SDK, taken from the push SDK's DeviceInfo. The device id is
 * computed once and kept.
 */
public final class DeviceInfo {
    private static String deviceId = null;

    /**
     * Synchronized, so concurrent first calls compute the id once. The analytics session's context
     * must be available before the first call.
     */
    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = com.valnetec.push.service.DeviceInfo.getUniqueId(AnalyseSession.getContext());
        }
        return deviceId;
    }

    public static String getOsVersion() {
        return com.valnetec.push.service.DeviceInfo.getOsVersion();
    }
}
