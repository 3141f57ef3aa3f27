package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A UUID for this installation, made once from the device's ANDROID_ID (a random one when there
 * is none) and kept in the preferences, so it stays the same across launches.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID myUuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            myUuid = UUID.fromString(id);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            myUuid = androidId != null && !androidId.isEmpty()
                    ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                    : UUID.randomUUID();
            prefs.edit().putString(PREFS_DEVICE_ID, myUuid.toString()).commit();
        }
    }

    /**
     * The last 4 characters of the UUID, as the IMEI path keeps the last 4 of the device id.
     */
    public String getShortString() {
        String uuid = myUuid.toString();
        return uuid.substring(uuid.length() - 4);
    }
}
