/*
 * Drives the account tab of HomeMainActivity under Robolectric and checks that each setting
 * control writes AppSettings and updates the screen. Each test enters as a trial user through
 * openAccount, which sets home. It then taps rows, list dialogs, the ringtone sheet or the range
 * bar, and reads values back from AppSettings and the views. choose and saveRingtone act on the
 * latest dialog ShadowDialog reports, so they only work after openAccount. The AppRun each test
 * launches is finished in tearDown.
 */
package com.drariro.ds01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.drariro.ds01.main.HomeMainActivity;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.user.LoginActivity;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.DateUtil;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.dao.Temperature;
import com.drariro.ds01.view.RangeSeekBar;
import com.drariro.ds01.view.TempeBall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The account screen's settings, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppRun and tearDown
     * finishes only that one.
     */
    private final AppRun app = new AppRun();
    /**
     * Set by openAccount and null until then, so every helper that reads views needs openAccount
     * first.
     */
    private HomeMainActivity home;

    @After
    public void tearDown() {
        app.finish();
    }

    /**
     * Fetched on every call from the current session, so asserts read whatever instance
     * AppSettings.getInstance gives for it at that moment.
     */
    private AppSettings settings() {
        return AppSettings.getInstance(AppRun.session());
    }

    /**
     * Tapping trial enters without an account, and app.next gives the activity that login started.
     * The last idle lets the tab switch's queued work run before any view is read.
     */
    private void openAccount() throws Exception {
        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.trial).performClick();
        home = app.next(login);
        home.findViewById(R.id.tab_self_item).performClick();
        AppRun.idle();
    }

    /**
     * row is the view id of a setting row and which is the position in its list dialog. The click
     * goes through the dialog's list view, as a tap would. The second idle lets the choice's
     * handler finish before the test reads settings.
     */
    private void choose(int row, int which) {
        home.findViewById(row).performClick();
        AppRun.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        AppRun.idle();
    }

    /**
     * The ring value of the temperature ball, in the unit the screen shows.
     */
    private float ball() {
        return ((TempeBall) home.findViewById(R.id.tempBall)).getRingValue();
    }

    @Test
    public void pickersStoreTheirChoiceAndTheUnitConvertsOnlyOnARealChange() throws Exception {
        // The reading carries the device's MAC, and 3650 shows as 36.5 once the tab opens.
        settings().setDeviceMac("C0:11:22:33:44:60");
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(1, System.currentTimeMillis(), DateUtil.getToday(), "C0:11:22:33:44:60", 3650, 0, 90, false));
        openAccount();
        assertEquals(36.5f, ball(), 0.001);

        // 36.5 °C gives 36.5 × 9/5 + 32 = 97.7 °F. Picking index 1 again leaves 97.7, so the value
        // converts only on a real change. Going back to 0 gives 36.5 again, within 0.01 for float
        // rounding.
        choose(R.id.choseUnit, 1);
        assertEquals(1, settings().getAlarmUnit());
        assertEquals("℉", AppRun.text(home, R.id.showUnit));
        assertEquals(97.7f, ball(), 0.001);
        choose(R.id.choseUnit, 1);
        assertEquals(97.7f, ball(), 0.001);
        choose(R.id.choseUnit, 0);
        assertEquals(36.5f, ball(), 0.01);

        // Way index 1 hides bellSourceBox.
        choose(R.id.choseWay, 1);
        assertEquals(1, settings().getAlarmWay());
        assertEquals(View.GONE, home.findViewById(R.id.bellSourceBox).getVisibility());
        // The stored value is the list index, not a time: index 3 stores 3 while the label reads 1
        // hour.
        choose(R.id.choseDuration, 3);
        assertEquals(3, settings().getAlarmDuration());
        assertEquals("1 hour", AppRun.text(home, R.id.showAlarmDuration));
        choose(R.id.choseSave, 2);
        assertEquals(2, settings().getSaveIntervalIndex());

        // The switch starts enabled, since one click turns alarms off. The change is also
        // broadcast as ACTION_CTRL, checked against the last broadcast sent.
        home.findViewById(R.id.switchAlarm).performClick();
        assertFalse(settings().isAlarmEnable());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(LeDataService.ACTION_CTRL, sent.getAction());

        // Each setting is read back from the database.
        settings().refreshPrefrence();
        assertEquals(3, settings().getAlarmDuration());
        assertFalse(settings().isAlarmEnable());
    }

    /**
     * Opens the ringtone sheet, taps the row to preview it and saves it.
     */
    private Dialog saveRingtone(int row) {
        // Every source reports a 2000 ms length and no preparation delay, so the shadow
        // MediaPlayer can prepare a preview.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        home.findViewById(R.id.bellSourceBox).performClick();
        AppRun.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = (RecyclerView) sheet.findViewById(R.id.recyclerView);
        // A RecyclerView makes its child rows only when laid out, so it is measured and laid out
        // at 480 by 800; otherwise getChildAt gives null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Row 0 is the default entry; when Media is registered, row 1 is its internal ringtone.
        rows.getChildAt(row).performClick();
        sheet.findViewById(R.id.save).performClick();
        AppRun.idle();
        return sheet;
    }

    @Test
    public void theRingtoneSheetSavesThePickedRow() throws Exception {
        openAccount();
        Dialog sheet = saveRingtone(0);
        // The default row saves an empty uri and the def string as its title.
        assertEquals("", settings().getRingtone());
        assertEquals(home.getString(R.string.def), settings().getRingtoneTitle());
        assertEquals(home.getString(R.string.def), AppRun.text(home, R.id.bellSource));
        assertFalse(sheet.isShowing());
    }

    /**
     * The phone's media store, with one internal ringtone.
     */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().contains("internal")) cursor.addRow(new Object[]{7, "Bell", "Bell", "bell"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aRingtoneThatCannotBeReadPreviewsNothingAndIsStillSaved() throws Exception {
        // The uri built from the row's id 7 fails to open in the shadow MediaPlayer, so the
        // preview fails, yet the save still stores that uri.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("content://media/internal/audio/media/7")), new IOException("gone"));
        Robolectric.setupContentProvider(Media.class, "media");
        openAccount();
        saveRingtone(1);
        assertEquals("content://media/internal/audio/media/7", settings().getRingtone());
        assertEquals("Bell", AppRun.text(home, R.id.bellSource));
    }

    /**
     * Drags the thumb nearest the first x to the second, on a bar laid out 720 wide.
     */
    private void dragRangeBar(int from, int to) {
        // Laid out 720 by 48 so that touch x maps onto the bar's values; y 30 lies within that
        // height. Down, move and up share one timestamp.
        RangeSeekBar bar = (RangeSeekBar) home.findViewById(R.id.rangeBar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 720, 48);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 30, 0));
    }

    @Test
    public void draggingTheRangeBarSavesTheLimitsHalfASecondLater() throws Exception {
        openAccount();
        // The high thumb starts at 38 of 35..42; it is dragged to the right end.
        dragRangeBar(400, 719);
        // At 100 ms the old 38 is still stored; by 600 ms the new limit is saved, so the save
        // waits until some time between 100 and 600 ms after release.
        AppRun.idleFor(100);
        assertEquals(38f, settings().getAlarmMaxValue(), 0);
        AppRun.idleFor(500);
        assertEquals(42f, settings().getAlarmMaxValue(), 0);
        // Only the high thumb moved, so the low limit keeps its 36.
        assertEquals(36f, settings().getAlarmMinValue(), 0);
    }

    @Test
    public void limitsDraggedInFahrenheitAreStoredInCelsius() throws Exception {
        openAccount();
        choose(R.id.choseUnit, 1);
        // The high thumb is dragged to 105.6 of 95.0..107.6 Fahrenheit.
        dragRangeBar(598, 598);
        AppRun.idleFor(600);
        // 105.6 °F is stored as (105.6 − 32) × 5/9 = 40.89 °C, while the low limit stays at its
        // Celsius value of 36.
        assertEquals(40.89f, settings().getAlarmMaxValue(), 0.01);
        assertEquals(36f, settings().getAlarmMinValue(), 0.01);
        // Reopening the tab in Fahrenheit, then switching back, keeps the limits in Celsius.
        home.findViewById(R.id.tab_home).performClick();
        AppRun.idle();
        home.findViewById(R.id.tab_self_item).performClick();
        AppRun.idle();
        choose(R.id.choseUnit, 0);
        // Switching the unit back leaves the stored Celsius limits unchanged.
        assertEquals(40.89f, settings().getAlarmMaxValue(), 0.01);
        assertEquals(36f, settings().getAlarmMinValue(), 0.01);
    }

    @Test
    public void theHeaderSharesAPictureOfTheScreen() throws Exception {
        openAccount();
        home.findViewById(R.id.tab_home).performClick();
        AppRun.idle();
        home.findViewById(R.id.share).performClick();
        // The share intent is wrapped in a chooser; its EXTRA_STREAM must name a file ending in
        // temp.jpg.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("temp.jpg"));
    }
}
