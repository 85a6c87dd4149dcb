/*
 * A settings screen for the alarm and the paired device. On each resume it loads stored settings
 * into its views, and it writes changes back from selector dialogs, a range bar, a switch and a
 * ringtone sheet. Threshold edits are sent to the device through LeDataService, and the device's
 * replies arrive on the EventBus between onResume and onPause. App and firmware update checks
 * report to onSuccess and onError. MHandler, created in onViewCreated, runs the delayed save of
 * the range limits and the download progress, install and error steps.
 */
package com.drariro.ds01.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.drariro.ds01.R;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.utils.Api;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.BaseFragment;
import com.drariro.ds01.utils.FileDownUtils;
import com.drariro.ds01.utils.ItemSubClickListener;
import com.drariro.ds01.utils.KApplication;
import com.drariro.ds01.utils.TransformUtil;
import com.drariro.ds01.utils.Utils;
import com.drariro.ds01.utils.VolleyUtils;
import com.drariro.ds01.utils.dao.DaoSession;
import com.drariro.ds01.view.RangeSeekBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable row and as the result callback for the Api update
 * checks.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener, VolleyUtils.OnHttpResult {
    private TextView showDevice, showAlarmWay, showAlarmDuration, showUnit, showSave, hexInfo, bellSource;
    private RangeSeekBar rangeBar;

    @Override
    public void didAppear() {
    }

    /**
     * Indices into the unit, alarm way, duration and save interval string arrays, matching the
     * indices stored in AppSettings; onResume reloads them and onSelected updates them.
     */
    private int unitIndex = 0;
    private int wayIndex = 0;
    private int durationIndex = 0;
    private int saveIndex = 0;
    /**
     * The range bar limits in whatever unit the screen shows, Celsius or Fahrenheit; onResume
     * replaces these starting values before they are used.
     */
    private float maxLimit = 38;
    private float minLimit = 36;
    private TextView highValue, normalValue, lowValue;
    private Switch aSwitch;
    private AppSettings appSettings;
    private DaoSession daoSession;
    private TextView title, showBattery;
    private View badgeView;
    /**
     * Shared by all four selector dialogs: the tag is the string array resource that was shown,
     * and which is the chosen index in it.
     */
    private Utils.ChoseListener onClickListener = new Utils.ChoseListener() {
        @Override
        public void onSelected(DialogInterface dialog, int tag, int which) {
            dialog.dismiss();
            String value = getResources().getStringArray(tag)[which];
            switch (tag) {
                case R.array.unit_value:
                    appSettings.setAlarmUnit(which);
                    showUnit.setText(value);
                    // The bar is converted only when the unit really changes; choosing the unit
                    // already in force just refreshes the labels and saves the limits. A limit
                    // under 60 is treated as Celsius and converted, one over 60 is kept as already
                    // Fahrenheit.
                    if (unitIndex == 0 && which == 1) {
                        ((HomeMainActivity) getActivity()).onTempeUnitChanged(which);
                        rangeBar.setRules(TransformUtil.Celsius2Fahrenheit(35), TransformUtil.Celsius2Fahrenheit(42));
                        rangeBar.setValue(minLimit < 60 ? TransformUtil.Celsius2Fahrenheit(minLimit) : minLimit, maxLimit < 60 ? TransformUtil.Celsius2Fahrenheit(maxLimit) : maxLimit);
                    } else if (which == 0 && unitIndex == 1) {
                        ((HomeMainActivity) getActivity()).onTempeUnitChanged(which);
                        rangeBar.setRules(35, 42);
                        rangeBar.setValue(minLimit > 60 ? TransformUtil.FahrenheitCelsius(minLimit) : minLimit, maxLimit > 60 ? TransformUtil.FahrenheitCelsius(maxLimit) : maxLimit);
                    }
                    // The three threshold labels are re-read from settings and are not converted
                    // here.
                    highValue.setText(appSettings.getHighValue() + "");
                    lowValue.setText(appSettings.getLowValue() + "");
                    normalValue.setText(appSettings.getNorValue() + "");
                    // Set only after the branches above, which compare the old index with the new
                    // choice.
                    unitIndex = which;

                    // The limits are written at once instead of through the 500 ms delayed save
                    // that a drag uses, always in Celsius by the same 60-degree rule.
                    appSettings.setAlarmMaxValue(maxLimit > 60 ? TransformUtil.FahrenheitCelsius(maxLimit) : maxLimit);
                    appSettings.setAlarmMinValue(minLimit > 60 ? TransformUtil.FahrenheitCelsius(minLimit) : minLimit);
                    break;
                case R.array.alarm_way_value:
                    appSettings.setAlarmWay(which);
                    showAlarmWay.setText(value);
                    wayIndex = which;
                    // The ringtone row applies only to alarm way 0; every other way hides it.
                    bellSourceBox.setVisibility(wayIndex == 0 ? View.VISIBLE : View.GONE);
                    break;
                case R.array.alarm_duration_value:
                    appSettings.setAlarmDuration(which);
                    showAlarmDuration.setText(value);
                    durationIndex = which;
                    break;
                case R.array.interval:
                    appSettings.setSaveIntervalIndex(which);
                    showSave.setText(value);
                    saveIndex = which;
                    break;
            }
        }
    };
    /**
     * Assigned at the end of onViewCreated; onResume and onSelected toggle its visibility.
     */
    View bellSourceBox;
    /**
     * Wait dialog of the app update check, closed in onSuccess or onError.
     */
    ProgressDialog dialog;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before any listener can post to it, so range changes and download callbacks
        // always have a handler. It keeps only a weak reference to this fragment.
        delayHandler = new MHandler(this);
        daoSession = ((KApplication) getActivity().getApplication()).getDaoSession();
        appSettings = AppSettings.getInstance(daoSession);
        badgeView = view.findViewById(R.id.badge);
        ds01Box = view.findViewById(R.id.ds01Box);
        hexUpgrade = view.findViewById(R.id.hexUpgrade);
        // The badge follows the activity's hasNewVersion flag as it is when the view is created.
        if (((HomeMainActivity) getActivity()).hasNewVersion) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.INVISIBLE);
        }
        title = (TextView) view.findViewById(R.id.title);
        bellSource = (TextView) view.findViewById(R.id.bellSource);
        view.findViewById(R.id.bottom).setOnClickListener(this);
        showSave = (TextView) view.findViewById(R.id.showSave);
        hexInfo = (TextView) view.findViewById(R.id.hexInfo);
        showBattery = (TextView) view.findViewById(R.id.showBattery);
        rangeBar = (RangeSeekBar) view.findViewById(R.id.rangeBar);
        showDevice = (TextView) view.findViewById(R.id.showDevice);
        view.findViewById(R.id.choseDuration).setOnClickListener(this);
        view.findViewById(R.id.choseWay).setOnClickListener(this);
        view.findViewById(R.id.choseUnit).setOnClickListener(this);
        view.findViewById(R.id.bindDevice).setOnClickListener(this);
        view.findViewById(R.id.choseSave).setOnClickListener(this);
        view.findViewById(R.id.hexUpgrade).setOnClickListener(this);
        highValue = (TextView) view.findViewById(R.id.high_set);
        highValue.setOnClickListener(this);
        normalValue = (TextView) view.findViewById(R.id.normal_set);
        normalValue.setOnClickListener(this);
        lowValue = (TextView) view.findViewById(R.id.low_set);
        highValue.setText(appSettings.getHighValue() + "");
        lowValue.setText(appSettings.getLowValue() + "");
        normalValue.setText(appSettings.getNorValue() + "");
        lowValue.setOnClickListener(this);
        showUnit = (TextView) view.findViewById(R.id.showUnit);

        showAlarmWay = (TextView) view.findViewById(R.id.showAlarmWay);

        showAlarmDuration = (TextView) view.findViewById(R.id.showAlarmDuration);
        aSwitch = (Switch) view.findViewById(R.id.switchAlarm);
        // The switch is set before its listener is attached, so loading the stored state does not
        // write it back.
        aSwitch.setChecked(appSettings.isAlarmEnable());
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setAlarmEnable(isChecked);
                // Turning the alarm off also silences one that is already sounding.
                if (!isChecked) {
                    LeDataService.stopAlarm(getActivity());
                }
            }
        });
        rangeBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max) {
                minLimit = min;
                maxLimit = max;
                // save the limits once the user stops dragging
                delayHandler.removeMessages(0);
                delayHandler.sendEmptyMessageDelayed(0, 500);
            }
        });
        int hex = appSettings.getHexVersion();
        if (hex > 0) {
            // The version is packed as decimal digits: 123 gives 123/100=1, (123%100)/10=2 and
            // 123%10=3, shown as "1.2.3". A value of 0 or less leaves the label unchanged.
            hexInfo.setText(String.format("%d.%d.%d", hex / 100, (hex % 100) / 10, hex % 10));
        }
        view.findViewById(R.id.exitApp).setOnClickListener(this);
        view.findViewById(R.id.bellSourceBox).setOnClickListener(this);
        bellSourceBox = view.findViewById(R.id.bellSourceBox);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts until onPause, so device replies to threshold writes are handled only
        // while the screen is resumed.
        EventBus.getDefault().register(this);
        if (!TextUtils.isEmpty(appSettings.getDeviceMac())) {
            showDevice.setText(appSettings.getDeviceMac());
        }
        String title = appSettings.getRingtoneTitle();
        if (!TextUtils.isEmpty(title)) {
            bellSource.setText(title);
        }
        // Indices are reloaded on every resume, so changes made elsewhere appear here. Each must
        // fall inside its string array, or the lookups below throw.
        unitIndex = appSettings.getAlarmUnit();
        durationIndex = appSettings.getAlarmDuration();
        wayIndex = appSettings.getAlarmWay();
        saveIndex = appSettings.getSaveIntervalIndex();
        // Stored limits are Celsius. In Fahrenheit mode both they and the bar's 35 to 42 bounds
        // are converted before display.
        if (unitIndex == 1) {
            minLimit = TransformUtil.Celsius2Fahrenheit(appSettings.getAlarmMinValue());
            maxLimit = TransformUtil.Celsius2Fahrenheit(appSettings.getAlarmMaxValue());
            rangeBar.setRules(TransformUtil.Celsius2Fahrenheit(35), TransformUtil.Celsius2Fahrenheit(42));
        } else {
            minLimit = appSettings.getAlarmMinValue();
            maxLimit = appSettings.getAlarmMaxValue();
            rangeBar.setRules(35, 42);
        }
        rangeBar.setValue(minLimit, maxLimit);
        showSave.setText(getResources().getStringArray(R.array.interval)[saveIndex]);
        showUnit.setText(getResources().getStringArray(R.array.unit_value)[unitIndex]);
        showAlarmDuration.setText(getResources().getStringArray(R.array.alarm_duration_value)[durationIndex]);
        showAlarmWay.setText(getResources().getStringArray(R.array.alarm_way_value)[wayIndex]);
        bellSourceBox.setVisibility(wayIndex == 0 ? View.VISIBLE : View.GONE);
        // A battery value of 255 or below 0 means no reading yet and shows the wait text.
        int b = ((HomeMainActivity) getActivity()).batt;
        if (b == 255 || b < 0) {
            showBattery.setText(getString(R.string.please_wait));
        } else {
            showBattery.setText(b + "%");
        }
        // Device type 0 hides both the device box and the firmware upgrade row; every other type
        // shows them.
        ds01Box.setVisibility(appSettings.getDeviceType() == 0 ? View.GONE : View.VISIBLE);
        hexUpgrade.setVisibility(appSettings.getDeviceType() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Negative values are ignored and keep the old text. Nothing happens before the view exists,
     * and 255 shows the wait text.
     */
    public void setBattery(int b) {
        if (b < 0) return;
        if (showBattery != null) {
            if (b == 255) {
                showBattery.setText(getString(R.string.please_wait));
            } else {
                showBattery.setText(b + "%");
            }
        }
    }

    /**
     * Builds a bottom sheet listing a default entry at position 0 followed by the system
     * ringtones, with the stored choice marked. Tapping a row previews it, and Save stores the
     * selection.
     */
    private void showRingtone() {
        String ringtone = appSettings.getRingtone();
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the sheet in any way stops a preview that is still playing or preparing.
                if (player.isPlaying()) player.stop();
                player.reset();
            }
        });
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.layout_ringtone_list, null);
        dialog.setContentView(inflate);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerView);
        RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
        Cursor cursor = ringtoneManager.getCursor();

        final ArrayList<Ringtone> list = new ArrayList<>();
        final AdapterRingtone adapterRingtone = new AdapterRingtone(getContext(), list);
        Ringtone ringtone1 = new Ringtone();
        // With no stored ringtone the default entry starts selected, so pressing Save without a
        // tap stores it with an empty uri.
        if (TextUtils.isEmpty(ringtone)) {
            ringtone1.selected = true;
            ringtoneSelect = ringtone1;
            ringtoneIdnex = 0;
        }
        ringtone1.title = getString(R.string.def);
        ringtone1.uri = "";
        list.add(ringtone1);
        while (cursor.moveToNext()) {
            Ringtone e = new Ringtone();
            // Columns 0, 1 and 2 of the RingtoneManager cursor are the row id, title and base uri.
            // The full uri joins the base and the id, and this string is what is compared, played
            // and stored.
            e.uri = cursor.getString(2) + "/" + cursor.getInt(0);
            e.title = cursor.getString(1);
            System.out.println(ringtone + "///" + e.uri);
            e.selected = !TextUtils.isEmpty(ringtone) && ringtone.equalsIgnoreCase(e.uri);
            list.add(e);
            // Remembers where the stored ringtone sits, so the first tap can clear its mark.
            if (e.selected) ringtoneIdnex = list.size() - 1;
        }
        inflate.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (player.isPlaying()) player.stop();
                if (ringtoneSelect != null) {
                    // Stored as the uri and the title joined by a comma; the row shows only the
                    // title.
                    appSettings.setRingtone(ringtoneSelect.uri + "," + ringtoneSelect.title);
                    bellSource.setText(ringtoneSelect.title);
                }
            }
        });
        // Closing the cursor here is enough because the list already holds plain strings copied
        // from it.
        cursor.close();
        adapterRingtone.setItemClick(new ItemSubClickListener<Ringtone>() {
            @Override
            public void onItemClick(final Ringtone row, int id, int position) {
                // Any running or preparing preview is stopped and released before a new one
                // starts, so previews never overlap.
                if (player.isPlaying()) player.stop();
                player.release();
                ringtoneSelect = row;
                // The old mark is cleared by the remembered position before the new row is marked
                // and that position is remembered.
                list.get(ringtoneIdnex).selected = false;
                row.selected = true;
                ringtoneIdnex = position;
                adapterRingtone.notifyDataSetChanged();
                // Ringtone rows stream from their uri. The default row plays a bundled sound: the
                // Chinese one for country CN or TW, otherwise the English one.
                if (position != 0) {
                    player = new MediaPlayer();
                    try {
                        player.setDataSource(getActivity(), Uri.parse(row.uri));
                        player.setOnPreparedListener(preparedListener);
                        // Preparation runs asynchronously and preparedListener starts playback
                        // once it is ready. A uri that cannot be read plays nothing.
                        player.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String country = getResources().getConfiguration().locale.getCountry();
                    int res = R.raw.alarm_en;
                    if ("CN".equals(country) || "TW".equals(country)) res = R.raw.alarm;
                    // MediaPlayer.create returns a prepared player, so playback can start at once.
                    player = MediaPlayer.create(getActivity(), res);
                    player.start();
                }
            }
        });
        recyclerView.setAdapter(adapterRingtone);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        dialog.show();
    }

    /**
     * One list row: title is shown, uri is played and stored, and selected marks the current
     * choice.
     */
    class Ringtone {
        public boolean selected;
        public String title;
        public String uri;
    }

    /**
     * Position and row of the current choice in the open sheet; Save stores ringtoneSelect.
     */
    int ringtoneIdnex;
    Ringtone ringtoneSelect;
    /**
     * Preview player shared by the sheet; each tap replaces it with a new one.
     */
    MediaPlayer player = new MediaPlayer();
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }
    };
    /**
     * Shown or hidden by device type in onResume.
     */
    View ds01Box;
    View hexUpgrade;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom:
                // Kept in dialog, which onSuccess or onError closes when the check ends.
                dialog = Utils.showWaitDialog(getActivity(), getString(R.string.please_wait), true);
                Api.checkUpdate(getActivity(), this);
                break;
            case R.id.bindDevice:
                String mac = appSettings.getDeviceMac();
                // A stored MAC containing ':' counts as a bound device and offers change or
                // unbind; otherwise the device list opens directly.
                if (!TextUtils.isEmpty(mac) && mac.contains(":")) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
                    ab.setTitle(R.string.option);
                    ab.setItems(R.array.changeDevice, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    startActivity(new Intent(getActivity(), DeviceListActivity.class));
                                    break;
                                case 1:
                                    // Unbinding clears the service's static MAC, the stored MAC
                                    // and both labels, then stops the data service.
                                    LeDataService.macAddress = null;
                                    appSettings.setDeviceMac("");
                                    showDevice.setText(R.string.none);
                                    showBattery.setText("-/-");
                                    getActivity().stopService(new Intent(getContext(), LeDataService.class));
                                    break;
                            }
                        }
                    });
                    ab.setNegativeButton(R.string.cancel, null);
                    ab.show();
                } else {
                    startActivity(new Intent(getActivity(), DeviceListActivity.class));
                }
                break;
            case R.id.choseUnit:
                // The current index is passed so the dialog preselects it. The choice comes back
                // to onClickListener with the array as tag.
                Utils.showSelectorDialog(getActivity(), R.array.unit_value, unitIndex, onClickListener);
                break;
            case R.id.choseWay:
                Utils.showSelectorDialog(getActivity(), R.array.alarm_way_value, wayIndex, onClickListener);
                break;
            case R.id.bellSourceBox:
                showRingtone();
                break;
            case R.id.choseDuration:
                Utils.showSelectorDialog(getActivity(), R.array.alarm_duration_value, durationIndex, onClickListener);
                break;
            case R.id.choseSave:
                Utils.showSelectorDialog(getActivity(), R.array.interval, saveIndex, onClickListener);
                break;
            case R.id.high_set:
            case R.id.normal_set:
            case R.id.low_set:
                // Thresholds can be set only while connected. Otherwise a snackbar says the link
                // was dropped for a firmware update (fakeStatus) or that no device is bound.
                if (LeDataService.isConnected) {
                    // The picker works in tenths: the label "37.5" is passed as 375, and a chosen
                    // 375 is shown again as "37.5", with a point in every locale, so the label
                    // parses as a float. The view id travels as the tag, so the callback can find
                    // the label and tell the device which value is being set.
                    Utils.showNumberPickerDialog(getActivity(), appSettings.getAlarmUnit() == 0, (int) (Float.valueOf(((TextView) v).getText().toString()) * 10),
                            v.getId(), new Utils.ChoseListener() {
                                @Override
                                public void onSelected(DialogInterface dialog, int tag, int which) {
                                    ((TextView) v.getRootView().findViewById(tag)).setText(String.format(Locale.US, "%.1f", which / 10f));  //tag is viewId
                                    // Closed by onSetDeviceBack when the device answers, or by
                                    // onError.
                                    dialogProgress = Utils.showWaitDialog(getActivity(), R.string.please_wait, true);
                                    // Sends the view id and the value in tenths; the device's
                                    // reply comes back as a Message on the EventBus.
                                    LeDataService.setDeviceValue(getActivity(), tag, which);
                                }
                            });
                } else {
                    if (LeDataService.fakeStatus) {
                        Utils.showSnackBar(highValue, getString(R.string.disconnectedOnDFU));
                    } else {
                        Utils.showSnackBar(highValue, getString(R.string.notbind));
                    }
                }
                break;
            case R.id.hexUpgrade:
                if (LeDataService.isConnected) {
                    // The firmware check is allowed only while connected; its wait dialog is
                    // closed in onSuccess or onError.
                    dialogProgress = Utils.showWaitDialog(getActivity(), R.string.please_wait, true);
                    Api.checkHexUpdate(getActivity(), this);
                } else {
                    if (LeDataService.fakeStatus) {
                        Utils.showSnackBar(highValue, getString(R.string.disconnectedOnDFU));
                    } else {
                        Utils.showSnackBar(highValue, getString(R.string.notbind));
                    }
                }
                break;
            case R.id.exitApp:
                // The data service is stopped before the activity finishes, so exiting also ends
                // the device connection.
                getActivity().stopService(new Intent(getActivity(), LeDataService.class));
                getActivity().finish();
                break;
        }
    }

    /**
     * Wait dialog shared by threshold writes and the firmware check.
     */
    ProgressDialog dialogProgress;

    /**
     * Runs on the main thread. Codes 0x1a, 0x1b and 0x1c store the high, normal and low values
     * from arg1 in hundredths, so 3750 becomes 37.5. Any other code only closes the wait dialog.
     * The labels were already set when the value was picked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetDeviceBack(Message msg) {
        if (dialogProgress != null && dialogProgress.isShowing()) {
            dialogProgress.dismiss();
        }
        switch (msg.what) {
            case 0x1a:
                appSettings.setHighValue(msg.arg1 / 100f);
                break;
            case 0x1b:
                appSettings.setNorValue(msg.arg1 / 100f);
                break;
            case 0x1c:
                appSettings.setLowValue(msg.arg1 / 100f);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        EventBus.getDefault().unregister(this);
    }

    private MHandler delayHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onSuccess(int tag, JSONObject result) {
        // The app update check closes dialog. The firmware check closes dialogProgress.
        if (tag == Api.TAG_CHECK_UPDATE) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Only a versionCode above the fixed value offers a download. Any other reply,
            // including a missing field that optInt reads as 0, reports that the app is up to
            // date.
            if (result.optInt("versionCode") > 28) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(String.format(getString(R.string.new_version), result.optString("versionName")));
                // The JSON key for the message comes from a string resource, so the text chosen
                // follows the app's language; a missing key gives an empty message.
                alertDialog.setMessage(result.optString(getString(R.string.versionMsgType), ""));
                alertDialog.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Callbacks become handler messages 1 (progress percent), 2 (downloaded
                        // file path) and 3 (failure), so the dialogs and toasts are handled by
                        // delayHandler.
                        fileDownUtils = new FileDownUtils(new FileDownUtils.OnHexDownloadListener() {
                            @Override
                            public void OnHexProgress(int plt) {
                                delayHandler.obtainMessage(1, plt).sendToTarget();
                            }

                            @Override
                            public void OnError() {
                                delayHandler.sendEmptyMessage(3);
                            }

                            @Override
                            public void OnHexDownloaded(String path) {
                                delayHandler.obtainMessage(2, path).sendToTarget();
                            }
                        }, result.optString("versionUrl"));
                        // Each download shows a progress dialog of its own.
                        progress = null;
                        fileDownUtils.start();
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, null);
                // Not cancelable, so only the two buttons close it.
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                Utils.showSnackBar(badgeView, R.string.hadUpgrade);
            }
        } else if (tag == Api.TAG_CHECK_HEX_UPDATE) {
            int nowVersion = appSettings.getHexVersion();
            if (dialogProgress != null && dialogProgress.isShowing()) {
                dialogProgress.dismiss();
            }
            // The DFU screen is offered when testDfu is set or when the stored firmware version is
            // lower than the server's, for example stored 123 against 124. The whole reply is
            // passed on as a JSON string.
            if (testDfu || nowVersion < result.optInt("versionCode")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(String.format(getString(R.string.new_version), result.optString("versionName")));
                alertDialog.setMessage(result.optString(getString(R.string.versionMsgType), ""));
                alertDialog.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), HexDfuActivity.class)
                                        .putExtra("test", testDfu)
                                        .putExtra("version", result.toString())
                        );
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                Utils.showSnackBar(badgeView, R.string.hadUpgrade);
            }
        }
    }

    /**
     * Holds the fragment weakly, so a pending delayed save does not keep a destroyed fragment. It
     * handles what 0 save limits, 1 progress, 2 downloaded and 3 download failed.
     */
    static class MHandler extends Handler {
        WeakReference<AccountFragment> outerClass;

        MHandler(AccountFragment activity) {
            this.outerClass = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AccountFragment theClass = outerClass.get();
            // A fragment that is gone takes no message, and a detached one only the save.
            if (theClass == null || (msg.what != 0 && theClass.getActivity() == null)) return;
            switch (msg.what) {
                case 0:
                    System.out.println("存储");
                    // The bar shows the unit in force; the limits are stored in Celsius.
                    theClass.appSettings.setAlarmMaxValue(theClass.unitIndex == 1 ? TransformUtil.FahrenheitCelsius(theClass.maxLimit) : theClass.maxLimit);
                    theClass.appSettings.setAlarmMinValue(theClass.unitIndex == 1 ? TransformUtil.FahrenheitCelsius(theClass.minLimit) : theClass.minLimit);
                    break;
                case 1:
                    // The first progress message creates and shows the dialog at 0, and later
                    // messages update its value. A null field here means a new download, because
                    // the dialog is reset before each one starts.
                    if (theClass.progress == null) {
                        theClass.progress = new ProgressDialog(theClass.getActivity());
                        theClass.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        theClass.progress.setTitle(R.string.downloading);
                        theClass.progress.setProgress(0);
                        theClass.progress.setCancelable(false);
                        theClass.progress.setButton(ProgressDialog.BUTTON_NEGATIVE, theClass.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (theClass.fileDownUtils != null) {
                                    // Cancel stops the running download; the button also closes
                                    // the dialog.
                                    theClass.fileDownUtils.stopDownload();
                                }
                            }
                        });
                        theClass.progress.show();
                    } else {
                        theClass.progress.setProgress((int) msg.obj);
                    }
                    break;
                case 2:
                    if (theClass.progress != null && theClass.progress.isShowing()) {
                        theClass.progress.dismiss();
                    }
                    // The installer is launched only when the downloaded package has this app's
                    // package name and the same signatures. Otherwise only an error toast is shown.
                    if (!theClass.hasOwnSignature(msg.obj.toString())) {
                        Toast.makeText(theClass.getContext(), theClass.getString(R.string.downloadError), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent intent = new Intent();
                    // A new task flag is added because the intent starts the system installer from
                    // a file uri with the package archive MIME type.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(msg.obj.toString())), "application/vnd.android.package-archive");
                    theClass.startActivity(intent);
                    break;
                case 3:
                    if (theClass.progress != null && theClass.progress.isShowing()) {
                        theClass.progress.dismiss();
                    }
                    // A failed download closes the progress dialog and shows the same error toast
                    // as a rejected package.
                    Toast.makeText(theClass.getContext(), theClass.getString(R.string.downloadError), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Progress dialog of the current app download, set to null before each download starts.
     */
    private ProgressDialog progress;

    /**
     * True only when the archive can be parsed and has at least one signature, names this app's
     * package, and its signature array equals the installed one element by element in order. A
     * lookup of this app that fails returns false.
     */
    private boolean hasOwnSignature(String apkPath) {
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && installed.packageName.equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onError(int tag, int errorId) {
        // Every failed request shows its error and closes both wait dialogs.
        Utils.showSnackBar(normalValue, errorId);
        if (dialogProgress != null && dialogProgress.isShowing()) {
            dialogProgress.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The running app download, kept so the progress dialog's cancel button can stop it.
     */
    FileDownUtils fileDownUtils;
    /**
     * When true, the firmware check offers the DFU screen whatever the version and passes the flag
     * on as the "test" extra.
     */
    public static boolean testDfu=false;
}
