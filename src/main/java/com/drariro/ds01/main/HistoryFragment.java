/*
 * Charts one day of temperature readings for the current device as a line chart, with the day
 * picked from a calendar. fillData loads readings off the main thread, then on the main thread
 * refills the single data set and a parallel list of time labels, which the x-axis formatter and
 * the marker read by entry index, and signals mHandler to redraw. The unit (Celsius or
 * Fahrenheit), the axis bounds and the alarm limit lines are set in onViewCreated and rebuilt by
 * onTempeUnitChanged. curDate marks the day asked for last, so late results for an earlier day are
 * dropped.
 */
package com.drariro.ds01.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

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
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.BaseFragment;
import com.drariro.ds01.utils.DateUtil;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.HomeTitle;
import com.drariro.ds01.utils.KApplication;
import com.drariro.ds01.utils.TransformUtil;
import com.drariro.ds01.utils.dao.DaoSession;
import com.drariro.ds01.utils.dao.Temperature;
import com.drariro.ds01.view.XYMarkerView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryFragment extends BaseFragment
{

	/**
	 * Message codes sent to mHandler once a load finishes: the first when readings were found, the
	 * second when the day had none.
	 */
	private static final int DATA_APPEND_FINISH = 300;
	private static final int DATA_CLERA_FINISH  = 310;
	private LineChart   mChart;
	private LineData    lineData;
	private LineDataSet lineDataSet;
	private DaoSession  daoSession;
	private AppSettings appSettings;
	private String curDate;
	private float  maxValue;//最大值
	private CalendarView calendarView;
	private boolean Celsius = true;
	/**
	 * Formats each reading's timestamp into its x-axis label, one label per entry.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	private long                LastTime = 0;
	/**
	 * Time labels in entry order, so label i belongs to the entry at x = i; cleared and refilled
	 * together with the data set on each load.
	 */
	private ArrayList<String> xValue   = new ArrayList<>();
	private XYMarkerView mv;
	/**
	 * Maps an x value to its label by truncating it to an index, e.g. 3.7 reads xValue[3]; an
	 * index past the last label gives an empty string.
	 */
	IAxisValueFormatter iAxisValueFormatter = new IAxisValueFormatter()
	{
		@Override
		public String getFormattedValue(float value, AxisBase axis)
		{
			int val = (int) value;
			return xValue.size() > val ? xValue.get(val) : "";
		}
	};
	/**
	 * Starts true and is false only between onResume and onPause; while it is true a load still
	 * refills the data but sends no redraw message.
	 */
	boolean PAUSE = true;
	@Override
	public void didAppear()
	{

	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		daoSession = ((KApplication) getActivity().getApplication()).getDaoSession();
		appSettings = AppSettings.getInstance(daoSession);
		new HomeTitle(view, appSettings).setTitle(R.string.history);
		mChart = (LineChart) view.findViewById(R.id.lineChart);
		lineData = new LineData();
		lineDataSet = new LineDataSet(new ArrayList<Entry>(), getString(R.string.tempe));
		lineDataSet.setColor(getResources().getColor(R.color.badgeColor));

		lineDataSet.setCircleColor(getResources().getColor(R.color.badgeColor));

		lineDataSet.setDrawCircleHole(false);
		lineData.setDrawValues(false);
		// This is the only data set, so it sits at index 0, the index fillData passes to addEntry.
		lineData.addDataSet(lineDataSet);
		mChart.setData(lineData);
		calendarView = (CalendarView) view.findViewById(R.id.datePicker);
		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
		{
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
			{
				// CalendarView months count from 0, so month 0 and day 9 give "-01-09" after the
				// zero-padded year.
				String date = String.format("%04d-%02d-%02d", year, (month + 1), dayOfMonth);
				try
				{
					// Only the picked day is charted: getTemperature reads its first day alone.
					fillData(date, DateUtil.getToday());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		// Unit setting 0 means Celsius; any other value charts in Fahrenheit.
		Celsius = appSettings.getAlarmUnit() == 0;
		// The marker gets the same formatter, so its tooltip shows the same time label as the
		// x-axis.
		mv = new XYMarkerView(getActivity(), iAxisValueFormatter, Celsius);
		mv.setChartView(mChart);
		mChart.setMarker(mv);

		mChart.setDrawGridBackground(false);
		mChart.getDescription().setEnabled(false);
		mChart.getAxisLeft().setDrawGridLines(false);
		mChart.getXAxis().setDrawGridLines(false);
		mChart.setNoDataText("");
		mChart.setScaleYEnabled(false);//Y轴不允许缩放
		mChart.getAxisRight().setEnabled(false);
		mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		mChart.getXAxis().setValueFormatter(iAxisValueFormatter);
		// A fixed vertical range of 20 to 45 degrees Celsius, converted when charting in
		// Fahrenheit so that readings and bounds share one unit.
		mChart.getAxisLeft().setAxisMinimum(Celsius ? 20.f : TransformUtil.Celsius2Fahrenheit(20.f));
		mChart.getAxisLeft().setAxisMaximum(Celsius ? 45.f : TransformUtil.Celsius2Fahrenheit(45.f));
		// Alarm thresholds are read in Celsius and converted like the readings; the low line's
		// label takes its line colour, while the high line keeps the default text colour.
		float minVal = appSettings.getAlarmMinValue();
		if (!Celsius)
			minVal = TransformUtil.Celsius2Fahrenheit(minVal);
		LimitLine limitLine = new LimitLine(minVal, getString(R.string.lowTempe));
		float maxVal = appSettings.getAlarmMaxValue();
		limitLine.setTextColor(limitLine.getLineColor());
		limitLine.setTextSize(12f);
		mChart.getAxisLeft().addLimitLine(limitLine);
		if (!Celsius)
			maxVal = TransformUtil.Celsius2Fahrenheit(maxVal);
		LimitLine limitLineMax = new LimitLine(maxVal, getString(R.string.highTempe));
		limitLineMax.setTextSize(12f);
		mChart.getAxisLeft().addLimitLine(limitLineMax);
		try
		{
			// The first load shows today, with from and to both set to today.
			fillData(DateUtil.getToday(), DateUtil.getToday());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void onTempeUnitChanged()
	{
		Celsius = appSettings.getAlarmUnit() == 0;
		// If the chart is not built yet, only the flag is stored; onViewCreated reads the setting
		// again itself.
		if (mChart == null || mChart.getLineData() == null || mChart.getData() == null)
			return;
		// The axis bounds, the limit lines and the marker follow the new unit, as onViewCreated set
		// them, and the day shown stays the one picked.
		mChart.getAxisLeft().setAxisMinimum(Celsius ? 20.f : TransformUtil.Celsius2Fahrenheit(20.f));
		mChart.getAxisLeft().setAxisMaximum(Celsius ? 45.f : TransformUtil.Celsius2Fahrenheit(45.f));
		float minVal = appSettings.getAlarmMinValue(), maxVal = appSettings.getAlarmMaxValue();
		LimitLine limitLine = new LimitLine(Celsius ? minVal : TransformUtil.Celsius2Fahrenheit(minVal), getString(R.string.lowTempe));
		limitLine.setTextColor(limitLine.getLineColor());
		limitLine.setTextSize(12f);
		LimitLine limitLineMax = new LimitLine(Celsius ? maxVal : TransformUtil.Celsius2Fahrenheit(maxVal), getString(R.string.highTempe));
		limitLineMax.setTextSize(12f);
		// Removing the old lines first leaves exactly two limit lines after each unit change.
		mChart.getAxisLeft().removeAllLimitLines();
		mChart.getAxisLeft().addLimitLine(limitLine);
		mChart.getAxisLeft().addLimitLine(limitLineMax);
		mv.setUnitText(Celsius);
		try
		{
			// Reloads curDate so that each reading is converted again from its stored value into
			// the new unit.
			fillData(curDate, DateUtil.getToday());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		PAUSE = false;

	}
	@Override
	public void onPause()
	{
		super.onPause();
		PAUSE = true;
	}
	/**
	 * Queries on a new thread, then clears the set and adds the entries on the UI thread, which
	 * draws the chart, and only for the day asked for last. The chart is only redrawn through
	 * mHandler.
	 */
	private void fillData(final String from, final String to)
	{
		// Set before the thread starts, so a later call overwrites it and the earlier call's
		// results then fail the check in the posted runnable.
		curDate = from;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs off the main thread; only the list is built here, and all chart state is
				// changed in the posted runnable.
				final List<Temperature> temperatures = GreenUtils.getTemperature(daoSession, from, to, appSettings.getDeviceMac());
				// mHandler was created on the main thread in onCreateView, so this runnable runs
				// there; onCreateView must therefore run before any fillData.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Drops results for a day that is no longer the one asked for last.
						if (!from.equals(curDate))
							return;
						lineDataSet.clear();
						xValue.clear();
						if (temperatures != null && temperatures.size() > 0)
						{
							for (int i = 0; i < temperatures.size(); i++)
							{
								// Stored values are hundredths of a degree Celsius, so 3650
								// becomes 36.5, which is then converted if the chart is in
								// Fahrenheit.
								float value = (temperatures.get(i).getValue()) / 100.f;
								if (!Celsius)
									value = TransformUtil.Celsius2Fahrenheit(value);
								// maxValue and LastTime keep the largest value and the latest
								// timestamp seen; neither is reset when the set is cleared, so
								// they carry over across loads.
								if (value > maxValue)
									maxValue = value;
								long time = temperatures.get(i).getTimeStamp();
								if (time > LastTime)
									LastTime = time;
								xValue.add(dateFormat.format(new Date(time)));
								// x is the reading's position, not its time, so points are evenly
								// spaced and their labels come from xValue.
								lineData.addEntry(new Entry(i, value), 0);
							}
						}
						// While paused, the set is already refilled but the chart is not told, so
						// it is not redrawn from here.
						if (PAUSE)
							return;
						if (temperatures != null && temperatures.size() > 0)
							mHandler.sendEmptyMessage(DATA_APPEND_FINISH);
						else mHandler.sendEmptyMessage(DATA_CLERA_FINISH);
					}
				});
			}
		}).start();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mHandler = new MHandler(this);
		return inflater.inflate(R.layout.fragment_histroy, container, false);
	}
	MHandler mHandler;
	/**
	 * Static and holding only a weak reference, so queued messages do not keep the fragment alive.
	 */
	static class MHandler extends Handler
	{
		WeakReference<HistoryFragment> outerClass;
		MHandler(HistoryFragment t)
		{
			outerClass = new WeakReference<>(t);
		}
		@Override
		public void handleMessage(Message msg)
		{
			HistoryFragment theClass = outerClass.get();
			switch (msg.what)
			{
				case DATA_APPEND_FINISH:
					theClass.lineData.setDrawValues(false);

					theClass.lineData.notifyDataChanged();
					theClass.mChart.notifyDataSetChanged();
					// Shows at most 20 entries at once and scrolls to the newest: with 50 labels
					// the view starts at x = 30, and with 20 or fewer it starts at 0.
					theClass.mChart.setVisibleXRangeMaximum(20f);
					theClass.mChart.moveViewTo(theClass.xValue.size() > 20 ? theClass.xValue.size() - 20 : 0, 20f, YAxis.AxisDependency.LEFT);
					break;
				case DATA_CLERA_FINISH:
					// With no readings the set is cleared again and the chart is invalidated, so
					// the previous day's line disappears.
					theClass.lineDataSet.clear();
					theClass.lineDataSet.notifyDataSetChanged();
					theClass.lineData.notifyDataChanged();
					theClass.mChart.notifyDataSetChanged();
					theClass.mChart.postInvalidate();
					break;
			}
		}
	}
}
