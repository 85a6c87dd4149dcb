package com.drariro.ds01.utils;

import android.util.SparseArray;

/**
 * Reads an advertisement's length-type-data structures (Bluetooth Core Specification, vol. 3,
 * part C, section 11).
 */
public class BLEAdvertisementParser {
    private static final int TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    public static class AdvInfo {
        /**
         * Manufacturer-specific data by company id, without the id's two bytes.
         */
        public SparseArray<byte[]> manufacturerData = new SparseArray<>();
        /**
         * Integer.MIN_VALUE when the advertisement has none.
         */
        public int txPowerLevel = Integer.MIN_VALUE;
    }

    public static AdvInfo parseFromBytes(byte[] scanRecord) {
        AdvInfo info = new AdvInfo();
        if (scanRecord == null) {
            return info;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos++] & 0xFF;
            // A zero length pads the rest; a structure that runs past the end is dropped.
            if (length == 0 || pos + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos] & 0xFF;
            int data = pos + 1;
            int dataLength = length - 1;
            if (type == TYPE_TX_POWER_LEVEL && dataLength >= 1) {
                info.txPowerLevel = scanRecord[data];
            } else if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength >= 2) {
                int companyId = ((scanRecord[data + 1] & 0xFF) << 8) | (scanRecord[data] & 0xFF);
                byte[] value = new byte[dataLength - 2];
                System.arraycopy(scanRecord, data + 2, value, 0, value.length);
                info.manufacturerData.put(companyId, value);
            }
            pos += length;
        }
        return info;
    }
}
