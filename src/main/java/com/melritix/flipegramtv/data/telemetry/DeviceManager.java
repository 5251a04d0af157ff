/*
 * Supplies a short device identifier, generated once and then served from shared preferences, and
 * a readable device description taken from build constants; only getDeviceId touches stored state.
 */
package com.melritix.flipegramtv.data.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

import kotlin.text.StringsKt;

public final class DeviceManager {
    public static final int $stable = 0;

    public static final DeviceManager INSTANCE = new DeviceManager();

    private static final String KEY_DEVICE_ID = "tf_device_id";

    private static final String PREFS_NAME = "teveflipe_device_prefs";

    private DeviceManager() {
    }

    public final String getDeviceId(Context context) {
        String deviceId;
        String capitalize;
        // A stored non-blank id wins; a blank or missing one is regenerated.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String stringOrNull = prefs.getString(KEY_DEVICE_ID, null);
        if (stringOrNull != null) {
            if (!StringsKt.isBlank(stringOrNull)) {
                return stringOrNull;
            }
        }
        // Any failure here is handled like a missing ANDROID_ID.
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception unused) {
            deviceId = null;
        }
        // Ultimos 6 caracteres del ANDROID_ID, o 6 de un UUID aleatorio si no hay
        if (deviceId != null) {
            // E.g. an id of "a1b2c3d4" yields "b2c3d4" and finally "TF-B2C3D4"; ids shorter than
            // six characters are used whole.
            String suffix = deviceId.substring(deviceId.length() - Math.min(6, deviceId.length()));
            capitalize = suffix;
        } else {
            String uuid = UUID.randomUUID().toString();
            capitalize = StringsKt.take(uuid, 6);
        }
        String uppercase = capitalize.toUpperCase(Locale.ROOT);
        String newId = "TF-" + uppercase;
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_DEVICE_ID, newId).apply();
        return newId;
    }

    /**
     * Uppercases only the first letter of the manufacturer, e.g. "vendor", model "X1" and release
     * "12" give "Vendor X1 (Android 12)"; an empty manufacturer is left empty.
     */
    public final String getDeviceInfoString() {
        String str = Build.MANUFACTURER;
        String str3 = null;
        if (str.length() > 0) {
            String substring = str.substring(0, 1);
            String uppercase = substring.toUpperCase(Locale.ROOT);
            String substring2 = str.substring(1);
            str3 = uppercase + substring2;
        }
        if (str3 == null) {
            str3 = str;
        }
        return str3 + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
