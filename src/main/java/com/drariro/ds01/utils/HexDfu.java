/*
 * Uploads a firmware image to a Bluetooth LE device over GATT as a step-by-step exchange driven by
 * the app's GATT callbacks. onService must run first to bind the service and its four
 * characteristics. initBinFile then splits the file into 16-byte chunks and reads the address
 * characteristic. onRead answers with a size packet, onWrite turns on notifications on the ack
 * characteristic, and onDesWrite or onChanged starts streaming. writeValue sends one 20-byte
 * packet per call and the chain pauses after every eighth chunk until the device sends an
 * acknowledgement; progress reaches 101 when the upload is done.
 */
package com.drariro.ds01.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.drariro.ds01.services.LeDataService;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 蓝牙固件升级
 */
public class HexDfu {
    public static UUID DFU_UUID_SERVICE = UUID.fromString("8a97f7c0-8506-11e3-baa7-0800200c9a66");
    /**
     * Step markers held in currentStep; the logic here only compares them for equality.
     */
    private final static int WAIT_READ_ADDRESS = 0x2A5;
    private final static int WAIT_WRITE_INFO = 0xE4;
    private final static int WAIT_WRITE_VALUE = 0xDA;
    private UUID DFU_UUID_IMAGE_CHAR = UUID.fromString("122e8cc0-8508-11e3-baa7-0800200c9a66");
    private UUID DFU_UUID_IMAGE = UUID.fromString("210f99f0-8508-11e3-baa7-0800200c9a66");
    private UUID DFU_UUID_BIN = UUID.fromString("2691aa80-8508-11e3-baa7-0800200c9a66");
    private UUID DFU_UUID_SEQNUM = UUID.fromString("2bdc5760-8508-11e3-baa7-0800200c9a66");


    private BluetoothGattService dfuService;
    private BluetoothGattCharacteristic addressChara, ackChara, infoChara, binChara;

    /**
     * One read buffer reused for every chunk, so each chunk is copied out with Arrays.copyOf
     * before the next read.
     */
    byte[] buffer = new byte[16];

    LinkedList<byte[]> binFiles = new LinkedList<>();

    int imageSize = 0;

    public HexDfu() {
        currentStep = 0;
        imageSize = 0;
        currentIndex = 0;

    }

