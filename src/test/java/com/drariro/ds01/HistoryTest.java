/*
 * Robolectric tests that seed temperature rows for one patch, log in with the trial button, and
 * check the line charts on the home temperature tab and the history tab. Rows are stored in
 * hundredths of a degree Celsius and charted in the unit kept in AppSettings. The calendar's own
 * date listener is called through reflection to pick a day. The chart's entry list is then polled
 * with AppRun.waitFor, because the chart fills in after the pick rather than during it. The second
 * test also checks that a late load for an earlier pick never replaces a newer one. Each test ends
 * with app.finish().
 */
package com.drariro.ds01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.CalendarView;

import com.drariro.ds01.main.HistoryFragment;
import com.drariro.ds01.main.HomeMainActivity;
import com.drariro.ds01.user.LoginActivity;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.DateUtil;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.dao.Temperature;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Every saved row and the device setting use this one MAC, so the rows belong to the device
     * whose data the charts show.
     */
    private static final String MAC = "C0:11:22:33:44:61";
    private final AppRun app = new AppRun();

    @After
    public void tearDown() {
        app.finish();
    }

    /**
     * The date string is derived from the time by DateUtil, so the row falls on that time's day.
     * The value is in hundredths, so 3650 is 36.5 degrees.
     */
    private static void save(long index, long time, int value) {
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(index, time, DateUtil.getDateByTime(time), MAC, value, 0, 90, false));
    }

    /**
     * The listener that the fragment gave the calendar, called as a tap on a day calls it.
     */
    private static void pick(CalendarView calendar, Calendar day) throws Exception {
        // Follows CalendarView.mDelegate and then the delegate's mOnDateChangeListener, reaching
        // the listener the fragment registered.
        Object holder = calendar;
        for (String name : new String[]{"mDelegate", "mOnDateChangeListener"}) {
            Class<?> type = holder.getClass();
            Field field = null;
            // getDeclaredField sees only fields declared on that exact class, so the search climbs
            // superclasses until one declares the name.
            while (field == null) {
                try {
                    field = type.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
            // Both fields are private, so access must be opened before get.
            field.setAccessible(true);
            holder = field.get(holder);
        }
        ((CalendarView.OnDateChangeListener) holder).onSelectedDayChange(calendar,
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void theChartsShowTodaysRowsAndAPickedDaysInTheChosenUnit() throws Exception {
        long now = System.currentTimeMillis();
        Calendar past = Calendar.getInstance();
        // Noon three days back, keeping the current minutes and seconds. At noon, row 3's extra
        // five minutes stay on the same day.
        past.setTimeInMillis(now - 3 * 86400000L);
        past.set(Calendar.HOUR_OF_DAY, 12);
        // 3650, 3700 and 3810 hundredths are 36.5, 37.0 and 38.1 degrees.
        save(1, now, 3650);
        save(2, past.getTimeInMillis(), 3700);
        save(3, past.getTimeInMillis() + 300000, 3810);
        AppSettings.getInstance(AppRun.session()).setDeviceMac(MAC);
        // With unit 1, 36.5 is charted as 36.5 × 1.8 + 32 = 97.7, as asserted below.
        AppSettings.getInstance(AppRun.session()).setAlarmUnit(1);

        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.trial).performClick();
        HomeMainActivity home = app.next(login);
        // The temperature tab charts today's row with its time label.
        LineChart today = (LineChart) home.findViewById(R.id.lineChart);
        assertEquals(97.7f, today.getData().getDataSets().get(0).getEntries().get(0).getY(), 0.001);
        // The home chart labels entry 0 with its time as hours and minutes.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), today.getXAxis().getValueFormatter().getFormattedValue(0, today.getXAxis()));
        Fragment history = history(home);
        final LineChart chart = (LineChart) history.getView().findViewById(R.id.lineChart);
        // Captured once: the waits poll this one list, so they pass only if the fragment refills
        // this data set's entries.
        final List<Entry> entries = chart.getData().getDataSets().get(0).getEntries();
        // On first show, the history chart holds only today's row.
        AppRun.waitFor(() -> entries.size() == 1);
        assertEquals(97.7f, entries.get(0).getY(), 0.001);

        pick((CalendarView) history.getView().findViewById(R.id.datePicker), past);
        // Row 3 is 38.1 degrees, which is 100.58 after conversion, so a second entry above 100
        // shows the picked day loaded in the chosen unit. Row 2's 37.0 gives the 98.6 of entry 0.
        AppRun.waitFor(() -> entries.size() == 2 && entries.get(1).getY() > 100);
        assertEquals(98.6f, entries.get(0).getY(), 0.001);
        // History labels carry seconds. Entry 1 is row 3, five minutes after noon.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(past.getTimeInMillis() + 300000)),
                chart.getXAxis().getValueFormatter().getFormattedValue(1, chart.getXAxis()));
    }

    /**
     * Opens the history tab.
     */
    private static Fragment history(HomeMainActivity home) {
        // Switching tabs needs an idle loop before the fragment is attached.
        home.findViewById(R.id.tab_share).performClick();
        AppRun.idle();
        // Returns the last HistoryFragment among the manager's fragments, or null when none is
        // attached.
        Fragment history = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment) history = f;
        }
        return history;
    }

    private static float[] limits(LineChart chart) {
        // One value per limit line on the left axis, in the order the chart holds them.
        float[] limits = new float[chart.getAxisLeft().getLimitLines().size()];
        for (int i = 0; i < limits.length; i++) limits[i] = chart.getAxisLeft().getLimitLines().get(i).getLimit();
        return limits;
    }

    @Test
    public void theLastPickedDayStaysChartedThroughAUnitChangeWithTheLimitsOnTheShownAxis() throws Exception {
        long now = System.currentTimeMillis();
        Calendar past = Calendar.getInstance(), today = Calendar.getInstance();
        past.setTimeInMillis(now - 3 * 86400000L);
        past.set(Calendar.HOUR_OF_DAY, 12);
        save(1, now, 3650);
        // The picked day has many rows, so loading it takes a while.
        List<Temperature> rows = new ArrayList<>();
        // 500 rows, one second apart from noon, all 37.0 degrees and all under the picked day's
        // date string.
        for (int i = 0; i < 500; i++) {
            rows.add(new Temperature(100 + i, past.getTimeInMillis() + i * 1000L, DateUtil.getDateByTime(past.getTimeInMillis()), MAC, 3700, 0, 90, false));
        }
        GreenUtils.saveTempetatures(AppRun.session(), rows);
        AppSettings.getInstance(AppRun.session()).setDeviceMac(MAC);

        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.trial).performClick();
        HomeMainActivity home = app.next(login);
        // No unit is set here, so values stay in Celsius. The home chart has one limit at 36, and
        // the history chart has two, at 36 and 38.
        assertArrayEquals(new float[]{36f}, limits((LineChart) home.findViewById(R.id.lineChart)), 0);
        Fragment history = history(home);
        final LineChart chart = (LineChart) history.getView().findViewById(R.id.lineChart);
        final List<Entry> entries = chart.getData().getDataSets().get(0).getEntries();
        AppRun.waitFor(() -> entries.size() == 1);
        assertArrayEquals(new float[]{36f, 38f}, limits(chart), 0);

        // Two days picked quickly: only the second is charted.
        CalendarView calendar = (CalendarView) history.getView().findViewById(R.id.datePicker);
        pick(calendar, past);
        pick(calendar, today);
        // 36.5 is today's row, so the later pick won. The sleep and idle give the slower load of
        // the past day time to finish, and the count must still be 1.
        AppRun.waitFor(() -> entries.size() == 1 && entries.get(0).getY() == 36.5f);
        Thread.sleep(500);
        AppRun.idle();
        assertEquals(1, entries.size());

        pick(calendar, past);
        // Picking the past day again charts all 500 rows at 37.0.
        AppRun.waitFor(() -> entries.size() == 500 && entries.get(0).getY() == 37f);
        // The unit is changed on another tab: open the choseUnit dialog and click list position 1.
        home.findViewById(R.id.tab_self_item).performClick();
        AppRun.idle();
        home.findViewById(R.id.choseUnit).performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Returning to the history tab must keep the past day. 37.0 becomes 98.6, and the limits
        // 36 and 38 become 96.8 and 100.4.
        history(home);
        AppRun.waitFor(() -> entries.size() == 500 && Math.abs(entries.get(0).getY() - 98.6f) < 0.001);
        assertEquals(113f, chart.getAxisLeft().getAxisMaximum(), 0.001);
        assertArrayEquals(new float[]{96.8f, 100.4f}, limits(chart), 0.001f);
    }
}
