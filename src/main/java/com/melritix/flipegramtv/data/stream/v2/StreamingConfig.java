/*
 * Holds the fixed segment sizes, cache limits, proxy port and timeouts for V2 streaming as static
 * constants, and reads and writes four user settings kept in one private SharedPreferences file.
 * Every getter and setter reaches that file through getPrefs, so a setter's value is what the
 * matching getter returns next, and an unset key falls back to the default written into each
 * getter. All members are static, and INSTANCE carries no state.
 */
package com.melritix.flipegramtv.data.stream.v2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * V2 streaming constants and stored preferences.
 *
 * Disk cache size is user-adjustable. V2 is on by default.
 */
public final class StreamingConfig {

    private StreamingConfig() {}

    public static final StreamingConfig INSTANCE = new StreamingConfig();

    public static final String TAG = "StreamingV2";

    // --- Segments ---
    public static final long SEGMENT_SIZE_BYTES = 8L * 1024 * 1024;
    /**
     * Prebuffer target ahead of playback.
     */
    public static final int PREBUFFER_SEGMENTS_AHEAD = 6;
    /**
     * Seven segments of 8 MiB each give 58,720,256 bytes, one segment more than the six-segment
     * prebuffer target.
     */
    public static final long KEEP_AHEAD_WINDOW_BYTES = 7L * SEGMENT_SIZE_BYTES;
    /** Threshold below which fetches get urgent priority. */
    public static final long URGENT_PRIORITY_THRESHOLD_BYTES = 20L * 1024 * 1024;

    // --- Cache ---
    public static final long DEFAULT_MAX_DISK_CACHE_BYTES = 128L * 1024 * 1024;
    /** 48 MB hot playback window. */
    public static final long DEFAULT_MAX_RAM_CACHE_BYTES = 48L * 1024 * 1024;
    public static final long MIN_STORAGE_REQUIRED_V2_BYTES = 120L * 1024 * 1024;
    public static final long TDLIB_LOCAL_MAX_BYTES = 128L * 1024 * 1024;

    // --- Proxy ---
    public static final int SERVER_PORT_V2 = 8081;
    public static final int DEMAND_READ_MAX_RETRIES = 2;
    public static final long DEMAND_READ_TIMEOUT_MS = 10_000L;
    public static final long KEEP_AHEAD_TIMEOUT_MS = 25_000L;

    // --- SharedPreferences ---
    private static final String PREFS_NAME = "teveflipe_streaming_v2_prefs";
    /** V2 on by default. */
    private static final String KEY_V2_ENABLED = "pref_streaming_v2_enabled";

    /**
     * The setting is stored as whole megabytes, and getMaxDiskCacheBytes converts it to bytes.
     */
    private static final String KEY_MAX_DISK_CACHE_MB = "pref_v2_max_disk_cache_mb";
    private static final String KEY_V2_STATS_ENABLED = "pref_streaming_v2_stats_enabled";
    private static final String KEY_TDLIB_STORAGE_GUARD_ENABLED = "pref_v2_tdlib_storage_guard_enabled";

    /**
     * MODE_PRIVATE limits the file to this app. Android hands back one cached instance per file
     * name, so calling this on every access does not reread the file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Maximum disk segment cache in bytes. User-adjustable; default 96 MB. */
    public static long getMaxDiskCacheBytes(Context context) {
        // A stored 200 becomes 200 * 1024 * 1024 = 209,715,200 bytes. The 1024L operands make the
        // product a long, so values of 2048 MB or more do not overflow int.
        int mb = getPrefs(context).getInt(KEY_MAX_DISK_CACHE_MB, 96);
        return mb * 1024L * 1024L;
    }

    public static void setMaxDiskCacheBytes(Context context, int megabytes) {
        // apply updates the in-memory copy at once and writes to disk in the background, so the
        // getter sees the new size straight away.
        getPrefs(context).edit().putInt(KEY_MAX_DISK_CACHE_MB, megabytes).apply();
    }

    public static boolean isTdlibStorageGuardEnabled(Context context) {
        // Default OFF.
        return getPrefs(context).getBoolean(KEY_TDLIB_STORAGE_GUARD_ENABLED, false);
    }

    public static void setTdlibStorageGuardEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_TDLIB_STORAGE_GUARD_ENABLED, enabled).apply();
    }

    public static boolean isV2Enabled(Context context) {
        // A missing key yields true, so V2 stays on until false is stored.
        return getPrefs(context).getBoolean(KEY_V2_ENABLED, true);
    }

    public static void setV2Enabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_V2_ENABLED, enabled).apply();
    }

    public static boolean isV2StatsEnabled(Context context) {
        // Stats stay off unless they are explicitly enabled.
        return getPrefs(context).getBoolean(KEY_V2_STATS_ENABLED, false);
    }

    public static void setV2StatsEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_V2_STATS_ENABLED, enabled).apply();
    }
}
