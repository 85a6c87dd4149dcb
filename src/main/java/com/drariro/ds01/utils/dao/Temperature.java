/*
 * Holds one temperature reading as a plain mutable object that TemperatureDao writes to and reads
 * from the TEMPERATURE table, one field per column.
 */
package com.drariro.ds01.utils.dao;

/**
 * Entity mapped to table "TEMPERATURE".
 */
public class Temperature {

    /**
     * Primary key stored as _id; after an insert TemperatureDao overwrites it with the new row id.
     */
    private long STAMPINDEX;
    private long TimeStamp;
    /**
     * Day and MAC are the only fields that may be null; they map to nullable TEXT columns, and DAY
     * carries an index.
     */
    private String Day;
    private String MAC;
    private int Value;
    private int Uid;
    private int Battery;
    /**
     * The false default only holds for the no-argument constructor, since the full constructor
     * assigns it; the table stores it as 0 or 1.
     */
    private boolean isUpload = false;

    public Temperature() {
    }

    public Temperature(long STAMPINDEX, long TimeStamp, String Day, String MAC, int Value, int Uid, int Battery, boolean isUpload) {
        this.STAMPINDEX = STAMPINDEX;
        this.TimeStamp = TimeStamp;
        this.Day = Day;
        this.MAC = MAC;
        this.Value = Value;
        this.Uid = Uid;
        this.Battery = Battery;
        this.isUpload = isUpload;
    }

    public boolean getIsUpload() {
        return isUpload;
    }

    public void setIsUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public int getBattery() {
        return Battery;
    }

    public void setBattery(int Battery) {
        this.Battery = Battery;
    }

    public int getValue() {
        return Value;
    }

    public void setValue(int Value) {
        this.Value = Value;
    }

    public String getDay() {
        return Day;
    }

    public void setDay(String Day) {
        this.Day = Day;
    }

    public long getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(long TimeStamp) {
        this.TimeStamp = TimeStamp;
    }

    public int getUid() {
        return Uid;
    }

    public void setUid(int Uid) {
        this.Uid = Uid;
    }

    public long getSTAMPINDEX() {
        return STAMPINDEX;
    }

    public void setSTAMPINDEX(long STAMPINDEX) {
        this.STAMPINDEX = STAMPINDEX;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

}
