/*
 * Drives the home screen and LeDataService end to end through Robolectric's Bluetooth shadows,
 * using Patch to feed scan results, connections and characteristic notifications. Most tests go
 * through connectedHome or thermometerHome, which store the bound device in AppSettings before
 * launching and then run the service the app started. Results are read back from the database, the
 * home views, the notification manager, the media player, the GATT writes and the service's fields
 * through reflection. tearDown finishes what AppRun started and restores the default locale, which
 * one test changes.
 */
package com.drariro.ds01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGattService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.drariro.ds01.main.DeviceListActivity;
import com.drariro.ds01.main.HomeMainActivity;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.user.LoginActivity;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.dao.Temperature;
import com.drariro.ds01.view.TempeBall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;

/**
 * The patch played through the Bluetooth shadows, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final AppRun app = new AppRun();
    /**
     * Set by connectedHome; the reflection helpers read the service's private fields from this
     * instance.
     */
    private LeDataService service;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Captured when the test instance is built, so tearDown can undo Locale.setDefault calls made
     * by a test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        app.finish();
        Locale.setDefault(locale);
    }

    private AppSettings settings() {
        return AppSettings.getInstance(AppRun.session());
    }

    /**
     * Enters home through the trial button, so no account or backend is needed.
     */
    private HomeMainActivity home() throws Exception {
        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.trial).performClick();
        return app.next(login);
    }

    /**
     * The home screen with a bound DS01 patch that the service has connected to.
     */
    private HomeMainActivity connectedHome(Patch patch) throws Exception {
        // The mac and device type are stored before launch so that the service started from home
        // looks for this patch.
        settings().setDeviceMac(patch.mac);
        settings().setDeviceType(1);
        HomeMainActivity home = home();
        service = app.startedService();
        // The patch advertises a reading before the connection is made; that reading becomes the
        // row checked in the advertisement test.
        patch.scan(Patch.advertisement(Patch.reading(3650, 90, 1)), -50);
        patch.connect(Patch.dataService());
        assertTrue(LeDataService.isConnected);
        return home;
    }

    /**
     * Advances the main looper three seconds of simulated time so that work posted within that
     * span has run before the ring value is read.
     */
    private static float ball(HomeMainActivity home) {
        AppRun.idleFor(3000);
        return ((TempeBall) home.findViewById(R.id.tempBall)).getRingValue();
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when there is
     * none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 1010101.
        return shadowOf(manager).getNotification(1010101);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void theDeviceListListsPatchesByRssiAndBindingOneStartsTheService() throws Exception {
        Patch weak = new Patch("C0:11:22:33:44:01");
        Patch strong = new Patch("C0:11:22:33:44:02");
        Patch other = new Patch("C0:11:22:33:44:03");
        HomeMainActivity home = home();
        home.findViewById(R.id.tab_self_item).performClick();
        AppRun.idle();
        home.findViewById(R.id.bindDevice).performClick();
        DeviceListActivity list = app.next(home);
        // The patches advertise at -80 and -40; the third device has the strongest signal, -30,
        // but sends only a flags record.
        weak.scan(Patch.advertisement(Patch.reading(3650, 90, 1)), -80);
        strong.scan(Patch.advertisement(Patch.reading(3650, 90, 1)), -40);
        other.scan(new byte[]{2, 0x01, 0x06}, -30);
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recyclerView);
        // Measuring and laying out the list makes it create child views, which getChildAt needs.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // Only the two patches are listed, the stronger one first.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals(strong.mac, AppRun.text(recycler.getChildAt(0), R.id.device_address));

        // Tapping a row stores its mac and device type 1, closes the list and starts the service.
        recycler.getChildAt(0).performClick();
        assertEquals(strong.mac, settings().getDeviceMac());
        assertEquals(1, settings().getDeviceType());
        assertTrue(list.isFinishing());
        app.startedService();

        // Unbinding from the account screen clears the device and stops the service.
        home.findViewById(R.id.bindDevice).performClick();
        AppRun.idle();
        // The second option of the dialog opened by bindDevice unbinds the device.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1);
        AppRun.idle();
        // Unbinding clears the stored mac, shows "none" and stops the service.
        assertEquals("", settings().getDeviceMac());
        assertEquals(home.getString(R.string.none), AppRun.text(home, R.id.showDevice));
        assertEquals(LeDataService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void advertisementsAndTheGattSessionFillTheDatabaseTheBallAndTheBattery() throws Exception {
        Patch patch = new Patch("C0:11:22:33:44:55");
        HomeMainActivity home = connectedHome(patch);
        // Rows from the live stream are keyed by the mac's first two bytes times 10000 plus a
        // counter: (192 * 256 + 17) * 10000 = 491690000, and the advertised counter 1 gives row
        // 491690001.
        long base = (0xC0 * 256 + 0x11) * 10000L;
        assertEquals(3650, AppRun.session().getTemperatureDao().load(base + 1).getValue());
        assertEquals(36.5f, ball(home), 0.001);

        // The service asked for the history on the second characteristic; it comes back there.
        patch.notifyData(LeDataService.CHARA2, Patch.frame(0, new int[]{0x0B, 0x0E, 0x42, 0x0E, 0x4C}, new int[]{0x1D, 0, 10}));
        // Rows that come back on the second characteristic are stored under their plain counters 9
        // and 10, without the prefix.
        assertEquals(3650, AppRun.session().getTemperatureDao().load(9L).getValue());
        assertEquals(3660, AppRun.session().getTemperatureDao().load(10L).getValue());

        // A frame on the first characteristic updates the row keyed base + 11, the ball and the
        // battery label together.
        patch.notifyData(LeDataService.CHARA1, Patch.frame(0, new int[]{0x0A, 0x0E, 0x74}, new int[]{0x0E, 85}, new int[]{0x1D, 0, 11}));
        Temperature current = AppRun.session().getTemperatureDao().load(base + 11);
        assertEquals(3700, current.getValue());
        assertEquals(85, current.getBattery());
        assertEquals(37.0f, ball(home), 0.001);
        assertEquals("85%", AppRun.text(home, R.id.batt));

        patch.notifyData(LeDataService.CHARA1, Patch.frame(0, new int[]{0x0A, 0x0E, 0x42}, new int[]{0x0E, 85}, new int[]{0x1D, 0, 12}));
        // A later lower reading moves the ball back down.
        assertEquals(36.5f, ball(home), 0.001);

        // After the link drops, the patch's next advertisement is read again.
        shadowOf(patch.gatt).notifyDisconnection(patch.mac);
        patch.scan(Patch.advertisement(Patch.reading(3720, 84, 13)), -50);
        assertEquals(3720, AppRun.session().getTemperatureDao().load(base + 13).getValue());
    }

    /**
     * Counts the "startLeReceiver" messages logged under tag DS01, which are taken as scan starts.
     */
    private static int scansStarted() {
        int started = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DS01")) {
            if ("startLeReceiver".equals(item.msg)) started++;
        }
        return started;
    }

    @Test
    public void afterTheLinkFallsSilentTheScanIsRestartedOnce() throws Exception {
        Patch patch = new Patch("C0:11:22:33:44:5C");
        connectedHome(patch);
        shadowOf(patch.gatt).notifyDisconnection(patch.mac);
        // The last RSSI reading came eleven seconds ago; the service's timer looks every five.
        Field rssiTime = LeDataService.class.getDeclaredField("lastRssiTime");
        rssiTime.setAccessible(true);
        rssiTime.set(service, System.currentTimeMillis() - 11000);
        int before = scansStarted();
        // Waits up to 300 * 20 ms = 6 s for the first restart, which the five-second check should
        // produce.
        for (int i = 0; i < 300 && scansStarted() == before; i++) Thread.sleep(20);
        // A further 5.5 s covers one more check period, so a second restart would be counted.
        Thread.sleep(5500);
        assertEquals(before + 1, scansStarted());
    }

    @Test
    public void aThresholdSetOnTheAccountScreenIsWrittenToThePatchAndItsReplyStored() throws Exception {
        // With a German locale the label uses a decimal comma, which the second part of the test
        // reads back.
        Locale.setDefault(Locale.GERMANY);
        Patch patch = new Patch("C0:11:22:33:44:56");
        HomeMainActivity home = connectedHome(patch);
        home.findViewById(R.id.tab_self_item).performClick();
        AppRun.idle();
        home.findViewById(R.id.high_set).performClick();
        AppRun.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker holds tenths, so 377 stands for 37.7.
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(377);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        ShadowBluetoothGatt gatt = shadowOf(patch.gatt);
        // Confirming the picker writes this frame to the patch; the stored high value changes only
        // once the reply arrives.
        assertArrayEquals(new byte[]{(byte) 0xA7, (byte) 0xB8, 0, 10, 1, 0x1A, 0, 2, 0x0E, (byte) 0xBA}, gatt.getLatestWrittenBytes());

        // The patch's reply is what sets the stored high value to 37.7.
        patch.notifyData(LeDataService.CHARA2, Patch.frame(0, new int[]{0x1A, 0x0E, 0xBA}));
        assertEquals(37.7f, settings().getHighValue(), 0.001);

        // The label set in a locale with a decimal comma opens the picker again at its value.
        home.findViewById(R.id.high_set).performClick();
        AppRun.idle();
        // Reopening the picker parses the comma-formatted label back to 377.
        assertEquals(377, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).getValue());
    }

    @Test
    public void aHighReadingSoundsTheAlarmOncePerDurationAndTheNotificationTapStopsIt() throws Exception {
        // Gives every data source a 2000 ms duration so that the shadow player can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Patch patch = new Patch("C0:11:22:33:44:57");
        // An upper alarm limit of 37.5 makes the reading sent below trigger the alarm.
        settings().setAlarmMaxValue(37.5f);
        HomeMainActivity home = connectedHome(patch);
        patch.notifyData(LeDataService.CHARA1, Patch.frame(0, new int[]{0x0A, 0x0F, 0x0A}, new int[]{0x0E, 80}, new int[]{0x1D, 0, 2}));
        assertEquals(home.getString(R.string.alarm_showing_title), notification().extras.getString(Notification.EXTRA_TITLE));
        MediaPlayer player = player();
        assertTrue(player.isPlaying());

        patch.notifyData(LeDataService.CHARA1, Patch.frame(0, new int[]{0x0A, 0x0F, 0x14}, new int[]{0x0E, 80}, new int[]{0x1D, 0, 3}));
        // A second high reading keeps the same player instead of creating another one.
        assertEquals(player, player());
        // The notification text then reports, through hadAlarmIn, an alarm within "5 minutes".
        assertEquals(String.format(home.getString(R.string.hadAlarmIn), "5 minutes"), text(notification()));

        // Sending the notification's intent stops the sound and brings the launcher's login
        // activity to the front.
        notification().contentIntent.send();
        AppRun.idle();
        assertFalse(player.isPlaying());
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), front.getComponent().getClassName());
    }

    @Test
    public void aRingtoneThatCannotBeReadSoundsTheBundledAlarm() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The stored ringtone is kept as "uri,name", and the shadow player throws IOException for
        // this uri.
        Uri gone = Uri.parse("content://media/internal/audio/media/404");
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, gone), new IOException("gone"));
        settings().setRingtone(gone + ",Gone");
        Patch patch = new Patch("C0:11:22:33:44:5A");
        settings().setAlarmMaxValue(37.5f);
        connectedHome(patch);
        patch.notifyData(LeDataService.CHARA1, Patch.frame(0, new int[]{0x0A, 0x0F, 0x0A}, new int[]{0x0E, 80}, new int[]{0x1D, 0, 2}));
        // A player still plays even though the chosen ringtone cannot be read.
        assertTrue(player().isPlaying());
    }

    private MediaPlayer player() throws Exception {
        // Reads the service's private mediaPlayer field.
        Field field = LeDataService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    @Test
    public void aLowReadingVibratesWhenThatIsTheWay() throws Exception {
        Patch patch = new Patch("C0:11:22:33:44:58");
        // Alarm way 1 makes the alarm vibrate; a reading below the lower limit is sent next.
        settings().setAlarmWay(1);
        connectedHome(patch);
        patch.notifyData(LeDataService.CHARA1, Patch.frame(0, new int[]{0x0A, 0x0D, 0xAC}, new int[]{0x0E, 80}, new int[]{0x1D, 0, 2}));
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // A battery alarm from the patch raises the low-battery dialog.
        patch.notifyData(LeDataService.CHARA1, Patch.frame(0, new int[]{0x2A, 1}));
        assertEquals(context.getString(R.string.lowPower), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The home screen with a bound thermometer of the other kind, connected with its services.
     */
    private HomeMainActivity thermometerHome(Patch patch, BluetoothGattService... services) throws Exception {
        settings().setDeviceMac(patch.mac);
        // Device type 0 is the thermometer kind; it advertises an empty payload and connects with
        // whatever services the test passes in.
        settings().setDeviceType(0);
        HomeMainActivity home = home();
        app.startedService();
        patch.scan(Patch.advertisement(new byte[0]), -50);
        patch.connect(services);
        return home;
    }

    @Test
    public void aHealthThermometerIndicationSavesARowAndItsBatteryIsRead() throws Exception {
        UUID thermometer = LeDataService.UUID_TEMPE_SE, battery = LeDataService.UUID_TEMPE_BATT;
        Patch patch = new Patch("C0:11:22:33:44:59");
        HomeMainActivity home = thermometerHome(patch, Patch.service(thermometer, LeDataService.UUID_TEMPE_SE_CHARA),
                Patch.service(battery, LeDataService.UUID_TEMPE_BATT_CHARA));
        ShadowBluetoothGatt gatt = shadowOf(patch.gatt);
        // Right after connecting, the last bytes written to the GATT are {2, 0}.
        assertArrayEquals(new byte[]{2, 0}, gatt.getLatestWrittenBytes());

        patch.notify(thermometer, LeDataService.UUID_TEMPE_SE_CHARA, new byte[]{0, 0x74, 0x0E, 0, (byte) 0xFE, 2});
        // unique fails if more than one row exists, so the indication stored exactly one row.
        Temperature row = AppRun.session().getTemperatureDao().queryBuilder().unique();
        assertNotNull(row);
        assertEquals(3700, row.getValue());
        assertEquals(37.0f, ball(home), 0.001);

        // The battery value is set on the characteristic and delivered as a read result, then
        // shown as "77%".
        patch.characteristic(battery, LeDataService.UUID_TEMPE_BATT_CHARA).setValue(new byte[]{77});
        gatt.readIncomingCharacteristic(patch.characteristic(battery, LeDataService.UUID_TEMPE_BATT_CHARA));
        AppRun.idle();
        assertEquals("77%", AppRun.text(home, R.id.batt));
    }

    @Test
    public void aThermometerWithOnlyItsBatteryAndAPhoneWithoutBluetoothAreBorne() throws Exception {
        Patch patch = new Patch("C0:11:22:33:44:5B");
        // Connecting succeeds with only the battery service present.
        HomeMainActivity home = thermometerHome(patch, Patch.service(LeDataService.UUID_TEMPE_BATT, LeDataService.UUID_TEMPE_BATT_CHARA));
        assertTrue(LeDataService.isConnected);

        // With Bluetooth reported as unsupported, the first bind option opens the device list, and
        // pressing scan leaves the button on its startScan label.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        home.findViewById(R.id.tab_self_item).performClick();
        AppRun.idle();
        home.findViewById(R.id.bindDevice).performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        DeviceListActivity list = app.next(home);
        list.findViewById(R.id.scanBtn).performClick();
        assertEquals(list.getString(R.string.startScan), AppRun.text(list, R.id.scanBtn));
    }
}
