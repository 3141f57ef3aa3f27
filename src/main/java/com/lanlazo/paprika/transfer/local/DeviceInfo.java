/*
 * Fills a device description from the Build constants and the context's package name, then writes
 * it into a request's JSON with the osType it inherits, under four snake_case keys.
 */
package com.lanlazo.paprika.transfer.local;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes this device in the device/create and device/update requests.
 */
public class DeviceInfo extends LocalInfoBase {
    private String osVersion, model, packageName;

    public static DeviceInfo fromContext(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // RELEASE is the user-visible version string, not the numeric SDK level.
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.model = Build.MODEL;
        deviceInfo.packageName = context.getPackageName();
        return deviceInfo;
    }

    @Override
    public final void fillJson(JSONObject json) throws JSONException {
        // Null fields are omitted by org.json.
        json.put("os_type", osType);
        json.put("os_version", osVersion);
        json.put("model", model);
        json.put("package_name", packageName);
    }
}
