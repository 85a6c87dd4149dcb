/*
 * Runs the firmware update screen: it fetches the newest version info, downloads the file, and
 * steps the update through Bluetooth off and on cycles together with LeDataService. Download
 * progress reaches the UI through MHandler, while LeDataService reports through ACTION_DFU
 * broadcasts that arrive on the same receiver as Bluetooth state changes. The currentStep field
 * links these events: after the download it is TYPE_NEED_TURNOFF, a TYPE_SWITCH broadcast moves it
 * to TYPE_SWITCH and turns Bluetooth off, the off state asks the user to turn it back on, and the
 * on state starts the transfer or, once the transfer is done, reports success. The static
 * needGotoDefuPage is false from onCreate until onDestroy or the success dialog's button.
 */
package com.drariro.ds01.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drariro.ds01.R;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.utils.Api;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.BaseActivity;
import com.drariro.ds01.utils.FileDownUtils;
import com.drariro.ds01.utils.Utils;
import com.drariro.ds01.utils.VolleyUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class HexDfuActivity extends BaseActivity {

    private static final int MSG_DOWNFILE = 0;
    private static final int MSG_DOWNFILE_SUCCESS = 1;
    private static final int MSG_DOWNFILE_ERROR = 3;
    /**
     * Public and static so other classes can test it; cleared in onCreate and set again in
     * onDestroy or when the success dialog is confirmed.
     */
    public static boolean needGotoDefuPage = true;
    private MHandler handler;
    private String fileUrl;
    private TextView downloadBinText;
    private TextView dfuPrepareText;
    private TextView dfuDataTransText;
    private TextView dfuWriteSuccess;
    private TextView dfuSuccess;
    private TextView newVersion, versionMsg;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Values of the "type" extra in ACTION_DFU broadcasts, also reused as the values of
     * currentStep.
     */
    public static final int TYPE_SWITCH = 281;
    public static final int TYPE_TRANS_FILE = 282;
    public static final int TYPE_SUCCESS = 283;
    public static final int TYPE_NEED_TURNON = 284;
    public static final int TYPE_SWITCHED = 285;
    public static final int TYPE_NEED_TURNOFF = 286;

    public static final String ACTION_DFU = "com.drariro.ds01_switch_service";
    /**
     * Starts at 0, which matches none of the TYPE_ values, so switch requests and Bluetooth state
     * changes are ignored until a download has finished.
     */
    private int currentStep;
    private String binPath;
    /**
     * Read from the "needSwitch" extra, defaulting to true, and passed on to LeDataService with
     * the start request.
     */
    private boolean needSwitch = true;
    /**
     * Set when the user declines the system enable prompt; then the STATE_ON broadcast, rather
     * than onActivityResult, carries the update forward.
     */
    private boolean autoRefuse = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hex_dfu;
    }

    @Override
    protected void setActionBarStyle(Toolbar toolbar) {
        super.setActionBarStyle(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setTitle(R.string.dfu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needGotoDefuPage = false;
        handler = new MHandler(this);
        downloadBinText = (TextView) findViewById(R.id.downloadBin);
        dfuPrepareText = (TextView) findViewById(R.id.dfuPrepare);
        dfuDataTransText = (TextView) findViewById(R.id.dfuDataTrans);
        dfuWriteSuccess = (TextView) findViewById(R.id.writeOver);
        dfuSuccess = (TextView) findViewById(R.id.dfuSuccess);
        newVersion = (TextView) findViewById(R.id.new_version);
        versionMsg = (TextView) findViewById(R.id.versionMsg);

        // A single receiver gets both Bluetooth adapter state changes and LeDataService's
        // ACTION_DFU reports; it is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_DFU);
        registerReceiver(btReceiver, intentFilter);
        needSwitch = getIntent().getBooleanExtra("needSwitch", true);
        // The start button is enabled only once version info arrives, which also fills fileUrl;
        // testDfu selects the test URL field, and missing fields give empty strings through
        // optString.
        Api.checkHexUpdate(this, new VolleyUtils.OnHttpResult() {
            @Override
            public void onSuccess(int tag, JSONObject res) {
                findViewById(R.id.startDfu).setEnabled(true);

                if (AccountFragment.testDfu) {
                    fileUrl = res.optString("versionUrlTest");
                } else {
                    fileUrl = res.optString("versionUrl");
                }
                newVersion.setText(String.format(getString(R.string.new_version), res.optString("versionName", "")));
                versionMsg.setText(res.optString(getString(R.string.versionMsgType), ""));
            }

            @Override
            public void onError(int tag, int error) {
                Utils.showSnackBar(newVersion, error);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        needGotoDefuPage = true;
        // Tells LeDataService that the update screen is gone.
        sendBroadcast(new Intent(LeDataService.ACTION_EXIT_DFU));
        unregisterReceiver(btReceiver);
    }

    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.startDfu:
                startDownload(view);
                break;
        }
    }

    private void startDownload(final View view) {
        // Without a URL, because the check has not succeeded or returned none, only a message is
        // shown and the button stays enabled.
        if (!TextUtils.isEmpty(fileUrl)) {
            // Disabled so this button starts the download at most once.
            view.setEnabled(false);
            // The listener's callbacks only post messages, so all UI updates happen in MHandler on
            // the activity's thread.
            FileDownUtils fileDownUtils = new FileDownUtils(new FileDownUtils.OnHexDownloadListener() {
                @Override
                public void OnHexProgress(int pre) {
                    handler.obtainMessage(MSG_DOWNFILE, pre).sendToTarget();
                }

                @Override
                public void OnError() {
                    handler.sendEmptyMessage(MSG_DOWNFILE_ERROR);
                }

                @Override
                public void OnHexDownloaded(String path) {
                    handler.obtainMessage(MSG_DOWNFILE_SUCCESS, path).sendToTarget();
                }
            }, fileUrl);
            fileDownUtils.start();
        } else {
            Utils.showSnackBar(view, getString(R.string.bin_file_not_found));
        }
    }


    /**
     * Holds the activity weakly so pending download messages do not keep it alive.
     */
    static class MHandler extends Handler {
        WeakReference<HexDfuActivity> outerClass;

        MHandler(HexDfuActivity activity) {
            outerClass = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HexDfuActivity theClass = outerClass.get();
            switch (msg.what) {
                case MSG_DOWNFILE:
                    // For progress 42 the template is filled with "：42%".
                    theClass.downloadBinText.setText(String.format(theClass.getString(R.string.dfu_down_file), "：" + msg.obj + "%"));
                    break;
                case MSG_DOWNFILE_SUCCESS:
                    System.out.println(msg.obj);
                    theClass.binPath = msg.obj.toString();
                    // Download done: keep the file path for the later transfer, set the step that
                    // a TYPE_SWITCH broadcast expects, and ask LeDataService to begin the update,
                    // with needSwitch passed as VALUE.
                    theClass.currentStep = TYPE_NEED_TURNOFF;
                    theClass.sendBroadcast(new Intent(LeDataService.ACTION_CTRL).putExtra(LeDataService.KEY_TASK, LeDataService.KEY_VALUE_START_UPDATE).putExtra("VALUE", theClass.needSwitch));
                    break;
                case MSG_DOWNFILE_ERROR:
                    Toast.makeText(theClass, theClass.getString(R.string.downloadError), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_DFU reports carry a "type" code; every other broadcast here is an adapter
            // state change.
            if (intent.getAction().equals(ACTION_DFU)) {
                switch (intent.getIntExtra("type", 0)) {
                    case TYPE_TRANS_FILE:
                        int percent = intent.getIntExtra("value", 0);
                        // A value above 100 marks the end of the transfer: 57 shows "：57%", while
                        // 101 shows 100%, sets TYPE_NEED_TURNOFF, turns Bluetooth off, stops
                        // LeDataService and clears the DFU mode setting; the following STATE_OFF
                        // then asks to turn Bluetooth on with TYPE_SUCCESS as the next step.
                        if (percent <= 100) {
                            dfuDataTransText.setText(String.format(getString(R.string.dfu_write_data), "：" + percent + "%"));
                        } else {
                            dfuDataTransText.setText(String.format(getString(R.string.dfu_write_data), "：100%"));
                            dfuWriteSuccess.setText(R.string.dfu_write_success);
                            currentStep = TYPE_NEED_TURNOFF;
                            dfuSuccess.setText(R.string.wait_re_bt);
                            bluetoothAdapter.disable();
                            LeDataService.logFile("Disable HexDfu:line 251");
                            stopService(new Intent(context, LeDataService.class));
                            AppSettings.getInstance(daoSession).setInDfuMode(false);
                        }
                        break;
                    case TYPE_SUCCESS:
                        break;
                    case TYPE_NEED_TURNON:
                        break;
                    case TYPE_SWITCHED:
                        currentStep = TYPE_SWITCHED;
                        dfuPrepareText.setText(String.format(getString(R.string.dfu_switch_service), "：100%"));
                        break;
                    case TYPE_NEED_TURNOFF:
                        break;
                    case TYPE_SWITCH:
                        // Acts only right after a download, so repeated switch broadcasts turn
                        // Bluetooth off just once.
                        if (currentStep == TYPE_NEED_TURNOFF) {
                            currentStep = TYPE_SWITCH;
                            // The manager and adapter are fetched lazily on the first switch
                            // request.
                            if (bluetoothManager == null) {
                                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                if (bluetoothManager != null) {
                                    bluetoothAdapter = bluetoothManager.getAdapter();
                                }
                            }
                            if (bluetoothAdapter != null) {
                                dfuPrepareText.setText(String.format(getString(R.string.dfu_switch_service), "：" + getString(R.string.wait_re_bt)));
                                LeDataService.logFile("Disable HexDfu:line 231");
                                bluetoothAdapter.disable();
                                stopService(new Intent(context, LeDataService.class));
                            }
                        }
                        break;
                }
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (btState) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("aaa", "STATE_OFF 手机蓝牙关闭");


                        // At most one branch runs per event, since each sets a step the other does
                        // not test: TYPE_SWITCH leads to TYPE_NEED_TURNON, so the transfer starts
                        // once Bluetooth is back on, and TYPE_NEED_TURNOFF leads to TYPE_SUCCESS,
                        // so success is reported then. Request code 1 is matched in
                        // onActivityResult.
                        if (currentStep == TYPE_SWITCH) {
                            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//启动系统的提示dialog
                            startActivityForResult(turnOn, 1);
                            currentStep = TYPE_NEED_TURNON;
                        }
                        if (currentStep == TYPE_NEED_TURNOFF) {
                            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//启动系统的提示dialog
                            startActivityForResult(turnOn, 1);
                            currentStep = TYPE_SUCCESS;
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d("aaa", "STATE_ON 手机蓝牙开启");

                        // Runs only if the user refused the enable prompt and then turned
                        // Bluetooth on by hand; otherwise onActivityResult with RESULT_OK does the
                        // same work.
                        if (autoRefuse) {
                            if (TYPE_NEED_TURNON == currentStep) {
                                dfuPrepareText.setText(String.format(getString(R.string.dfu_switch_service), "..."));
                                // Starts the file transfer using the path saved when the download
                                // finished.
                                LeDataService.startDfuProgress(HexDfuActivity.this, binPath);
                            }
                            if (TYPE_SUCCESS == currentStep) {
                                dfuSuccess.setText(R.string.dfu_success);
                                // Restarts LeDataService, which was stopped before Bluetooth was
                                // turned off.
                                startService(new Intent(HexDfuActivity.this, LeDataService.class));
                                AlertDialog.Builder ab = new AlertDialog.Builder(HexDfuActivity.this);
                                ab.setMessage(R.string.dfu_success);
                                // Not cancelable, so the screen closes only through the OK button,
                                // which also sets needGotoDefuPage again.
                                ab.setCancelable(false);
                                ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        needGotoDefuPage = true;
                                        finish();
                                    }
                                });
                                ab.show();
                            }
                        }


                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("aaa", "STATE_TURNING_OFF 手机蓝牙正在关闭");

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("aaa", "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Bluetooth enable prompt started on STATE_OFF.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                //开启 蓝牙
                autoRefuse = false;
                // Same steps as the STATE_ON branch of btReceiver; autoRefuse was just cleared, so
                // that branch will not repeat them.
                if (TYPE_NEED_TURNON == currentStep) {
                    dfuPrepareText.setText(String.format(getString(R.string.dfu_switch_service), "..."));
                    LeDataService.startDfuProgress(HexDfuActivity.this, binPath);
                }
                if (TYPE_SUCCESS == currentStep) {
                    dfuSuccess.setText(R.string.dfu_success);
                    startService(new Intent(HexDfuActivity.this, LeDataService.class));
                    AlertDialog.Builder ab = new AlertDialog.Builder(HexDfuActivity.this);
                    ab.setMessage(R.string.dfu_success);
                    ab.setCancelable(false);
                    ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            needGotoDefuPage = true;
                            finish();
                        }
                    });
                    ab.show();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // On refusal the user is told to turn Bluetooth on themselves, and autoRefuse lets
                // the next STATE_ON carry the update forward.
                AlertDialog.Builder ab = new AlertDialog.Builder(HexDfuActivity.this);
                ab.setIcon(android.R.drawable.stat_sys_warning);
                ab.setTitle(getString(R.string.warning));
                ab.setMessage(getString(R.string.open_bt_self));
                ab.setPositiveButton(R.string.isee, null);
                ab.show();
                autoRefuse = true;
            }
        }
    }
}
