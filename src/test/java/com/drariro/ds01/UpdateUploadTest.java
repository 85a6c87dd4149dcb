package com.drariro.ds01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.drariro.ds01.main.HexDfuActivity;
import com.drariro.ds01.main.HomeMainActivity;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.user.LoginActivity;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.GreenUtils;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Update checks, both downloads and the upload, against the backend of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateUploadTest {
    private static Backend backend;
    private final AppRun app = new AppRun();

    @BeforeClass
    public static void startBackend() throws Exception {
        File dir = Files.createTempDirectory("releases").toFile();
        File apk = new File(dir, "ds01-2.9.apk");
        Files.write(apk.toPath(), new byte[50000]);
        File bin = new File(dir, "ds01-fw-1.2.0.bin");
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
        LeDataService.isConnected = false;
    }

    private HomeMainActivity home() throws Exception {
        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.trial).performClick();
        final HomeMainActivity home = app.next(login);
        final BottomBar bar = (BottomBar) home.findViewById(R.id.bottomBar);
        AppRun.waitFor(() -> bar.getTabAtPosition(3).getBadgeCount() == 1);
        home.findViewById(R.id.tab_self_item).performClick();
        AppRun.idle();
        return home;
    }

    private static AlertDialog waitForDialog() throws Exception {
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerAppIsBadgedOfferedAndDownloadedButNotInstalledWhenForeign() throws Exception {
        HomeMainActivity home = home();
        home.findViewById(R.id.bottom).performClick();
        AlertDialog offer = waitForDialog();
        assertEquals("app 2.9", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ds01-2.9.apk");
        AppRun.waitFor(() -> home.getString(R.string.downloading).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50000, apk.length());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
    }

    @Test
    public void theFirmwareCheckOpensTheUpdateScreenWhichDownloadsTheImage() throws Exception {
        AppSettings.getInstance(AppRun.session()).setDeviceType(1);
        LeDataService.isConnected = true;
        HomeMainActivity home = home();
        home.findViewById(R.id.hexUpgrade).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        final HexDfuActivity dfu = app.next(home);
        AppRun.waitFor(() -> dfu.findViewById(R.id.startDfu).isEnabled());
        assertEquals(String.format(dfu.getString(R.string.new_version), "1.2.0"), AppRun.text(dfu, R.id.new_version));

        dfu.findViewById(R.id.startDfu).performClick();
        AppRun.waitFor(() -> {
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (sent.getIntExtra(LeDataService.KEY_TASK, 0) == LeDataService.KEY_VALUE_START_UPDATE) return true;
            }
            return false;
        });
        assertTrue(AppRun.text(dfu, R.id.downloadBin).contains("%"));
        assertEquals(17, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ds01-fw-1.2.0.bin").length());
    }

    @Test
    public void stoppingTheServiceUploadsTheSignedInUsersRows() throws Exception {
        GreenUtils.saveUser(AppRun.session(), new User(5, "13900000005"));
        AppSettings.getInstance(AppRun.session()).refreshPrefrence();
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(1, 1700000000000L, "2023-11-14", "AA:BB", 3650, 5, 85, false));
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(2, 1700000300000L, "2023-11-14", "AA:BB", 3712, 5, 84, false));
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(3, 1700000600000L, "2023-11-14", "AA:BB", 3700, 0, 84, false));

        Robolectric.buildService(LeDataService.class).create().startCommand(0, 1).destroy();
        AppRun.waitFor(() -> {
            AppRun.session().clear();
            return AppRun.session().getTemperatureDao().load(2L).getIsUpload();
        });
        assertTrue(AppRun.session().getTemperatureDao().load(1L).getIsUpload());
        assertEquals(false, AppRun.session().getTemperatureDao().load(3L).getIsUpload());
        AppRun.waitFor(() -> backend.output.toString().contains("uid 5: 37.12 battery 84"));
    }
}
