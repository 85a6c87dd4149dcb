/*
 * Holds one settings row: a text key, which is the table's primary key and cannot be null, and a
 * text value that may be null.
 */
package com.drariro.ds01.utils.dao;

/**
 * Entity mapped to table "SETTING_MAP".
 */
public class SettingMap {

    private String key;
    private String value;

    public SettingMap() {
    }

    public SettingMap(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
