/*
 * Checks update offers, both downloads and the upload of readings, against one Backend started for
 * the whole class. That backend serves an app package and a firmware bin written to a temp
 * directory. home() enters as a trial user, waits for the badge on the account tab, then opens
 * that tab; waitForDialog polls until an AlertDialog is showing. The firmware test fakes a patch,
 * reads its version, and drives HexDfuActivity through a DFU switch, a Bluetooth restart, the
 * packet transfer and a second restart. Each test's AppRun is finished after it, and the backend
 * stops after the last test.
 */
package com.drariro.ds01;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.drariro.ds01.main.HexDfuActivity;
import com.drariro.ds01.main.HomeMainActivity;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.user.LoginActivity;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.HexDfu;
import com.drariro.ds01.utils.dao.Temperature;
import com.drariro.ds01.utils.dao.User;
import com.roughike.bottombar.BottomBar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Update checks, both downloads and the upload, against the backend of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateUploadTest {
    /**
     * Static because startBackend starts it once for every test; the upload test reads its output.
     */
    private static Backend backend;
    private final AppRun app = new AppRun();

    @BeforeClass
    public static void startBackend() throws Exception {
        File dir = Files.createTempDirectory("releases").toFile();
        File apk = new File(dir, "ds01-2.9.apk");
        // 50000 zero bytes; the download tests compare the saved file's length with this.
        Files.write(apk.toPath(), new byte[50000]);
        File bin = new File(dir, "ds01-fw-1.2.0.bin");
        // 17 bytes, the value the firmware test finds at byte 1 of the last packet written.
        Files.write(bin.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
        backend = new Backend("app=" + apk + ":29:2.9", "hex=" + bin + ":120:1.2.0");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void tearDown() {
        app.finish();
    }

    private HomeMainActivity home() throws Exception {
        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.trial).performClick();
        final HomeMainActivity home = app.next(login);
        final BottomBar bar = (BottomBar) home.findViewById(R.id.bottomBar);
        // Waits until the tab at position 3 shows a badge count of 1, the badge that marks the
        // offered update, before opening the account tab.
        AppRun.waitFor(() -> bar.getTabAtPosition(3).getBadgeCount() == 1);
        home.findViewById(R.id.tab_self_item).performClick();
        AppRun.idle();
        return home;
    }

    private static AlertDialog waitForDialog() throws Exception {
        // Both checks are needed, because the latest dialog may be of another type or already
        // dismissed.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerAppIsBadgedOfferedAndDownloadedButNotInstalledWhenForeign() throws Exception {
        HomeMainActivity home = home();
        // The bottom row opens the app update offer, whose message names the release.
        home.findViewById(R.id.bottom).performClick();
        AlertDialog offer = waitForDialog();
        assertEquals("app 2.9", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ds01-2.9.apk");
        // The download ends with the downloadError toast, yet the whole 50000 bytes arrive and no
        // ACTION_VIEW install intent is started.
        AppRun.waitFor(() -> home.getString(R.string.downloadError).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50000, apk.length());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
    }

    @Test
    public void aDownloadThatEndsAfterTheAppClosedIsLeftAlone() throws Exception {
        HomeMainActivity home = home();
        home.findViewById(R.id.bottom).performClick();
        AlertDialog offer = waitForDialog();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ds01-2.9.apk");
        // Deleting any copy from an earlier test makes the length loop below wait for this
        // download.
        apk.delete();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the click runs now: the download's messages wait in the queue.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Polls up to 500 × 20 ms = 10 s for the full 50000 bytes, then sleeps 200 ms more so the
        // download's closing messages are queued before the app closes.
        for (int i = 0; i < 500 && apk.length() < 50000; i++) Thread.sleep(20);
        Thread.sleep(200);
        // The download's messages reach the account screen only after the app has closed.
        app.finish();
        assertEquals(50000, apk.length());
        // The messages that arrive after finish start no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void stoppingTheServiceUploadsTheSignedInUsersRows() throws Exception {
        // User 5 is saved, and refreshPrefrence reloads the settings so that user counts as signed
        // in.
        GreenUtils.saveUser(AppRun.session(), new User(5, "13900000005"));
        AppSettings.getInstance(AppRun.session()).refreshPrefrence();
        // Rows 1 and 2 belong to uid 5 and row 3 to uid 0. Row 2's 3712 is sent as 37.12 with
        // battery 84.
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(1, 1700000000000L, "2023-11-14", "AA:BB", 3650, 5, 85, false));
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(2, 1700000300000L, "2023-11-14", "AA:BB", 3712, 5, 84, false));
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(3, 1700000600000L, "2023-11-14", "AA:BB", 3700, 0, 84, false));

        // create, startCommand and destroy run one after another; the upload starts from stopping
        // the service.
        Robolectric.buildService(LeDataService.class).create().startCommand(0, 1).destroy();
        AppRun.waitFor(() -> {
            // Clearing the session on each poll makes load read the upload flag from the database
            // rather than from a cached entity.
            AppRun.session().clear();
            return AppRun.session().getTemperatureDao().load(2L).getIsUpload();
        });
        assertTrue(AppRun.session().getTemperatureDao().load(1L).getIsUpload());
        // Row 3 belongs to uid 0, so it is not uploaded.
        assertEquals(false, AppRun.session().getTemperatureDao().load(3L).getIsUpload());
        AppRun.waitFor(() -> backend.output.toString().contains("uid 5: 37.12 battery 84"));
    }

    private static void bluetoothTurned(int state) {
        // Sends the state change as the system would; idle then delivers it to the receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppRun.idle();
    }

    /**
     * The user allows Bluetooth to be turned on again when the update screen asks.
     */
    private static void allowBluetooth(HexDfuActivity dfu) {
        // The next activity started for result must be the Bluetooth enable request. The adapter
        // is turned on before the OK result, so the screen finds it enabled.
        ShadowActivity.IntentForResult ask = shadowOf(dfu).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(dfu).receiveResult(ask.intent, Activity.RESULT_OK, null);
        AppRun.idle();
    }

    @Test
    public void theFirmwareGoesToThePatchInPacketsWithAcksUntilSuccess() throws Exception {
        Patch patch = new Patch("C0:11:22:33:44:70");
        AppSettings.getInstance(AppRun.session()).setDeviceMac(patch.mac);
        AppSettings.getInstance(AppRun.session()).setDeviceType(1);
        HomeMainActivity home = home();
        app.startedService();
        patch.scan(Patch.advertisement(Patch.reading(3650, 90, 1)), -50);
        patch.connect(Patch.dataService());
        // The 0x20 record's value 110 becomes the stored hex version.
        patch.notifyData(LeDataService.CHARA2, Patch.frame(0, new int[]{0x20, 0, 110}, new int[]{0x0B, 0x0E, 0x42}, new int[]{0x1D, 0, 1}));
        assertEquals(110, AppSettings.getInstance(AppRun.session()).getHexVersion());

        home.findViewById(R.id.hexUpgrade).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        final HexDfuActivity dfu = app.next(home);
        AppRun.waitFor(() -> dfu.findViewById(R.id.startDfu).isEnabled());
        dfu.findViewById(R.id.startDfu).performClick();
        // The bin is downloaded, then the service asks the patch to switch to its DFU mode.
        AppRun.waitFor(() -> shadowOf(patch.gatt).getLatestWrittenBytes() != null && shadowOf(patch.gatt).getLatestWrittenBytes().length == 0);
        // The patch's reply frame puts the app in DFU mode, which AppSettings records.
        patch.notifyData(LeDataService.CHARA2, Patch.frame(1, new int[]{30, 0}));
        assertTrue(AppSettings.getInstance(AppRun.session()).getInDfuMode());
        // Bluetooth goes off: the link ends with no more callbacks, and the service is stopped.
        shadowOf(patch.gatt).setGattCallback(null);
        app.stopServices();
        bluetoothTurned(BluetoothAdapter.STATE_OFF);
        allowBluetooth(dfu);

        // The service comes back with the bin and finds the patch's DFU service.
        app.startedService();
        patch.scan(Patch.advertisement(Patch.reading(3650, 90, 1)), -50);
        // In the second session the patch offers the DFU service with these characteristics. The
        // address characteristic is read back as 8 zero bytes.
        UUID address = UUID.fromString("122e8cc0-8508-11e3-baa7-0800200c9a66"), ack = UUID.fromString("2bdc5760-8508-11e3-baa7-0800200c9a66");
        ShadowBluetoothGatt gatt = patch.connect(Patch.service(HexDfu.DFU_UUID_SERVICE, address,
                UUID.fromString("210f99f0-8508-11e3-baa7-0800200c9a66"), UUID.fromString("2691aa80-8508-11e3-baa7-0800200c9a66"), ack));
        patch.characteristic(HexDfu.DFU_UUID_SERVICE, address).setValue(new byte[8]);
        gatt.readIncomingCharacteristic(patch.characteristic(HexDfu.DFU_UUID_SERVICE, address));
        // After this ack, the last write is a 20-byte packet with 17 at byte 1 and 1 at byte 18.
        // The screen then shows write success and DFU mode is cleared.
        patch.notify(HexDfu.DFU_UUID_SERVICE, ack, new byte[]{0, 0, 0, 0});
        byte[] last = gatt.getLatestWrittenBytes();
        assertEquals(20, last.length);
        assertEquals(17, last[1]);
        assertEquals(1, last[18]);
        assertEquals(dfu.getString(R.string.dfu_write_success), AppRun.text(dfu, R.id.writeOver));
        assertFalse(AppSettings.getInstance(AppRun.session()).getInDfuMode());

        // Bluetooth goes off: the link ends with no more callbacks, and the service is stopped.
        shadowOf(patch.gatt).setGattCallback(null);
        app.stopServices();
        bluetoothTurned(BluetoothAdapter.STATE_OFF);
        allowBluetooth(dfu);
        // After the second Bluetooth restart, the screen reports the whole update as successful.
        assertEquals(dfu.getString(R.string.dfu_success), AppRun.text(dfu, R.id.dfuSuccess));
    }
}
