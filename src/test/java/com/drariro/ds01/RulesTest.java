/*
 * Robolectric tests of the byte-level and storage rules: BleParse frame joining and tag parsing,
 * history sample times, the HexDfu transfer, GreenUtils queries and upload encoding, and unit,
 * signing and count conversions. Each parsed BleParse packet reaches the test through a callback
 * that appends its SparseArray to results, so tests count and index that list. HexDfu is driven by
 * DfuPeer, which records each characteristic write and hands the writes back in order. Frames and
 * GATT services come from Patch's static helpers.
 */
package com.drariro.ds01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.BleParse;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.HexDfu;
import com.drariro.ds01.utils.TransformUtil;
import com.drariro.ds01.utils.dao.Temperature;
import com.drariro.ds01.utils.dao.User;
import com.drariro.ds01.utils.volleyEntry.TokenJsonRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One entry per packet the parser reports, in arrival order.
     */
    private final List<SparseArray<Object>> results = new ArrayList<>();

    /**
     * Each call asks getInstance with a fresh random UUID and points the callback at results.
     */
    private BleParse parser() {
        return BleParse.getInstance(UUID.randomUUID(), AppSettings.getInstance(AppRun.session()))
                .setCallBack((uuid, objs) -> results.add(objs));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void bleParseJoinsFragmentsParsesWholeFirstFragmentsDropsNoiseAndResetsOnOverflow() {
        BleParse parse = parser();
        // Ten bytes: A7 B8, length 10, type 0, then tag 0x0A with value 0x0E74, which is 3700.
        byte[] frame = Patch.frame(0, new int[]{0x0A, 0x0E, 0x74});
        // Six bytes hold the header and length but not the whole frame, so nothing is reported
        // until the remaining four arrive.
        parse.checkArray(Arrays.copyOf(frame, 6));
        assertTrue(results.isEmpty());
        parse.checkArray(Arrays.copyOfRange(frame, 6, frame.length));
        assertEquals(1, results.size());
        assertEquals(3700, results.get(0).get(BleParse.TAG_TEMPE_NOW));

        // A chunk that starts with a whole frame is parsed even with two stray bytes after it.
        parse.checkArray(concat(frame, new byte[]{1, 2}));
        assertEquals(2, results.size());

        // A record with no A7 B8 header in front is dropped.
        parse.checkArray(new byte[]{0x0A, 0, 2, 0x0E, 0x74});
        assertEquals(2, results.size());

        // This header claims a 512-byte frame (0x0200) and stays pending. The next 1020-byte chunk
        // overruns it, the parser starts over, and the frame at that chunk's start is reported.
        parse.checkArray(new byte[]{(byte) 0xA7, (byte) 0xB8, 2, 0, 0, 0x0A, 0, 2});
        parse.checkArray(concat(frame, new byte[1010]));
        assertEquals(3, results.size());
    }

    @Test
    public void parsePkgTagStopsAtAZeroLengthAndKeepsRecordsBeforeATruncatedOne() {
        // Records are tag, two-byte length, value. The 0x0B record has length zero, so parsing
        // stops there and the 0x0C record is never read.
        SparseArray<byte[]> tags = BleParse.parsePkgTag(new byte[]{0x0A, 0, 2, 1, 0x2C, 0x0B, 0, 0, 0x0C, 0, 1, 5});
        assertEquals(1, tags.size());
        assertArrayEquals(new byte[]{1, 0x2C}, tags.get(0x0A));
        // The 0x0E record claims five bytes but only one follows, so it is dropped and the 0x0A
        // record before it is kept.
        tags = BleParse.parsePkgTag(new byte[]{0x0A, 0, 2, 1, 0x2C, 0x0E, 0, 5, 1});
        assertEquals(1, tags.size());
        // Bytes are read big-endian: 0x01, 0x2C is 300.
        assertEquals(300, parser().bytesToInteger(tags.get(0x0A)));
        assertEquals(0x123456, parser().bytesToInteger(new byte[]{0x12, 0x34, 0x56}));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void historySamplesAreFiveMinutesApartBeforeNowLessTheOffsetSkippingEmptyOnes() {
        long before = System.currentTimeMillis();
        // Tag 0x0B holds four two-byte samples: 0x0E42 = 3650, 0xFFFF, 0x00FF and 0x0E4C = 3660.
        // Tag 0x1D gives 20, the last sample's index. Tag 0x0D gives 30, an offset in seconds.
        parser().checkArray(Patch.frame(0, new int[]{0x0B, 0x0E, 0x42, 0xFF, 0xFF, 0x00, 0xFF, 0x0E, 0x4C},
                new int[]{0x1D, 0, 20}, new int[]{0x0D, 0, 30}));
        List<Temperature> samples = (List<Temperature>) results.get(0).get(BleParse.TAG_TEMPE_HISTORY);
        // The middle two samples are left out, but the indexes still count them, so the kept ones
        // are 17 and 20.
        assertEquals(2, samples.size());
        assertEquals(17, samples.get(0).getSTAMPINDEX());
        assertEquals(3650, samples.get(0).getValue());
        assertEquals(20, samples.get(1).getSTAMPINDEX());
        assertEquals(3660, samples.get(1).getValue());
        long start = samples.get(0).getTimeStamp();
        // Sample 17 lies four five-minute steps plus 30 s before the parse, so sample 20 lies one
        // step before now less the offset. The bounds use the clock read on each side of the
        // parse.
        assertTrue(start >= before - 4 * 300000 - 30000 && start <= System.currentTimeMillis() - 4 * 300000 - 30000);
        assertEquals(start + 3 * 300000, samples.get(1).getTimeStamp());
    }

    /**
     * Plays the DFU side of the patch: records what HexDfu writes and hands the writes back.
     */
    private static class DfuPeer extends BluetoothGattCallback {
        final List<byte[]> written = new ArrayList<>();
        /**
         * Writes waiting for confirmWrites to hand them to HexDfu, oldest first.
         */
        final List<BluetoothGattCharacteristic> unconfirmed = new ArrayList<>();
        HexDfu dfu;
        /**
         * The value returned by the last onWrite.
         */
        int progress;

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The same characteristic object takes each later value, so the bytes are copied when
            // recorded.
            written.add(c.getValue().clone());
            unconfirmed.add(c);
        }

        /**
         * Confirms the writes one after another, as the radio does after each has gone out.
         */
        void confirmWrites() {
            while (!unconfirmed.isEmpty()) progress = dfu.onWrite(unconfirmed.remove(0));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            // Descriptor confirmations go straight back to HexDfu.
            dfu.onDesWrite(d);
        }
    }

    @Test
    public void hexDfuSendsTheSizeThenChecksummedPacketsInBatchesOfEightUntilDone() throws Exception {
        // address is read to start the transfer. Changes on ack ask for each batch.
        UUID address = UUID.fromString("122e8cc0-8508-11e3-baa7-0800200c9a66"), ack = UUID.fromString("2bdc5760-8508-11e3-baa7-0800200c9a66");
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:62"));
        DfuPeer peer = new DfuPeer();
        peer.dfu = new HexDfu();
        shadowOf(gatt).setGattCallback(peer);
        shadowOf(gatt).addDiscoverableService(Patch.service(HexDfu.DFU_UUID_SERVICE, address,
                UUID.fromString("210f99f0-8508-11e3-baa7-0800200c9a66"), UUID.fromString("2691aa80-8508-11e3-baa7-0800200c9a66"), ack));
        gatt.discoverServices();
        // onService must find the DFU service once discovery has run.
        assertTrue(peer.dfu.onService(gatt));
        // 309 bytes: 19 full 16-byte packets and one of 5, so 20 packets in all.
        byte[] image = new byte[16 * 19 + 5];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        File bin = File.createTempFile("image", ".bin");
        Files.write(bin.toPath(), image);
        peer.dfu.initBinFile(bin.getPath());

        BluetoothGattCharacteristic addressChara = gatt.getService(HexDfu.DFU_UUID_SERVICE).getCharacteristic(address);
        // Reading eight zero bytes starts the transfer. The first write carries the image size,
        // 309 = 0x0135, little-endian in its second and third bytes.
        addressChara.setValue(new byte[8]);
        peer.dfu.onRead(addressChara);
        peer.confirmWrites();
        assertArrayEquals(new byte[]{8, 0x35, 1, 0, 0, 0, 0, 5, 0x10}, peer.written.get(0));

        BluetoothGattCharacteristic ackChara = gatt.getService(HexDfu.DFU_UUID_SERVICE).getCharacteristic(ack);
        ackChara.setValue(new byte[]{0, 0, 0, 0});
        // Each ack change sends one batch: 8 packets, 8 more, then the last 4. With the size
        // write, that makes 9, 17 and 21 writes.
        for (int batch = 0; batch < 3; batch++) {
            peer.dfu.onChanged(ackChara);
            peer.confirmWrites();
            assertEquals(batch < 2 ? 1 + 8 * (batch + 1) : 21, peer.written.size());
        }
        // The final confirmation returns 101.
        assertEquals(101, peer.progress);
        for (int k = 0; k < 20; k++) {
            // Packet k is write k + 1, since write 0 is the size.
            byte[] packet = peer.written.get(k + 1);
            assertEquals(20, packet.length);
            byte[] data = Arrays.copyOfRange(image, 16 * k, Math.min(image.length, 16 * k + 16));
            byte[] padded = Arrays.copyOf(data, 16);
            if (data.length < 16) Arrays.fill(padded, data.length, 16, (byte) 0xFF);
            // Bytes 1 to 16 carry the data, with the short last packet padded with 0xFF.
            assertArrayEquals(padded, Arrays.copyOfRange(packet, 1, 17));
            // The flag is 1 on every eighth packet. Packet 20 is not a multiple of eight, so the
            // flag is 0.
            assertEquals((k + 1) % 8 == 0 ? 1 : 0, packet[17]);
            // Bytes 18 and 19 are the packet index, little-endian.
            assertEquals(k, (packet[18] & 0xFF) | (packet[19] & 0xFF) << 8);
            // Byte 0 is the XOR of bytes 1 to 19, starting from 0xFF for the short packet and from
            // 0 otherwise.
            byte check = data.length < 16 ? (byte) 0xFF : 0;
            for (int i = 1; i < 20; i++) check ^= packet[i];
            assertEquals(check, packet[0]);
        }
    }

    @Test
    public void greenUtilsFiltersOrdersAndEncodesTheUsersRows() {
        // Saving a second user leaves one row, the later one, and the refreshed settings report
        // its id 9.
        GreenUtils.saveUser(AppRun.session(), new User(3, "first"));
        GreenUtils.saveUser(AppRun.session(), new User(9, "second"));
        assertEquals(1, AppRun.session().getUserDao().loadAll().size());
        AppSettings.getInstance(AppRun.session()).refreshPrefrence();
        assertEquals(9, AppSettings.getInstance(AppRun.session()).getUid());

        // Row 1's time is 0x12345678 whole seconds plus 999 ms.
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(1, 0x12345678 * 1000L + 999, "2026-01-02", "AA", 300, 9, 0x155, false));
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(2, 1000, "2026-01-02", "AA", 3700, 9, 80, false));
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(3, 2000, "2026-01-02", "AA", 3800, 4, 80, false));
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(4, 3000, "2026-01-03", "AA", 3900, 9, 80, false));
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(5, 4000, "2026-01-02", "BB", 3600, 9, 80, false));

        // Only rows 1 and 2 are returned. Row 3's sixth argument is 4 rather than 9, row 4's date
        // string is the range end, and row 5 has another MAC. Row 2 (time 1000) comes before row
        // 1, the later time.
        List<Temperature> day = GreenUtils.getTemperature(AppRun.session(), "2026-01-02", "2026-01-03", "AA");
        assertEquals(2, day.size());
        assertEquals(2, day.get(0).getSTAMPINDEX());
        assertEquals(1, day.get(1).getSTAMPINDEX());
        // An empty MAC gives null, not an empty list.
        assertNull(GreenUtils.getTemperature(AppRun.session(), "2026-01-02", "2026-01-02", ""));
        // Row 1 has the largest timestamp.
        assertEquals(1, GreenUtils.getLastTemperaturePoint(AppRun.session()).getSTAMPINDEX());

        AppRun.session().clear();
        GreenUtils.Upload upload = GreenUtils.getUnUploadTemperature(AppRun.session());
        byte[] data = (byte[]) field(upload, "data");
        // Four records of 7 bytes: the value as two big-endian bytes, the low byte of the seventh
        // argument (0x155 gives 0x55), and whole seconds as four big-endian bytes.
        assertEquals(4 * 7, data.length);
        assertArrayEquals(new byte[]{1, 0x2C, 0x55, 0x12, 0x34, 0x56, 0x78}, Arrays.copyOf(data, 7));
        // Row 2: 3700 is 0E 74, then 80, then 1000 ms as 1 second.
        assertArrayEquals(new byte[]{0x0E, 0x74, 80, 0, 0, 0, 1}, Arrays.copyOfRange(data, 7, 14));
    }

    /**
     * Reads a private field declared on the owner's own class. Any failure becomes an
     * AssertionError, so the test fails there.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void conversionsSignaturesAndRowKeys() throws Exception {
        // 36.6 × 1.8 + 32 is 97.88, and the expected 97.9 is that value to one decimal place. The
        // reverse conversion is compared unrounded.
        assertEquals(97.9f, TransformUtil.Celsius2Fahrenheit(36.6f), 0);
        assertEquals((97.9f - 32) / 1.8f, TransformUtil.FahrenheitCelsius(97.9f), 0);

        HashMap<String, String> param = new HashMap<>();
        param.put("b", "x y");
        param.put("a", "1");
        HashMap<String, String> signed = TokenJsonRequest.calcSign(param);
        // A retried request signs its map again; the first sign is not part of the second.
        signed = TokenJsonRequest.calcSign(signed);
        // The expected signing text: keys in sorted order (a, appkey, b, timestamp), each followed
        // by its value, with the space in b encoded as +, and the same string at both ends. It has
        // no sign entry.
        String text = "YOUR_APP_SECRETa1appkeyYOUR_APP_IDbx+ytimestamp" + signed.get("timestamp") + "YOUR_APP_SECRET";
        // MD5 as 32 uppercase hex digits, zero-padded on the left.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        assertEquals(md5, signed.get("sign"));

        LeDataService.macAddress = "0A:0B:0C:0D:0E:0F";
        // The first two MAC bytes give 0x0A0B = 2571, so the count becomes 2571 × 10000 + 5 =
        // 25710005.
        assertEquals((0x0A * 256 + 0x0B) * 10000L + 5, LeDataService.calcCountByMac(5));
        // The field is static, so it is cleared and later code sees no MAC. With null, the count
        // is returned unchanged.
        LeDataService.macAddress = null;
        assertEquals(5, LeDataService.calcCountByMac(5));
    }
}
