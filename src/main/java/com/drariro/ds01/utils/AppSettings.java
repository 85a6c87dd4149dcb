/*
 * Keeps an in-memory map of the settings table, plus the stored user, and serves typed getters
 * from that map with fixed defaults. Each setter first writes through the matching GreenUtils call
 * and then updates the map. Reads never touch the database until refreshPrefrence reloads
 * everything. getInstance hands out one shared object and rebuilds it whenever a different
 * DaoSession is passed.
 */
package com.drariro.ds01.utils;

import com.drariro.ds01.utils.dao.DaoSession;
import com.drariro.ds01.utils.dao.SettingMap;
import com.drariro.ds01.utils.dao.User;

import java.util.HashMap;

/**
 * The app's settings and the signed-in user, read from the database and written back through
 * GreenUtils. One instance is shared for a database session.
 */
public class AppSettings {
    /**
     * Tied to one DaoSession; it is replaced, not updated, when the session changes.
     */
    private static AppSettings instance;

    private final DaoSession daoSession;
    /**
     * Values are kept as the strings stored in the table, keyed by setting name such as alarm_min.
     */
    private HashMap<String, String> values = new HashMap<>();
    private User user;

    private AppSettings(DaoSession daoSession) {
        this.daoSession = daoSession;
        refreshPrefrence();
    }

    public static synchronized AppSettings getInstance(DaoSession daoSession) {
        // The comparison is by identity, so passing a new session object, even for the same
        // database, drops the old cache and reads storage again.
        if (instance == null || instance.daoSession != daoSession) {
            instance = new AppSettings(daoSession);
        }
        return instance;
    }

    /**
     * Reads the stored settings and user again.
     */
    public void refreshPrefrence() {
        // Fills a fresh map and swaps it in at the end, so the old values stay in place until the
        // whole table has been read.
        HashMap<String, String> read = new HashMap<>();
        for (SettingMap settingMap : GreenUtils.getSettings(daoSession)) {
            read.put(settingMap.getKey(), settingMap.getValue());
        }
        values = read;
        user = GreenUtils.getUser(daoSession);
    }

    private String get(String key, String def) {
        String value = values.get(key);
        return value == null ? def : value;
    }

    private int getInt(String key, int def) {
        try {
            // The default goes through the same parse as a stored value, so a missing key and a
            // non-numeric one both give def.
            return Integer.parseInt(get(key, def + ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private float getFloat(String key, float def) {
        try {
            // For def 36 the fallback text is "36.0", which parses back to 36; a stored "abc" also
            // falls back to 36.
            return Float.parseFloat(get(key, def + ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The stored user's uid; 0, the trial user, when none is stored.
     */
    public int getUid() {
        return user == null ? 0 : user.getUid();
    }

    public String getUserName() {
        return user == null ? null : user.getNickName();
    }

    public String getDeviceMac() {
        // No default: gives null when no device has been saved.
        return values.get("device_mac");
    }

    public void setDeviceMac(String mac) {
        // The database is written before the map, so if the write throws, the cached value stays
        // unchanged.
        GreenUtils.setDeviceMac(daoSession, mac);
        values.put("device_mac", mac);
    }

    public int getDeviceType() {
        return getInt("device_type", 0);
    }

    public void setDeviceType(int type) {
        GreenUtils.setDeviceType(daoSession, type);
        values.put("device_type", type + "");
    }

    /**
     * 0 is Celsius, 1 Fahrenheit.
     */
    public int getAlarmUnit() {
        return getInt("tempe_unit", 0);
    }

    public void setAlarmUnit(int unit) {
        GreenUtils.setTempeUnit(daoSession, unit);
        values.put("tempe_unit", unit + "");
    }

    public float getAlarmMinValue() {
        return getFloat("alarm_min", 36);
    }

    public void setAlarmMinValue(float min) {
        GreenUtils.setAlarmMin(daoSession, min);
        values.put("alarm_min", min + "");
    }

    public float getAlarmMaxValue() {
        return getFloat("alarm_max", 38);
    }

    public void setAlarmMaxValue(float max) {
        GreenUtils.setAlarmMax(daoSession, max);
        values.put("alarm_max", max + "");
    }

    public boolean isAlarmEnable() {
        // A missing value means enabled. Only the exact text "1" counts as on, so "true" would
        // read as off.
        return "1".equals(get("alarm_enable", "1"));
    }

    public void setAlarmEnable(boolean enable) {
        GreenUtils.setAlarmEnable(daoSession, enable);
        values.put("alarm_enable", enable ? "1" : "0");
    }

    /**
     * 0 plays a sound, 1 vibrates.
     */
    public int getAlarmWay() {
        return getInt("alarm_ways", 0);
    }

    public void setAlarmWay(int way) {
        GreenUtils.setAlarmWay(daoSession, way);
        values.put("alarm_ways", way + "");
    }

    /**
     * An index into R.array.alarm_duration_value.
     */
    public int getAlarmDuration() {
        return getInt("alarm_duration", 0);
    }

    public void setAlarmDuration(int duration) {
        GreenUtils.setAlarmDuration(daoSession, duration);
        values.put("alarm_duration", duration + "");
    }

    /**
     * An index into R.array.interval.
     */
    public int getSaveIntervalIndex() {
        return getInt("save_interval", 0);
    }

    public void setSaveIntervalIndex(int index) {
        GreenUtils.setSaveInterval(daoSession, index);
        values.put("save_interval", index + "");
    }

    public int getHexVersion() {
        return getInt("hex_version", 0);
    }

    public void setHexVersion(int version) {
        GreenUtils.setHexVersion(daoSession, version);
        values.put("hex_version", version + "");
    }

    public boolean getInDfuMode() {
        // Unlike alarm_enable, a missing value here reads as false.
        return "1".equals(values.get("dfuMode"));
    }

    public void setInDfuMode(boolean flag) {
        GreenUtils.setInDfuMode(daoSession, flag);
        values.put("dfuMode", flag ? "1" : "0");
    }

    public void setLastAlarmTime(long time) {
        GreenUtils.setLastAlarmTime(daoSession, time);
        values.put("lastTime", time + "");
    }

    /**
     * Takes "uri,title"; an empty uri stands for the bundled sound.
     */
    public void setRingtone(String ringtone) {
        GreenUtils.setCommonValue(daoSession, "ringtone", ringtone);
        values.put("ringtone", ringtone + "");
    }

    public String getRingtone() {
        String ringtone = get("ringtone", "");
        int comma = ringtone.indexOf(',');
        return comma < 0 ? ringtone : ringtone.substring(0, comma);
    }

    public String getRingtoneTitle() {
        String ringtone = get("ringtone", "");
        int comma = ringtone.indexOf(',');
        // Takes everything after the first comma, so a title may itself hold commas. With no comma
        // the title is empty.
        return comma < 0 ? "" : ringtone.substring(comma + 1);
    }

    public float getHighValue() {
        // These three levels are separate from alarm_min and alarm_max; each has its own key and
        // default.
        return getFloat("setHighValue", 38);
    }

    public void setHighValue(float value) {
        GreenUtils.setHighValue(daoSession, value);
        values.put("setHighValue", value + "");
    }

    public float getNorValue() {
        return getFloat("setNorValue", 37);
    }

    public void setNorValue(float value) {
        GreenUtils.setNorValue(daoSession, value);
        values.put("setNorValue", value + "");
    }

    public float getLowValue() {
        return getFloat("setLowValue", 36);
    }

    public void setLowValue(float value) {
        GreenUtils.setLowValue(daoSession, value);
        values.put("setLowValue", value + "");
    }
}
