/*
 * Shows a live temperature on a TempeBall view and today's readings as a line chart. It draws on
 * two sources: broadcasts from LeDataService and stored Temperature rows read through the DAO
 * session. onViewCreated builds the chart, axis formatters and marker, and starts the service when
 * a device MAC is saved. onResume and didAppear rebuild the chart from the database through
 * reloadData, while the broadcast receiver appends live points and animates the ball. Each chart
 * entry's x value is an index into xValues, which holds the matching timestamp, so entries and
 * xValues must always be cleared and grown together.
 */
package com.drariro.ds01.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.drariro.ds01.R;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.BaseFragment;
import com.drariro.ds01.utils.DateUtil;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.HomeTitle;
import com.drariro.ds01.utils.KApplication;
import com.drariro.ds01.utils.TransformUtil;
import com.drariro.ds01.utils.Utils;
import com.drariro.ds01.utils.dao.DaoSession;
import com.drariro.ds01.utils.dao.Temperature;
import com.drariro.ds01.view.TempeBall;
import com.drariro.ds01.view.XYMarkerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TempFragment extends BaseFragment {
    private TextView rssiValue;
    private TextView rssiStatus;
    private TextView batt;
    private AppSettings appSettings;

    /**
     * Converts only the value already shown on the ball when the unit setting switches: 1 applies
     * Celsius2Fahrenheit, 0 applies FahrenheitCelsius, and any other value leaves it unchanged.
     * Chart points follow the new unit on the next reloadData.
     */
    public void onTempeUnitChanged(int now) {
        if (now == 1) {
            this.tempeBall.setRingValue(TransformUtil.Celsius2Fahrenheit(tempeBall.getRingValue()), appSettings);
        } else if (now == 0) {
            this.tempeBall.setRingValue(TransformUtil.FahrenheitCelsius(tempeBall.getRingValue()), appSettings);
        }
    }


    @Override
    public void didAppear() {
        try {
            // reloadData dereferences objects created in onViewCreated, so it is skipped until
            // they exist, and any exception it throws is swallowed.
            if (isAttached && lineChart != null && lineData != null && lineDataSet != null) {
                reloadData();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The text and the dot follow LeDataService.fakeStatus: a primary dot when set, and a red dot
     * with the disconnected text otherwise. It returns early if called before onViewCreated has
     * found the views.
     */
    public void showRssi(int rssi, long time) {
        if (rssiValue == null) {
            return;
        }
        if (LeDataService.fakeStatus) {
            if (rssi != 0 && (System.currentTimeMillis() - time) > 7000) {
                rssiValue.setText(getString(R.string.connected));
            } else {
                rssiValue.setText(getString(R.string.connected));
            }

            rssiStatus.setBackgroundResource(R.drawable.shape_round_primary);
        } else {
            rssiStatus.setBackgroundResource(R.drawable.shape_round_red);
            rssiValue.setText(getString(R.string.disconnected));
        }
    }

    protected void reloadData() {
        int unit = appSettings.getAlarmUnit();
        // The Y range is fixed at 20 to 45 for unit 0, and for unit 1 those same bounds are passed
        // through Celsius2Fahrenheit.
        this.lineChart.getAxisLeft().setAxisMinimum(unit == 0 ? 20 : TransformUtil.Celsius2Fahrenheit(20));
        this.lineChart.getAxisLeft().setAxisMaximum(unit == 0 ? 45 : TransformUtil.Celsius2Fahrenheit(45));

        float minVal = appSettings.getAlarmMinValue();
        // The stored alarm minimum is used as a Celsius value, so it is converted only for unit 1
        // to match the axis.
        if (unit != 0) minVal = TransformUtil.Celsius2Fahrenheit(minVal);

        LimitLine limitLine = new LimitLine(minVal, getString(R.string.lowTempe));
        limitLine.setTextSize(12);
        limitLine.setTextColor(limitLine.getLineColor());

        // Removing before adding keeps exactly one low-temperature line however often the chart is
        // reloaded.
        this.lineChart.getAxisLeft().removeAllLimitLines();
        this.lineChart.getAxisLeft().addLimitLine(limitLine);

        //清空数据
        lineDataSet.clear();
        // Entry x values are positions in xValues, so leaving old timestamps here would shift
        // every axis and marker label.
        xValues.clear();

        markView.setUnitText(appSettings.getAlarmUnit() == 0);
        // Both bounds are DateUtil.getToday(), and only rows for the saved device MAC are loaded.
        List<Temperature> list = GreenUtils.getTemperature(daoSession, DateUtil.getToday(), DateUtil.getToday(), appSettings.getDeviceMac());
        float lastValue = 0;
        try {
            if (list != null && list.size() > 0) {
                for (Temperature t : list) {
                    // Stored values are hundredths of a degree, so 3650 becomes 36.5. Because
                    // fromDB is true, appendData converts its own copy for unit 1.
                    lastValue = t.getValue() / 100.0f;
                    appendData(lastValue, t.getTimeStamp(), true);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // lastValue stays 0 when no row was returned, so the ball keeps its current value. It is
        // still unconverted here, so it gets the unit 1 conversion again before being shown.
        if (lastValue > 0) {
            if (appSettings.getAlarmUnit() == 1)
                lastValue = TransformUtil.Celsius2Fahrenheit(lastValue);
            this.tempeBall.setRingValue(lastValue, appSettings);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receiver is registered here and unregistered in onDestroyView, so it only lives
        // while the view exists and the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeDataService.ACTION_BLE_CTRL);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        return inflater.inflate(R.layout.fragment_temp, container, false);
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // The service is started only when LeDataService.isConnected is false.
        if (!LeDataService.isConnected) {
            startService();
        }
        reloadData();
        Temperature temperature = GreenUtils.getLastTemperaturePoint(daoSession);
        // The newest stored point overrides the ball value from reloadData only if it is less than
        // 600000 ms old: a point 9 minutes old is shown, and one 11 minutes old is ignored.
        if (temperature != null && (System.currentTimeMillis() - temperature.getTimeStamp()) < 10 * 60 * 1000) {
            float val = temperature.getValue() / 100.0f;
            if (appSettings.getAlarmUnit() == 1) {
                val = TransformUtil.Celsius2Fahrenheit(val);
            }
            this.tempeBall.setRingValue(val, appSettings);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isVisible gates the snackbars, so they appear only between onResume and onPause.
        isVisible = false;
    }

    private DaoSession daoSession;
    private LineChart lineChart;
    private View mView;

    XYMarkerView markView;
    private TempeBall tempeBall;
    private LineData lineData;
    private LineDataSet lineDataSet;
    private SimpleDateFormat hourFormat;
    private SimpleDateFormat secFormat;

    /**
     * Holds millisecond timestamps, where index i is the time of the chart entry with x equal to
     * i.
     */
    private ArrayList<Long> xValues = new ArrayList<>();

    /**
     * Formats the marker's x value with secFormat; any index at or past the end of xValues yields
     * an empty string instead of a lookup.
     */
    IAxisValueFormatter popFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            if ((int) value >= xValues.size())
                return "";
            return secFormat.format(new Date(xValues.get((int) value)));
        }
    };

    /**
     * Formats the X axis labels the same way with hourFormat, so positions beyond the last point
     * get no label.
     */
    IAxisValueFormatter iAxisValueFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            if ((int) value >= xValues.size())
                return "";

            return hourFormat.format(new Date(xValues.get((int) value)));
        }
    };


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        rssiValue = (TextView) mView.findViewById(R.id.rssiValue);
        batt = (TextView) mView.findViewById(R.id.batt);
        rssiStatus = (TextView) mView.findViewById(R.id.rssiStatus);
        daoSession = ((KApplication) getActivity().getApplication()).getDaoSession();
        appSettings = AppSettings.getInstance(daoSession);
        // Both date patterns come from string resources.
        hourFormat = new SimpleDateFormat(getString(R.string.hourFormat));
        secFormat = new SimpleDateFormat(getString(R.string.secFormat));
        lineChart = (LineChart) view.findViewById(R.id.lineChart);
        this.tempeBall = (TempeBall) view.findViewById(R.id.tempBall);
        this.tempeBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no saved MAC the device list opens. With a MAC, a set fakeStatus only
                // reports a reading in progress, while an unset one starts the service and reports
                // a connection attempt.
                if (TextUtils.isEmpty(appSettings.getDeviceMac())) {
                    startActivity(new Intent(getActivity(), DeviceListActivity.class));
                } else {
                    if (LeDataService.fakeStatus) {
                        if (isVisible)
                            Utils.showSnackBar(mView, R.string.tempe_in_progress);
                    } else {
                        startService();
                        if (isVisible)
                            Utils.showSnackBar(mView, R.string.try_connect);
                    }
                }
            }
        });
        new HomeTitle(view, appSettings).setTitle(R.string.tempe);

        lineData = new LineData();
        lineDataSet = new LineDataSet(new ArrayList<Entry>(), getString(R.string.tempe));
        lineDataSet.setColor(getResources().getColor(R.color.badgeColor));
        lineDataSet.setCircleColor(getResources().getColor(R.color.badgeColor));

        lineData.addDataSet(lineDataSet);
        lineChart.setData(lineData);

        //右边的y轴不显示
        lineChart.getAxisRight().setEnabled(false);
        //X轴显示在底部,默认在顶部
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        lineChart.setNoDataText(getString(R.string.nodata));
        lineChart.getDescription().setEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setScaleEnabled(false);
        lineChart.setDrawBorders(false);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getAxisLeft().setDrawGridLines(false);
        // The marker takes its time text from popFormatter, and its flag is true for unit 0;
        // reloadData refreshes that flag later.
        markView = new XYMarkerView(getActivity(), popFormatter, appSettings.getAlarmUnit() == 0);
        markView.setChartView(lineChart);
        lineChart.setMarker(markView);

        lineChart.getXAxis().setValueFormatter(iAxisValueFormatter);

        // Sets the initial ball value to Float.MIN_VALUE when no device is saved. When one is
        // saved it sets Float.MAX_VALUE and starts the service.
        if (TextUtils.isEmpty(appSettings.getDeviceMac())) {
            this.tempeBall.setRingValue(Float.MIN_VALUE, appSettings);
        } else {
            this.tempeBall.setRingValue(Float.MAX_VALUE, appSettings);
            startService();
        }

        // Sets the initial connection label from the current fakeStatus.
        showRssi(0, 0);
    }

    public void setBattValue(int battValue) {
        if (batt != null) {
            batt.setText(battValue + "%");
        }
    }

    private long lastTime = 0;
    /**
     * Handles only ACTION_BLE_CTRL and branches on EXTRA_BLE_FLAG, which defaults to 0 when
     * absent.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case LeDataService.ACTION_BLE_CTRL: {
                    switch (intent.getIntExtra(LeDataService.EXTRA_BLE_FLAG, 0)) {
                        case LeDataService.EXTRA_BLE_VALUE:
                        case LeDataService.EXTRA_BLE_VALUE_CHART: {
                            try {
                                // A live VALUE is plotted only when APPEND_DATA is true, using the
                                // receive time as x and fromDB false so appendData leaves it
                                // unconverted. The ball is animated in either case.
                                if (intent.getBooleanExtra("APPEND_DATA", false)) {
                                    appendData(intent.getFloatExtra("VALUE", 0), System.currentTimeMillis(), false);
                                }
                                tempeBall.animTo(intent.getFloatExtra("VALUE", 0), appSettings);
                                lastTime = System.currentTimeMillis();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case LeDataService.EXTRA_BLE_DISCONNECTED: {
                            lastTime = System.currentTimeMillis();
                            break;
                        }
                        case LeDataService.EXTRA_BLE_NO_BT: {
                            if (isVisible)
                                Utils.showSnackBar(mView, R.string.no_ble);
                            break;
                        }
                        case LeDataService.EXTRA_BLE_IS_CLOSE: {
                            // When Bluetooth is off, a long snackbar offers an action that opens
                            // the system Bluetooth settings. Unlike the no-BLE message, this one
                            // is not gated on isVisible.
                            Snackbar snackbar = Snackbar.make(mView, R.string.open_bt, Snackbar.LENGTH_LONG);
                            snackbar.setAction(getString(R.string.toopenbt), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getActivity().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                                }
                            });
                            snackbar.show();
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };

    private void startService() {
        getActivity().startService(new Intent(getActivity(), LeDataService.class));
    }

    boolean isVisible = false;

    /**
     * 添加 数据
     *
     * @param f      纵坐标上的温度（Y值）
     * @param xTime  横坐标上的时间戳（X值）
     * @param fromDB 数据是否来自数据库
     */
    protected void appendData(float f, long xTime, boolean fromDB) throws Exception {
        if (fromDB && appSettings.getAlarmUnit() == 1)
            f = TransformUtil.Celsius2Fahrenheit(f);

        // The new entry's x is the current size of xValues, and only then is its time appended,
        // which keeps the pairing. For example, with 3 stored points the new entry gets x 3 and
        // xValues.get(3) holds its time.
        lineData.addEntry(new Entry(xValues.size(), f), 0);
        xValues.add(xTime);
        lineDataSet.setDrawValues(false);
        lineData.setDrawValues(false);
        lineDataSet.setDrawCircleHole(false);
        lineChart.notifyDataSetChanged();
        // Shows at most 7 x units and scrolls so the newest points stay in view: with 10 points
        // the view starts at x 3, and with 5 it stays at 0.
        lineChart.setVisibleXRangeMaximum(7);
        lineChart.moveViewTo(xValues.size() > 7 ? xValues.size() - 7 : 0, 20f, YAxis.AxisDependency.RIGHT);
    }
}