    /**
     * Enables notifications by writing ENABLE_NOTIFICATION_VALUE to the characteristic's first
     * descriptor, so the characteristic needs at least one descriptor or get(0) throws; the write
     * result comes back through onDesWrite.
     */
    public static void setCharacteristicNotification(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (characteristic != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptors().get(0);
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(clientConfig);
            }
        }

    }

    private BluetoothGatt dfuGatt;

    /**
     * 设置GATT
     */
    public boolean onService(BluetoothGatt mBluetoothGatt) {
        // Returns true only when the service and the address characteristic are both found; the
        // other three characteristics may still be null.
        dfuGatt = mBluetoothGatt;
        dfuService = mBluetoothGatt.getService(DFU_UUID_SERVICE);
        boolean result = false;
        if (dfuService != null) {
            addressChara = dfuService.getCharacteristic(DFU_UUID_IMAGE_CHAR);
            infoChara = dfuService.getCharacteristic(DFU_UUID_IMAGE);
            binChara = dfuService.getCharacteristic(DFU_UUID_BIN);
            ackChara = dfuService.getCharacteristic(DFU_UUID_SEQNUM);
            if (addressChara != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * currentStep selects which callback acts, and currentIndex is the index of the next chunk
     * writeValue will send.
     */
    int currentStep = 0;
    int currentIndex = 0;


    /**
     * Resets the upload state and reloads the chunks; if anything throws, the error is only
     * printed and no read request is issued.
     */
    public void initBinFile(String path) {
        System.out.println("##" + path);
        try {
            startWrite = false;
            binFiles.clear();
            imageSize = 0;
            currentIndex = 0;
            DataInputStream reader = new DataInputStream(new FileInputStream(path));
            int len = 0;
            // Each chunk is as long as that read returned; a 1000-byte file read in full blocks
            // gives 62 chunks of 16 bytes and one of 8.
            while ((len = reader.read(buffer)) != -1) {
                binFiles.add(Arrays.copyOf(buffer, len));
                imageSize += len;
            }
            reader.close();
            currentStep = WAIT_READ_ADDRESS;
            // Starts the exchange; the value comes back through onRead.
            dfuGatt.readCharacteristic(addressChara);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onRead(BluetoothGattCharacteristic characteristic) {
        if (currentStep == WAIT_READ_ADDRESS) {
            byte[] val = characteristic.getValue();
            // Values that are not exactly 8 bytes are ignored, so the exchange stays at
            // WAIT_READ_ADDRESS.
            if (val != null && val.length == 2 * 4) {
                byte data[] = new byte[4 + 4 + 1];
                data[0] = 0x08;
                data[data.length - 1] = 0x10;

                data[7] = 0x05;
                data[6] = 0x00;
                data[5] = 0x00;

                // Bytes 1 to 4 hold imageSize low byte first: 1000 (0x03E8) gives E8 03 00 00.
                data[4] = (byte) (0xFF & (imageSize >> (3 * 8)));
                data[3] = (byte) (0xFF & (imageSize >> (2 * 8)));
                data[2] = (byte) (0xFF & (imageSize >> (1 * 8)));
                data[1] = (byte) (0xFF & (imageSize));

                // The step is set before the write so that onWrite treats this write's completion
                // as the info step.
                currentStep = WAIT_WRITE_INFO;
                infoChara.setValue(data);
                dfuGatt.writeCharacteristic(infoChara);

                System.out.println("READ:" + LeDataService.bytesToStr(characteristic.getValue()));
            }
        }

    }

    private boolean startWrite = false;

    public void onDesWrite(BluetoothGattDescriptor descriptor) {
        // Reacts only to descriptor writes on the ack characteristic and shares startWrite with
        // onChanged, so the first such event only arms the flag and the second starts streaming.
        if (descriptor != null && ackChara != null && (descriptor.getCharacteristic().getUuid().equals(ackChara.getUuid()))) {
            if (!startWrite) {//第一次打开
                startWrite = true;
            } else {
                //从头开始
                currentStep = WAIT_WRITE_VALUE;
                progress = 0;
                //开始发数据
                writeValue();
            }
        }
    }

    private int progress = 0;

    /**
     * A 4-byte notification while no chunk has been sent follows the same two-event start as
     * onDesWrite. After that, a 4-byte notification whose bytes 2 and 3 are zero sends the next
     * group, and a 9-byte notification with the checked marker bytes sets progress to 101.
     */
    public int onChanged(BluetoothGattCharacteristic characteristic) {
        byte val[] = characteristic.getValue();
        if (val.length == 4 && (currentIndex == 0)) {//开始写
            if (!startWrite) {//第一次打开
                startWrite = true;
            } else {
                //从头开始
                currentStep = WAIT_WRITE_VALUE;
                progress = 0;
                //开始发数据
                writeValue();
            }
        } else if (val.length == 4) {
            if ((0xFF & val[3]) == 0x00 && (0xFF & val[2]) == 0x00) {//继续写
                writeValue();
            }
        } else if (val.length == 9) {
            if ((0xFF & val[0]) == 0xA7 && (0xFF & val[5]) == 0x1E && (val[8] & 0xFF) == 0x01) {//完了
                progress = 101;
            }
        }
        return progress;
    }

    /**
     * While still at WAIT_WRITE_INFO, any write completion turns on notifications on the ack
     * characteristic. Later, each completed chunk write chains the next one until currentIndex
     * reaches a multiple of 8.
     */
    public int onWrite(BluetoothGattCharacteristic characteristic) {
        if (WAIT_WRITE_INFO == currentStep) {
            setCharacteristicNotification(dfuGatt, ackChara, true);
        } else if (characteristic.getUuid().equals(DFU_UUID_BIN)) {
            //如果当前是8的倍数，就不要写了
            if (currentIndex % 8 != 0) {
                writeValue();
            }
        }
        return progress;
    }

    /**
     * 写值
     */
    private void writeValue() {
        // Packet layout: byte 0 checksum, bytes 1 to 16 chunk data (a short final chunk is padded
        // with 0xFF), byte 17 end-of-group flag, bytes 18 and 19 the chunk index low byte first.
        if (currentIndex < binFiles.size()) {
            byte[] vals = binFiles.get(currentIndex++);
            byte result[] = new byte[16 + 3 + 1];
            //初始化字节变成0xFF
            if (vals.length != 16) {
                Arrays.fill(result, (byte) 0xFF);
            }
            System.arraycopy(vals, 0, result, 1, vals.length);
            //8的整数倍的时候，标志置为0x01
            result[17] = (byte) (currentIndex % 8 == 0 ? 1 : 0);
            // currentIndex has already been incremented, so the index written is that of the chunk
            // being sent; the eighth chunk gives flag 1 and index bytes 07 00.
            result[18] = (byte) ((currentIndex - 1) & 0xFF);
            result[19] = (byte) (((currentIndex - 1) >> 8) & 0xFF);

            // XOR of the whole array, taken before byte 0 is overwritten with the result.
            byte head = 0x00;
            for (int i = 0; i < result.length; i++) {
                head ^= result[i];
            }
            result[0] = head;
            // Progress uses the index just sent, so chunk 32 of 63 gives (31/63)*100 = 49; 101 is
            // the finished marker returned to the callers.
            binChara.setValue(result);
            dfuGatt.writeCharacteristic(binChara);
            //算进度
            progress = (int) (((float) (currentIndex - 1) / binFiles.size()) * 100f);
            //如果当前是8的倍数
            if (currentIndex % 8 == 0 && currentIndex == binFiles.size()) {
                System.out.println("发完了:整数");
                //这里发完了
                //如果文件大小正好是8的倍数
                progress = 101;
            }

        } else {
            System.out.println("发完了");
            //这里发完了
            progress = 101;
        }
    }
}
