/*
 * Scans for nearby Bluetooth LE devices, lists the matching ones sorted by signal strength, and
 * lets the user pick one to connect to. Each scan report that passes the filter is wrapped in an
 * AirDevice and posted to MHandler, which merges it into allDevice by address, re-sorts the list
 * and refreshes BleDeviceAdapter, so the shared list is only edited on the handler's thread. A
 * scan starts from onCreate when Bluetooth is already on, or from the toggle button, and ends on a
 * second press or after a delayed stop message. Choosing a row stores the device's address and
 * type in AppSettings, starts LeDataService and closes the screen.
 */
package com.drariro.ds01.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drariro.ds01.R;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.BLEAdvertisementParser;
import com.drariro.ds01.utils.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private BleDeviceAdapter bleAdapter;
    /**
     * Holds the AirDevice entries of the current scan, typed as Object; it is cleared at each scan
     * start and read by position in the adapter.
     */
    private ArrayList<Object> allDevice = new ArrayList<>();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Message codes handled by MHandler's switch; each must differ from the others.
     */
    private static final int MSG_SCAN_BT = 0x25F;
    private static final int MSG_SCAN_RESULT = 0x2a8;
    private static final int MSG_STOP_SCAN = 0x23d;
    private MHandler mHandler;
    Button scanBtn;
    /**
     * True between startLeScan and stopLeScan; it decides whether the scan button starts or stops
     * a scan.
     */
    private boolean inScan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the activity's thread, so every message posted to it, including those from
        // the scan callback, is handled on that thread.
        mHandler = new MHandler(this);


        scanBtn = (Button) findViewById(R.id.scanBtn);
        bleAdapter = new BleDeviceAdapter();
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inScan) {
                    stopLeScan();
                } else {
                    startLeScan();
                }

            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(bleAdapter);

        // LE scanning needs the platform feature and API 18 for the LeScanCallback API; without
        // them only a message is shown and bluetoothAdapter stays null, which startLeScan then
        // checks.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Snackbar.make(recyclerView, getString(R.string.no_ble), Snackbar.LENGTH_LONG).show();
            return;
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Snackbar.make(recyclerView, getString(R.string.no_ble), Snackbar.LENGTH_LONG).show();
            return;
        }
        // With Bluetooth off only a hint is shown; the user can turn it on and press the button to
        // scan.
        if (!bluetoothAdapter.isEnabled()) {
            Snackbar.make(recyclerView, getString(R.string.open_bt), Snackbar.LENGTH_LONG).show();
        } else {
            startLeScan();
        }

    }

    @Override
    protected void setActionBarStyle(Toolbar toolbar) {
        super.setActionBarStyle(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setTitle(R.string.title_activity_device_list);
        toolbar.setLogoDescription(R.string.title_activity_device_list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_list;
    }

    private void startLeScan() {
        // Without an adapter there is nothing to scan with, as onCreate already said.
        if (bluetoothAdapter == null) {
            Snackbar.make(recyclerView, getString(R.string.no_ble), Snackbar.LENGTH_LONG).show();
            return;
        }
        // Old results are dropped so the list shows only devices seen in this scan.
        scanBtn.setText(getString(R.string.stopScan));
        allDevice.clear();
        inScan = true;

        // A new callback is made for each scan and kept in the field so that stopLeScan hands the
        // same instance back to the adapter.
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                BLEAdvertisementParser.AdvInfo advInfo = BLEAdvertisementParser.parseFromBytes(scanRecord);//形参是扫描包的scanRecord

                System.out.println(device.getName() + "+" + advInfo.txPowerLevel);
                // A device is kept if it is named "iFo", or its advertisement carries manufacturer
                // data under LeDataService.ManufacturerId, or it has no manufacturer data under
                // key 0x00FF and advertises a TX power level of -2.
                if ("iFo".equals(device.getName()) || advInfo.manufacturerData.indexOfKey(LeDataService.ManufacturerId) >= 0 || (advInfo.manufacturerData.indexOfKey(0x00FF) < 0 && advInfo.txPowerLevel == -2)) {
                    System.out.println(device.getName() + "|" + LeDataService.bytesToStr(scanRecord));
                    AirDevice de = new AirDevice(device, rssi);
                    // The callback never edits allDevice itself; the hit goes to mHandler so
                    // merging and redrawing happen on the handler's thread.
                    mHandler.obtainMessage(MSG_SCAN_RESULT, de).sendToTarget();
                }
            }
        };
        // A stop left from an earlier scan would end this one early.
        mHandler.removeMessages(MSG_STOP_SCAN);
        // Each scan ends by itself after 5 seconds, when MSG_STOP_SCAN reaches the handler and
        // calls stopLeScan.
        mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, 5_000);
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    private void stopLeScan() {
        scanBtn.setText(getString(R.string.startScan));
        inScan = false;
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * One scan hit: the device plus the signal strength from its latest report.
     */
    public class AirDevice {
        public BluetoothDevice device;
        public int rssi;

        public AirDevice(BluetoothDevice d, int r) {
            device = d;
            rssi = r;
        }
    }

    /**
     * Holds the activity only weakly so queued messages do not keep it alive; messages that arrive
     * after it has been collected are dropped.
     */
    private static class MHandler extends Handler {
        private WeakReference<DeviceListActivity> ref;

        public MHandler(DeviceListActivity a) {
            this.ref = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceListActivity a = ref.get();
            if (null == a)
                return;
            switch (msg.what) {
                case MSG_STOP_SCAN:
                    a.stopLeScan();
                    break;
                case MSG_SCAN_BT:
                    // Replaces the whole list with a posted ArrayList, and only when that list is
                    // non-empty.
                    if (msg.obj != null && msg.obj instanceof ArrayList) {
                        ArrayList<String> devs = (ArrayList<String>) msg.obj;
                        if (devs != null && devs.size() > 0) {
                            a.allDevice.clear();
                            a.allDevice.addAll(devs);
                            a.bleAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MSG_SCAN_RESULT:
                    if (msg.obj instanceof AirDevice) {
                        AirDevice device = (AirDevice) msg.obj;
                        // Entries are matched by address, so repeated reports from one device
                        // replace its entry and update its rssi instead of adding a second row.
                        boolean found = false;
                        for (Object d : a.allDevice) {
                            AirDevice dev = (AirDevice) d;
                            if (dev.device.getAddress().equals(device.device.getAddress())) {
                                a.allDevice.set(a.allDevice.indexOf(dev), device);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            a.allDevice.add(device);
                        }
                        // Sorts by descending rssi: for rssi -40 and -70 the comparator gives 40 +
                        // (-70) = -30, so the -40 device, the stronger signal, is listed first.
                        if (a.allDevice.size() >= 2) {
                            Collections.sort(a.allDevice, new Comparator<Object>() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return -((AirDevice) lhs).rssi + ((AirDevice) rhs).rssi;
                                }
                            });
                        }
                        a.bleAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    /**
     * Binds rows straight from allDevice, casting each element to AirDevice.
     */
    private class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return allDevice.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row gets no layout params from the RecyclerView;
            // ViewHolder sets them itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_device, null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final AirDevice de = (AirDevice) allDevice.get(position);
            // A null or empty device name shows a fixed placeholder text instead.
            holder.dName.setText(TextUtils.isEmpty(de.device.getName()) ? "未知名称" : de.device.getName());
            holder.dAddress.setText(de.device.getAddress());
            // An rssi of exactly 9 shows a fixed label in place of the number.
            holder.dRssi.setText(de.rssi==9?"已配对":""+de.rssi);
            String address = de.device.getAddress();
            holder.itemView.setTag(address);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row saves its address and a device type (0 for a device named
                    // "iFo", otherwise 1), stops the scan, starts LeDataService and closes the
                    // list.
                    AppSettings.getInstance(daoSession).setDeviceMac(de.device.getAddress());
                    AppSettings.getInstance(daoSession).setDeviceType("iFo".equals(de.device.getName()) ? 0 : 1);
                    stopLeScan();
                    startService(new Intent(DeviceListActivity.this, LeDataService.class));
                    finish();
                }
            });

        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView dName, dAddress, dRssi;

            public ViewHolder(View view) {
                super(view);
                // Full width and wrapped height, since the inflate call gave the row no parent
                // params.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                dName = (TextView) view.findViewById(R.id.device_name);
                dAddress = (TextView) view.findViewById(R.id.device_address);
                dRssi = (TextView) view.findViewById(R.id.device_rssi);
            }
        }
    }
}
