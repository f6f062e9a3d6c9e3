package org.welvavio.mobile;

/**
 * Small values kept on this device only (not in the database, so they survive sign-out).
 */
public interface DeviceSettings {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);
}
