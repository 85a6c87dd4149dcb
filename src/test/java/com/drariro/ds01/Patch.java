/*
 * Test double for the thermometer patch, built on Robolectric's Bluetooth shadows. The constructor
 * makes the phone report an enabled LE radio and gets the patch's device. Static helpers build
 * advertisement bytes, 18-byte reading values, DS01 frames and GATT services. Instance methods
 * push these into the app's own callbacks. The order of use is scan with an advertisement, then
 * connect with the services, then notify values. connect stores the gatt that characteristic and
 * notify read, so both need connect first.
 */
package com.drariro.ds01;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import com.drariro.ds01.services.LeDataService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Plays the thermometer patch through Robolectric's Bluetooth shadows: its advertisements, its
 * GATT services and the frames it notifies.
 */
public class Patch {
    /**
     * The standard client characteristic configuration descriptor that GATT clients write to
     * switch notifications on.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final String mac;
    public final BluetoothDevice device;
    /**
     * Set by connect, and null until then.
     */
    public BluetoothGatt gatt;

    public Patch(String mac) {
        this.mac = mac;
        // The phone has a Bluetooth LE radio, and it is on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // connect later reads, from this device's shadow, the gatts the app opens on it.
        device = adapter.getRemoteDevice(mac);
    }

    /**
     * An advertisement with the patch's manufacturer data (company id 0xA7B8, little-endian).
     */
    public static byte[] advertisement(byte[] manufacturerValue) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A flags structure: length 2, type 0x01, value 0x06.
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        // The length counts the 0xFF type byte, the two company id bytes and the value. An 18-byte
        // reading gives 21, and write keeps only the low eight bits.
        out.write(manufacturerValue.length + 3);
        out.write(0xFF);
        out.write(0xB8);
        out.write(0xA7);
        out.write(manufacturerValue, 0, manufacturerValue.length);
        return out.toByteArray();
    }

    /**
     * The 18-byte value: reading (hundredths) at 13, battery at 15, count at 16.
     */
    public static byte[] reading(int hundredths, int battery, int count) {
        // Bytes 0 to 12 stay zero. Both 16-bit fields are big-endian, so 3650 hundredths is 0x0E,
        // 0x42.
        byte[] value = new byte[18];
        value[13] = (byte) (hundredths >> 8);
        value[14] = (byte) hundredths;
        value[15] = (byte) battery;
        value[16] = (byte) (count >> 8);
        value[17] = (byte) count;
        return value;
    }

    /**
     * A DS01 frame: A7 B8, the whole length, the type, then tag-length-value records.
     */
    public static byte[] frame(int type, int[]... records) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each record is passed as {tag, value bytes...}. It is written as the tag, a big-endian
        // two-byte length whose high byte is zero, then each value's low eight bits.
        for (int[] record : records) {
            body.write(record[0]);
            body.write(0);
            body.write(record.length - 1);
            for (int i = 1; i < record.length; i++) body.write(record[i]);
        }
        // The five header bytes plus the body. frame(0, {0x0A, 0x0E, 0x74}) has a 5-byte body and
        // length 10, giving A7 B8 00 0A 00 0A 00 02 0E 74.
        int length = body.size() + 5;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xA7);
        out.write(0xB8);
        out.write(length >> 8);
        out.write(length);
        out.write(type);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    public void scan(byte[] scanRecord, int rssi) {
        // Every LE scan callback the app registered gets the record as a result from this device.
        // The test then idles so the app's reaction runs before it continues.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, scanRecord);
        }
        AppRun.idle();
    }

    public static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            // Each characteristic allows read, write, notify and indicate, and carries the CCC
            // descriptor so notifications can be enabled on it.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * The DS01 data service with its two characteristics.
     */
    public static BluetoothGattService dataService() {
        return service(UUID.fromString(LeDataService.SERVICE), UUID.fromString(LeDataService.CHARA1), UUID.fromString(LeDataService.CHARA2));
    }

    /**
     * Answers the service's connection attempt (made half a second after the advertisement) and
     * offers the services.
     */
    public ShadowBluetoothGatt connect(BluetoothGattService... services) {
        // 600 ms covers the half-second delay. The last gatt opened for the device is taken, so
        // this must follow a scan that made the app connect. With no gatts, get(-1) throws.
        AppRun.idleFor(600);
        gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) shadow.addDiscoverableService(service);
        shadow.notifyConnection(mac);
        return shadow;
    }

    public BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        // Needs connect and the app's service discovery first. getService returns null for a
        // service that has not been discovered.
        return gatt.getService(service).getCharacteristic(characteristic);
    }

    /**
     * A notification of the value on the characteristic.
     */
    public void notify(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(service, characteristic);
        c.setValue(value);
        // Calls the app's own gatt callback as a received notification would, then idles so its
        // handling finishes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        AppRun.idle();
    }

    public void notifyData(String characteristic, byte[] value) {
        notify(UUID.fromString(LeDataService.SERVICE), UUID.fromString(characteristic), value);
    }
}
