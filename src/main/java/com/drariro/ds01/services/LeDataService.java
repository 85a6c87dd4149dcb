/*
 * Watches one Bluetooth LE thermometer, the device whose MAC is stored in AppSettings, from a
 * foreground service. It scans for that device's advertisements and decodes temperature and
 * battery from them, then connects over GATT for the live stream, history and settings echoes.
 * Readings come from the scan callback, from BleParse, or from inline decoding of the standard
 * thermometer profile. They are saved through GreenUtils, broadcast on ACTION_BLE_CTRL, posted as
 * EventBus messages, and drive the notification text and the alarm sound or vibration. Other
 * components steer the service with ACTION_CTRL broadcasts built by the static helpers, while a
 * 5-second timer polls RSSI and restarts scanning after silence. The static macAddress,
 * isConnected and fakeStatus are shared with the rest of the app, and MHandler moves connection
 * and dialog work onto the main thread.
 */
package com.drariro.ds01.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.Toast;

import com.drariro.ds01.R;
import com.drariro.ds01.main.HexDfuActivity;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.BLEAdvertisementParser;
import com.drariro.ds01.utils.BleParse;
import com.drariro.ds01.utils.DataUploader;
import com.drariro.ds01.utils.DateUtil;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.HexDfu;
import com.drariro.ds01.utils.KApplication;
import com.drariro.ds01.utils.LogUtil;
import com.drariro.ds01.utils.TransformUtil;
import com.drariro.ds01.utils.dao.DaoSession;
import com.drariro.ds01.utils.dao.Temperature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Not bound, since onBind returns null. It lives through startService calls and, being sticky, is
 * recreated by the system until stopped.
 */
public class LeDataService extends Service {

    public static final int EXTRA_BLE_VALUE_CHART = 698;
    /**
     * Message.what of the RSSI snapshot that broadRssi posts over EventBus: arg1 holds the last
     * RSSI value and obj holds the time it was read.
     */
    public static final int MSG_TYPE_RSSI = 1101;
    public static final String ACTION_EXIT_DFU = "com.drariro.ds01.services_exit_dfu";
    public static final String EXTRA_BLE_FLAG = "key";
    public static final int EXTRA_BLE_VALUE = 448;
    /**
     * MAC of the watched device, reloaded on each onStartCommand and cleared in onDestroy. Scan
     * results from any other address are ignored, and calcCountByMac uses its first two octets.
     */
    public static String macAddress;
    /**
     * Intent extra naming which ACTION_CTRL task the receiver runs; the KEY_VALUE_* constants are
     * its values.
     */
    public static final String KEY_TASK = "TASK";
    public static final int KEY_VALUE_READ_DATA = 123;
    public static final int KEY_VALUE_WRITE_DATA = 133;
    public static final int KEY_VALUE_SETTING_CHANGED = 471;
    public static final int KEY_VALUE_STOP_ALARM = 475;
    public static final int KEY_VALUE_START_UPDATE = 946;
    public static final int EXTRA_BLE_DISCONNECTED = 9971;
    public static final int EXTRA_BLE_CONNECTED = 9972;
    public static final String ACTION_CTRL = "com.drariro.ds01.services_ctrl";
    /**
     * Vendor service. Notifications on CHARA2 carry history, version, DFU and setting echoes, and
     * writes to it send commands; CHARA1 streams live readings. onServicesDiscovered takes this
     * path only when both standard services are absent.
     */
    public static final String SERVICE = "6f2c1e40-9b3d-4a7e-8c51-d2e4b7a09f13";
    public static final String CHARA1 = "a32e5520-e477-11e2-a9e3-0002a5d5c51b";
    public static final String CHARA2 = "cd20c480-e48b-11e2-840b-0002a5d5c51b";
    /**
     * Key into the advertisement's manufacturer-specific data; onReceiveValue decodes the payload
     * stored under it.
     */
    public static final int ManufacturerId = 42936;
    /**
     * Set once an advertisement value has been reported. Later scan hits then stop before saving
     * or posting, until startLeReceiver clears the flag for a new scan round.
     */
    boolean readValue = false;
    /**
     * Five-minute slot of the last saved standard-profile reading; only the first reading in each
     * slot is stored.
     */
    public long lastTimeKey = 0;
    /**
     * Created once in onStartCommand and cancelled in onDestroy; drives the 5-second RSSI poll.
     */
    Timer timer;
    /**
     * Means the device was heard recently. It is set by a matching scan hit, a successful RSSI
     * read or a connection, and cleared when handler message 2 fires without being pushed back or
     * when Bluetooth turns off.
     */
    public static boolean fakeStatus = false;//模拟一个状态
    MHandler mainHandler;
    private AlertDialog batteryDialog;
    /**
     * Mirrors the GATT link state for other components; it is written only through
     * onConnectedChanged.
     */
    public static boolean isConnected = false;
    /**
     * 低温设置值，命令码
     */
    private static final int CMD_LOW_TEMPERATURE = 0x1c;
    /**
     * 正常体温设置值，命令码
     */
    private static final int CMD_NORMAL_TEMPERATURE = 0x1b;
    /**
     * 高温设置值，命令码
     */
    private static final int CMD_HIGH_TEMPERATURE = 0x1a;
    public static final int EXTRA_BLE_IS_CLOSE = 493;
    /**
     * Broadcast by startLeReceiver when the platform is below API 18 or has no Bluetooth manager
     * or adapter.
     */
    public static final int EXTRA_BLE_NO_BT = 997;
    BleParse bleParse;
    private BluetoothManager bluetoothManager;
    private Notification notification;
    /**
     * Standard Bluetooth SIG Health Thermometer service with its Temperature Measurement
     * characteristic, followed by Battery Service and Battery Level. Devices exposing these use
     * the standard-profile branch of onServicesDiscovered and onCharacteristicChanged.
     */
    public static final UUID UUID_TEMPE_SE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TEMPE_SE_CHARA = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TEMPE_BATT = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TEMPE_BATT_CHARA = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private static final boolean AUTO_CONNECTED = true;
    /**
     * Found in onServicesDiscovered; readiFeverBattery reads the battery level through
     * ifeverPowerService.
     */
    private BluetoothGattService ifeverValueService;
    private BluetoothGattService ifeverPowerService;
    /**
     * On the vendor path this holds CHARA2, the target of ACTION_CTRL command writes, and
     * characteristicNotifiy holds CHARA1. Both are nulled on disconnect, so commands are dropped
     * until the next discovery.
     */
    private BluetoothGattCharacteristic characteristicWrite;
    private BluetoothGattCharacteristic characteristicNotifiy;
    private DaoSession daoSession;
    private AppSettings appSettings;

    public static final String ACTION_BLE_CTRL = "ble_ctrl";
    private String TAG = "LESERVICE";
    HexDfu hexDfu;
    /**
     * One notification id serves every status update, so each showNotification call replaces the
     * last text, and the same id is passed to startForeground.
     */
    private int NID = 1010101;
    /**
     * Minimum gap between sounded alarms, in seconds, indexed by AppSettings.getAlarmDuration:
     * index 0 gives 300 s and index 4 gives 7200 s.
     */
    private int[] alarmDuration = {300, 900, 1800, 3600, 7200};
    /**
     * Wall-clock milliseconds of the last sounded alarm. It starts at 0, so the first alarm after
     * the service starts always fires.
     */
    private long lastAlarmTime = 0;
    private int alarmVoiceCount = 0;
    private Vibrator vibrator;
    /**
     * 一直连接
     */
    private volatile boolean needConnect = true;

    /**
     * Parsed once so the callbacks compare UUID objects rather than strings.
     */
    private UUID UUID_SERVICE = UUID.fromString(SERVICE);
    private UUID UUID_CHARA1 = UUID.fromString(CHARA1);
    private UUID UUID_CHARA2 = UUID.fromString(CHARA2);

    private int[] secSavePoint = {60, 300, 600};
    /**
     * Blocks connection attempts from scan results once an advertisement value has been taken. It
     * is cleared by startLeReceiver, onStartCommand and CHARA2 replies.
     */
    private boolean stopRecv = false;
    /**
     * BleParse calls this with the decoded fields of a vendor notification, keyed by the BleParse
     * TAG constants; uuid tells which characteristic the bytes came from.
     */
    private BleParse.ParseResult parseResult = new BleParse.ParseResult() {
        @Override
        public void onResult(UUID uuid, SparseArray<Object> values) {
            // Switching on the string form works because CHARA1 and CHARA2 are written in lower
            // case, the form that UUID.toString returns.
            switch (uuid.toString()) {
                case CHARA1:
                    // CHARA1 carries the current temperature in hundredths of a degree, the
                    // battery level, a low-battery flag and a sample counter.
                    Object tempSubObj = values.get(BleParse.TAG_TEMPE_NOW);
                    Object batterySubObj = values.get(BleParse.TAG_TEMPE_BATTERY);
                    Object batteryalarm = values.get(BleParse.TAG_TEMPE_BATT_ALARM);//低电量报警

                    if (batteryalarm != null) {
                        // Message 3 builds the low-battery dialog on the main thread, because this
                        // callback runs off it.
                        mainHandler.sendEmptyMessage(3);
                    }
                    if (tempSubObj != null && tempSubObj instanceof Integer) {
                        //解析得到无效值（大于7000或0xff）时，采用从历史采集点获取上一次的值作为当前值
                        if ((Integer) tempSubObj > 7000 || (Integer) tempSubObj == 0xff) {
                            Temperature temperature = GreenUtils.getLastTemperaturePoint(daoSession);
                            // With no stored point to fall back on, the return leaves onResult
                            // entirely, so the battery post below is skipped as well.
                            if (temperature == null) return;
                            tempSubObj = temperature.getValue();
                        }
                        System.out.println(tempSubObj + "");

                        Object countObj = values.get(BleParse.TAG_TEMPE_COUNT);
                        if (countObj != null && countObj instanceof Integer) {
                            // The counter, widened with the MAC prefix by calcCountByMac, becomes
                            // the Temperature's first field. Readings without a counter are
                            // broadcast but not saved.
                            long count = calcCountByMac((Integer) countObj);
                            GreenUtils.saveTempetature(daoSession, new Temperature(count
                                    , System.currentTimeMillis(), DateUtil.getDateByTime(System.currentTimeMillis())
                                    , macAddress, (Integer) tempSubObj
                                    , appSettings.getUid(), (Integer) batterySubObj, false));
                        }

                        // append=true tells listeners that this reading is a new point.
                        RecvTempe((Integer) tempSubObj, true);
                    } else {
                        System.out.println("146");
                    }

                    // The battery level goes out as EventBus message 14 with the level in arg1,
                    // the same code that onReceiveValue and onCharacteristicRead post.
                    if (batterySubObj != null && batterySubObj instanceof Integer) {
                        System.out.println(batterySubObj + "");
                        Message message = new Message();
                        message.what = 14;
                        message.arg1 = (Integer) batterySubObj;
                        EventBus.getDefault().post(message);
                    }
                    break;
                case CHARA2:
                    // Any CHARA2 reply re-opens both gates, so a later scan hit may connect again.
                    stopRecv = false;
                    needConnect = true;
                    Object readHistory = values.get(BleParse.TAG_TEMPE_HISTORY);

                    // History answers the empty write sent from onDescriptorWrite. CHARA1
                    // notifications are turned on only after this reply, so live data starts after
                    // the history transfer.
                    if (readHistory != null) {
                        if (readHistory instanceof ArrayList) {
                            ArrayList<Temperature> temperatureArrayList = (ArrayList<Temperature>) readHistory;
                            if (temperatureArrayList.size() > 0) {
                                Message message = new Message();
                                message.what = 11;
                                EventBus.getDefault().post(message);

                                // Message 0 shows the "read" toast on the main thread.
                                mainHandler.sendEmptyMessage(0);
                                GreenUtils.saveTempetatures(daoSession, temperatureArrayList);
                            }
                        }
                        // Enabling CHARA1 needs both the local flag and a write of its client
                        // configuration descriptor, taken as the first descriptor; live
                        // notifications begin once the device accepts the write.
                        bluetoothGatt.setCharacteristicNotification(characteristicNotifiy, true);
                        BluetoothGattDescriptor descriptor = characteristicNotifiy.getDescriptors().get(0);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(descriptor);
                    }

                    Object hexVersion = values.get(BleParse.TAG_TEMPE_VERSION);
                    if (hexVersion != null && hexVersion instanceof Integer) {
                        System.out.println("hex version:" + hexVersion);
                        appSettings.setHexVersion((Integer) hexVersion);
                    }
                    // Keys 26, 27 and 28 equal CMD_HIGH_TEMPERATURE, CMD_NORMAL_TEMPERATURE and
                    // CMD_LOW_TEMPERATURE (0x1a, 0x1b, 0x1c), the echoes of setDeviceValue
                    // commands. The first key present, in that order, is used.
                    Object setValue = values.get(26);
                    if (setValue == null) {
                        setValue = values.get(27);
                    }
                    if (setValue == null) {
                        setValue = values.get(28);
                    }
                    if (setValue != null) {
                        Message message = new Message();
                        // what is looked up from the array so listeners get the command code with
                        // the value in arg1; a high-limit echo, for example, is posted with
                        // what=26.
                        message.what = values.keyAt(values.indexOfValue(setValue));
                        message.arg1 = (Integer) setValue;
                        EventBus.getDefault().post(message);
                    }
                    Object dfuValue =values.get(BleParse.TAG_TEMPE_DFU);
                    // A DFU field equal to 0 means the device has switched to update mode: the
                    // flag is persisted and the update screen is told to switch.
                    if(dfuValue!=null && dfuValue instanceof  Integer && "0".equals(dfuValue.toString())){
                        appSettings.setInDfuMode(true);
                        sendBroadcast(new Intent(HexDfuActivity.ACTION_DFU).putExtra("type", HexDfuActivity.TYPE_SWITCH));
                    }
                    break;
            }
        }

    };
    private String binPath = null;
    private int lastRssiValue = 0;
    private long lastRssiTime = 0;

    /**
     * Issues a Battery Level read. The result arrives in onCharacteristicRead, which stores it in
     * ifeverPower and posts it.
     */
    private void readiFeverBattery(BluetoothGatt mBluetoothGatt) {
        BluetoothGattCharacteristic characteristic = ifeverPowerService.getCharacteristic(UUID_TEMPE_BATT_CHARA);
        if (characteristic != null && mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Sends a start command with the firmware file path in the PATH extra. onStartCommand stores
     * the path in binPath, and onServicesDiscovered loads it once the update service is found.
     */
    public static void startDfuProgress(Context context, String path) {

        logFile("Le startService:line 442");
        context.startService(new Intent(context, LeDataService.class).putExtra("PATH", path));
    }

    /**
     * Last level from the standard Battery Level read, stored with each standard-profile reading;
     * it stays 100 until the first read returns.
     */
    private int ifeverPower = 100;
    /**
     * Advertised counter that was last saved; it starts at -1 so the first 18-byte advertisement
     * is always stored.
     */
    private int lastCount = -1;

    public static String bytesToStr(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (byte b : bytes) {
            buffer.append(String.format("", b));
        }
        return buffer.toString();
    }

    /**
     * Builds a 10-byte command frame and passes it to the running service as an ACTION_CTRL write
     * task. The value goes in tenths as a big-endian 16-bit number: 38.5 gives v=385, sent as 0x01
     * then 0x81.
     */
    public static void setDeviceValue(Context context, int id, float value) {
        int v = (int) (value * 10);
        byte[] values = new byte[10];
        int index = 0;
        values[index++] = (byte) 0xa7;
        values[index++] = (byte) 0xB8;
        values[index++] = 0;
        values[index++] = 10;
        values[index++] = 0X01;
        // id is a view id from the settings screen and chooses which limit the command sets.
        if (id == R.id.high_set) {
            values[index++] = CMD_HIGH_TEMPERATURE;
        } else if (id == R.id.normal_set) {
            values[index++] = CMD_NORMAL_TEMPERATURE;
        } else if (id == R.id.low_set) {
            values[index++] = CMD_LOW_TEMPERATURE;
        }
        values[index++] = 0;
        values[index++] = 2;
        // The high byte comes first and the low byte last; the cast keeps only the low 8 bits of
        // each part.
        values[index++] = (byte) ((v >> 8) & 0xff);
        values[index++] = (byte) (v & 0xff);
        context.sendBroadcast(new Intent(ACTION_CTRL).putExtra(KEY_TASK, KEY_VALUE_WRITE_DATA).putExtra("DATA", values));
    }

    /**
     * The receiver only re-arms needConnect. The next matching scan hit reconnects, and the
     * history is fetched while that connection is being set up.
     */
    public static void readHistroyData(Context context) {
        context.sendBroadcast(new Intent(ACTION_CTRL).putExtra(KEY_TASK, KEY_VALUE_READ_DATA));
    }

    /**
     * Lets any component silence sound and vibration by going through the receiver.
     */
    public static void stopAlarm(Context context) {
        context.sendBroadcast(new Intent(ACTION_CTRL).putExtra(KEY_TASK, KEY_VALUE_STOP_ALARM));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("aaa", "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    // Scanning resumes here after startLeReceiver had to call enable().
                    case BluetoothAdapter.STATE_ON:
                        Log.d("aaa", "STATE_ON 手机蓝牙开启");
                        //连接设备
                        showNotification(null, getString(R.string.try_connect));
                        startLeReceiver();

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("aaa", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("aaa", "STATE_OFF 手机蓝牙关闭");
                        showNotification(null, getString(R.string.bt_closed));
                        // With Bluetooth off, the device is marked unseen at once and listeners
                        // get the last RSSI snapshot.
                        fakeStatus = false;
                        broadRssi();
                        break;
                }
            } else if (intent.getAction().equals(ACTION_CTRL)) {

                switch (intent.getIntExtra(KEY_TASK, 0)) {
                    // Only re-arms the connection; the read itself happens during the next
                    // connection's setup.
                    case KEY_VALUE_READ_DATA:
                        needConnect = true;
                        break;
                    case KEY_VALUE_WRITE_DATA:
                        // Writes are dropped while no vendor connection exists.
                        if (characteristicWrite != null && bluetoothGatt != null) {
                            characteristicWrite.setValue(intent.getByteArrayExtra("DATA"));
                            bluetoothGatt.writeCharacteristic(characteristicWrite);
                        }
                        break;
                    case KEY_VALUE_STOP_ALARM:
                        stopAlarm();
                        break;
                    // A settings change also silences a running alarm; RecvTempe checks the next
                    // reading against the current settings.
                    case KEY_VALUE_SETTING_CHANGED:
                        stopAlarm();
                        break;
                    // VALUE defaults to true. With the command characteristic present an empty
                    // value is written, otherwise the update screen is told to switch; without a
                    // connection nothing happens.
                    case KEY_VALUE_START_UPDATE:
                        if(bluetoothGatt!=null){
                            if (characteristicWrite != null && intent.getBooleanExtra("VALUE", true)) {
                                characteristicWrite.setValue(new byte[]{});
                                bluetoothGatt.writeCharacteristic(characteristicWrite);
                            } else {
                                sendBroadcast(new Intent(HexDfuActivity.ACTION_DFU).putExtra("type", HexDfuActivity.TYPE_SWITCH));
                            }
                        }
                        break;
                }
            }else if(intent.getAction().equals(ACTION_EXIT_DFU)){
                // Clearing hexDfu ends update handling, because the GATT callbacks check it for
                // null before passing data on.
                hexDfu = null;
            }
        }
    };
    /**
     * Android runs these callbacks on a Binder thread, not the main thread, so connection and UI
     * work is handed to mainHandler.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            logFile("onReadRemoteRssi|gattStatus" + status + "|rssi:" + rssi);
            // A successful read counts as contact. It stamps the time the timer uses for its
            // silence check and pushes the 60-second offline timeout (message 2) back.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                lastRssiValue = rssi;
                lastRssiTime = System.currentTimeMillis();
                fakeStatus = true;
                mainHandler.removeMessages(2);
                mainHandler.sendEmptyMessageDelayed(2, 60000);
            }
        }

		//特征值变化通知
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (characteristic.getValue() != null && characteristic.getValue().length > 0) {
                System.out.println("RECV:" + bytesToStr(characteristic.getValue()));
            }
            if (characteristic.getService().getUuid().equals(UUID_SERVICE)) {
                // Vendor data goes to the BleParse chosen by the characteristic UUID; checkArray
                // takes the bytes, and parseResult receives the decoded fields.
                bleParse = BleParse.getInstance(characteristic.getUuid(), appSettings).setCallBack(parseResult);
                bleParse.checkArray(characteristic.getValue());
            } else if (UUID_TEMPE_SE_CHARA.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                if (value != null && value.length == 6) {
                    // Bytes 1 and 2 form a little-endian number, used as hundredths of a degree;
                    // only 6-byte values are accepted. For example 0x0A then 0x0F give 0x0F0A =
                    // 3850, which is 38.50.
                    int tempearture = ((value[2] & 0xff) << 8) + (value[1] & 0xff);
                    long now = System.currentTimeMillis();
                    // Divides time into 300000 ms slots. Two readings two minutes apart in the
                    // same slot are saved once, and the second is only broadcast, with
                    // append=false.
                    long timeKey = (long) (now / 300000f);
                    System.out.println(timeKey + "/" + tempearture);
                    if (lastTimeKey != timeKey) {
                        GreenUtils.saveTempetature(daoSession, new Temperature(now, now
                                , DateUtil.getDateByTime(System.currentTimeMillis()), macAddress, tempearture
                                , appSettings.getUid(), ifeverPower, false));
                        lastTimeKey = timeKey;
                        RecvTempe(tempearture, true);
                    } else {
                        RecvTempe(tempearture, false);
                    }
                    // Each reading is followed by a battery read, so the stored level stays
                    // recent.
                    readiFeverBattery(gatt);
                }
            }
            // During an update, notifications from the DFU service advance HexDfu, and the
            // position it returns is forwarded as progress.
            if (hexDfu != null && characteristic.getService().getUuid().equals(HexDfu.DFU_UUID_SERVICE)) {
                int position = hexDfu.onChanged(characteristic);
                sendBroadcast(new Intent(HexDfuActivity.ACTION_DFU).putExtra("type", HexDfuActivity.TYPE_TRANS_FILE).putExtra("value", position));
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (hexDfu != null && characteristic.getService().getUuid().equals(HexDfu.DFU_UUID_SERVICE)) {
                hexDfu.onRead(characteristic);
            } else {

                // Battery Level is a single byte. Values of any other length keep the previous
                // level, which is posted anyway.
                byte[] value = characteristic.getValue();
                if (value != null && value.length == 1) {
                    ifeverPower = value[0] & 0xff;
                }
                Message message = new Message();
                message.what = 14;
                message.arg1 = ifeverPower;
                EventBus.getDefault().post(message);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            logFile("onCharacteristicWrite|gattStatus:" + status + "|value：" + bytesToStr(characteristic.getValue()));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                System.out.println("SEND:" + bytesToStr(characteristic.getValue()));
                // Only successful writes advance the transfer; a failed write is logged and not
                // forwarded.
                if (hexDfu != null && characteristic.getService().getUuid().equals(HexDfu.DFU_UUID_SERVICE)) {
                    int position = hexDfu.onWrite(characteristic);
                    sendBroadcast(new Intent(HexDfuActivity.ACTION_DFU).putExtra("type", HexDfuActivity.TYPE_TRANS_FILE).putExtra("value", position));
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            logFile("onConnectionStateChange|gattStatus:" + status + "|connect:" + newState);
            // A clean disconnect and any non-success status are torn down the same way: close the
            // client, re-arm needConnect, drop the characteristics, reset the parser and scan
            // again. Only the clean branch also tells the update screen to switch.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    //close
                    {
                        Log.e("","");
                    }
                    bluetoothGatt.close();
                    needConnect = true;
                    onConnectedChanged(false);
                    characteristicWrite = null;
                    characteristicNotifiy = null;
                    // The field is nulled so commands and the RSSI timer skip the closed client.
                    bluetoothGatt = null;
                    if (bleParse != null) {
                        bleParse.reset();
                    }
                    showNotification(getString(R.string.tempe_in_progress), getString(R.string.try_connect));
                    startLeReceiver();
                    sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_DISCONNECTED));
                    sendBroadcast(new Intent(HexDfuActivity.ACTION_DFU).putExtra("type", HexDfuActivity.TYPE_SWITCH));
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Once connected, the pending offline timeout is cancelled.
                    mainHandler.removeMessages(2);

                    // Characteristics can be used only after discovery, so the rest of the setup
                    // continues in onServicesDiscovered.
                    bluetoothGatt.discoverServices();
                    onConnectedChanged(true);
                    showNotification(getString(R.string.tempe_in_progress), getString(R.string.please_wait));
                    sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_CONNECTED));
                }
            } else {
                {
                    Log.e("","");
                }
                bluetoothGatt.close();
                needConnect = true;
                onConnectedChanged(false);
                characteristicWrite = null;
                characteristicNotifiy = null;
                bluetoothGatt = null;
                if (bleParse != null) {
                    bleParse.reset();
                }
                showNotification(getString(R.string.tempe_in_progress), getString(R.string.try_connect));
                startLeReceiver();
                sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_DISCONNECTED));

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            logFile("onServicesDiscovered|gattStatus:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Standard-profile path: when either standard service exists, indications are
                // enabled on Temperature Measurement, and readings then arrive in
                // onCharacteristicChanged.
                ifeverValueService = gatt.getService(UUID_TEMPE_SE);
                ifeverPowerService = gatt.getService(UUID_TEMPE_BATT);
                if (ifeverPowerService != null || ifeverValueService != null) {
                    BluetoothGattCharacteristic characteristic = ifeverValueService == null ? null : ifeverValueService.getCharacteristic(UUID_TEMPE_SE_CHARA);
                    if (characteristic != null) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        BluetoothGattDescriptor bluetoothGattDescriptor = descriptors.get(0);
                        if (bluetoothGattDescriptor != null) {
                            // Temperature Measurement uses indications, so this descriptor gets
                            // ENABLE_INDICATION_VALUE, unlike the notifications on the vendor
                            // characteristics.
                            bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            gatt.writeDescriptor(bluetoothGattDescriptor);
                        }
                    }
                } else {
                    //hexDfu
                    hexDfu = new HexDfu();
                    BluetoothGattService tempe = gatt.getService(UUID.fromString(SERVICE));
                    if(tempe!=null){
                        logFile("onServicesDiscovered|找到温度服务");
                        characteristicWrite = tempe.getCharacteristic(UUID_CHARA2); //这个是监听，写到这个上面
                        characteristicNotifiy = tempe.getCharacteristic(UUID_CHARA1);
                        // CHARA2 notifications are enabled first. When this descriptor write
                        // completes, onDescriptorWrite sends the empty request that brings the
                        // history back, and the history reply turns on CHARA1.
                        if (characteristicWrite != null) {
                            bluetoothGatt.setCharacteristicNotification(characteristicWrite, true);
                            BluetoothGattDescriptor descriptor = characteristicWrite.getDescriptors().get(0);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            bluetoothGatt.writeDescriptor(descriptor);
                        }
                    }
                    BluetoothGattService dfuService = gatt.getService(HexDfu.DFU_UUID_SERVICE);
                    if(dfuService!=null){
                        logFile("onServicesDiscovered|找到升级服务");

                        // The update starts only when the device is already in DFU mode or has
                        // reported a firmware version. With a file path the screen switches and
                        // the file is loaded; without one, message 30 asks the app to open the
                        // update page.
                        if(appSettings.getInDfuMode()|| appSettings.getHexVersion()>0){
                            hexDfu.onService(bluetoothGatt);
                            if (!TextUtils.isEmpty(binPath)) {
                                sendBroadcast(new Intent(HexDfuActivity.ACTION_DFU).putExtra("type", HexDfuActivity.TYPE_SWITCHED));
                                hexDfu.initBinFile(binPath);
                            } else {
                                Message message = new Message();
                                message.what = 30;
                                EventBus.getDefault().post(message);
                            }
                        }else if(HexDfuActivity.needGotoDefuPage){
                            // Otherwise, if the app asked to go to the update page, DFU mode is
                            // recorded and message 30 is posted.
                            appSettings.setInDfuMode(true);
                            Message message = new Message();
                            message.what = 30;
                            EventBus.getDefault().post(message);
                        }
                    }
                }
            } else {
                logFile("onServicesDiscovered|gattStatus" + status);
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            logFile("onDescriptorWrite|gattStatus" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                //描述符写成功之后才进入下一步
                if (descriptor.getCharacteristic().getUuid().equals(UUID_CHARA2)) {
                    // Android allows one outstanding GATT operation, so the empty write on CHARA2
                    // waits for this callback. Descriptor results for other characteristics go to
                    // HexDfu.
                    descriptor.getCharacteristic().setValue(new byte[]{});
                    bluetoothGatt.writeCharacteristic(descriptor.getCharacteristic());
                } else if (hexDfu != null) {
                    hexDfu.onDesWrite(descriptor);
                }
            } else {
                //重新扫描
                startLeReceiver();
            }
        }
    };

    /**
     * Posts the last RSSI and its timestamp. A timestamp of 0 means there has been no successful
     * read since start or since the last silence restart.
     */
    private void broadRssi() {
        Message message = new Message();
        message.what = MSG_TYPE_RSSI;
        message.arg1 = lastRssiValue;
        message.obj = lastRssiTime;
        EventBus.getDefault().post(message);
    }

    /**
     * Called for every advertisement seen. Only the stored MAC passes, and each hit pushes the
     * offline timeout 60 s back before the payload is decoded.
     */
    private BluetoothAdapter.LeScanCallback callBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            //扫描到beacon之后进行开启连接

            if (macAddress != null && device.getAddress().equals(macAddress)) {
                fakeStatus = true;
                mainHandler.removeMessages(2);
                mainHandler.sendEmptyMessageDelayed(2, 60000);
                System.out.println("" + bytesToStr(scanRecord));
                onReceiveValue(device, scanRecord);
            }
        }
    };

    public static void logFile(String msg) {
        LogUtil.e(msg,false);
    }

    /**
     * Makes counters unique per device by using the first two MAC octets, parsed as hex, as a
     * prefix. For MAC 1A:2B:… this gives 26*256+43 = 6699, and count 5 becomes 66990005. Without a
     * MAC the bare count is returned.
     */
    public static long calcCountByMac(int count) {
        if (macAddress != null) {
            String[] mac = macAddress.split(":");
            int macPrefix = Integer.valueOf(mac[0], 16) * 256 + Integer.valueOf(mac[1], 16);
            return macPrefix * 10000 + count;
        }
        return count;
    }

    /**
     * Connecting cancels the offline timeout and marks the device as seen. Disconnecting allows
     * 120 s, during which a scan hit or RSSI read replaces the timeout with a 60 s one.
     */
    private void onConnectedChanged(boolean isConnected) {
        LeDataService.isConnected = isConnected;
        if (isConnected) {
            fakeStatus = isConnected;
            mainHandler.removeMessages(2);
        } else {
            mainHandler.sendEmptyMessageDelayed(2, 120000);
        }
    }

    /**
     * Cancels vibration and stops playback if it is playing. The catch covers a player whose
     * isPlaying or stop throws, as a released MediaPlayer does.
     */
    private void stopAlarm() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                alarmVoiceCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            alarmVoiceCount = 0;

        }
    }

    /**
     * 连接封装
     *
     * @param device
     */
    private boolean connectedDeviceIfNeed(BluetoothDevice device) {
        // Acts once for each time needConnect is armed. It closes any old client, stops scanning,
        // and schedules message 1 for 500 ms later, which calls connectGatt on the main thread. It
        // returns whether a connection was scheduled.
        if (needConnect) {
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
            stopScan();
            needConnect = false;
            Message msg = new Message();
            msg.what = 1;
            msg.obj = device;
            mainHandler.sendMessageDelayed(msg, 500);
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.setLogFilePath("");
        LogUtil.startNewLog();
        // The handler is created first because every callback posts to it.
        mainHandler = new MHandler(this);
        daoSession = ((KApplication) getApplication()).getDaoSession();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);    //监听蓝牙开启或关闭
        intentFilter.addAction(ACTION_CTRL);
        intentFilter.addAction(ACTION_EXIT_DFU);
        registerReceiver(receiver, intentFilter);

    }

    boolean isForeground = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appSettings = AppSettings.getInstance(daoSession);
        macAddress = appSettings.getDeviceMac();
        needConnect = true;
        stopRecv = false;
        logFile("onStartCommand:" + macAddress);
        // Without a saved device there is nothing to watch, so the service stops itself.
        if (TextUtils.isEmpty(macAddress)) {
            stopSelf();
        } else {
            if (intent != null) {
                if (intent.hasExtra("PATH")) {
                    binPath = intent.getStringExtra("PATH");
                    logFile("onStartCommand:" + binPath);
                }
            }
            // The null check keeps repeated start commands from creating a second poll loop.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (bluetoothGatt != null) {
                                bluetoothGatt.readRemoteRssi();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        broadRssi();
                        // Ten seconds without a successful RSSI read restarts scanning.
                        // lastRssiTime == 0 means there was no read yet.
                        if (lastRssiTime != 0 && System.currentTimeMillis() - lastRssiTime > 10000) {
                            startLeReceiver();
                            // One restart for each silence: the next RSSI reading arms it again.
                            lastRssiTime = 0;
                        }
                    }
                }, 0, 5000);
            }
            this.startLeReceiver();
            if (!isForeground) {
                showNotification(null, getString(R.string.try_connect));
            }
        }
        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which the null check above handles.
        return START_STICKY;
    }

    @SuppressLint("NewApi")
    private boolean startLeReceiver() {
        logFile("startLeReceiver");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_NO_BT));
            } else {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_NO_BT));
                } else {
                    if (bluetoothAdapter.isEnabled()) {
                        stopRecv = false;
                        readValue = false;
                        // Stopping first restarts the scan rather than registering the callback
                        // twice.
                        bluetoothAdapter.stopLeScan(callBack);
                        bluetoothAdapter.startLeScan(callBack);
                        return true;
                    } else {
                        //TURN ON
                        bluetoothAdapter.enable();
                    }
                }
            }
        } else {
            sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_NO_BT));
        }

        return false;
    }

    /**
     * Builds the status notification; an empty title falls back to the in-progress title, and an
     * empty content leaves the text unset.
     */
    private Notification showNotification(String title, String content) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        nb.setSmallIcon(R.drawable.ic_notification);
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.tempe_in_progress);
        }
        nb.setContentTitle(title);
        if (!TextUtils.isEmpty(content)) {
            nb.setContentText(content);
        }
        Intent intent = new Intent(getString(R.string.action_launcher));
        // Tapping the notification sends a broadcast with the app's launcher action instead of
        // starting an activity directly.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(pi);
        Notification notification = nb.build();
        notificationManager.notify(NID, notification);

        this.notification = notification;
        // The first call promotes the service to foreground; later calls only replace the
        // notification under NID.
        if (!isForeground) {
            isForeground = true;
            startForeground(NID, notification);
        }
        return notification;
    }

    /**
     * 处理广播数据：解析温度和电量
     *
     * @param device
     * @param scanRecord
     */
    private void onReceiveValue(BluetoothDevice device, byte[] scanRecord) {
        // A connection is attempted before the payload is decoded, and only while stopRecv is
        // clear.
        if (device != null && !stopRecv) {
            connectedDeviceIfNeed(device);
        }
        {
            // manufacturerData is keyed by company id, so a device without ManufacturerId data is
            // connected to but reports nothing here.
            BLEAdvertisementParser.AdvInfo info = BLEAdvertisementParser.parseFromBytes(scanRecord);
            byte[] value = info.manufacturerData.get(ManufacturerId);
            int temper, battery, count;
            boolean saveCount = false;
            if (value != null) {
                // 18-byte payload: temperature in bytes 13–14 and the counter in 16–17, both
                // big-endian, and battery in byte 15. For example 0x0F then 0x0A give 3850, which
                // is 38.50.
                if (value.length == 18) {
                    temper = (value[13] & 0xff) * 256 + (value[14] & 0xff);
                    // After the first report in a scan round, later advertisements stop here
                    // before anything is saved or posted.
                    if (readValue) return;
                    // 255 or anything above 10000 (100.00) is invalid and is replaced by the last
                    // stored point; with no stored point the advertisement is dropped.
                    if (temper == 255 || temper > 10000) {
                        Temperature temperature = GreenUtils.getLastTemperaturePoint(daoSession);
                        if (temperature == null) return;
                        temper = temperature.getValue();
                    }
                    battery = value[15] & 0xff;
                    count = (value[16] & 0xff) * 256 + (value[17] & 0xff);
                    // A new counter means a new sample, so it is stored once and APPEND_DATA tells
                    // listeners to add a point.
                    if (lastCount != count) {
                        saveCount = true;
                        lastCount = count;
                        {
                            long countRes = calcCountByMac(count);
                            GreenUtils.saveTempetature(daoSession, new Temperature(countRes
                                    , System.currentTimeMillis(), DateUtil.getDateByTime(System.currentTimeMillis())
                                    , macAddress, temper, appSettings.getUid(), battery, false));
                        }
                    }
                } else {
                    // Shorter payload: at least 13 bytes are needed, with temperature in bytes
                    // 10–11 and battery in byte 12. Nothing is saved here, and APPEND_DATA follows
                    // a change of temperature instead of the counter.
                    if (value.length <= 12) return;
                    temper = (value[10] & 0xff) * 256 + (value[11] & 0xff);
                    if (readValue) return;
                    if (temper == 255 || temper > 10000) {
                        Temperature temperature = GreenUtils.getLastTemperaturePoint(daoSession);
                        if (temperature == null) return;
                        temper = temperature.getValue();
                    }
                    if (lastTemp != temper) {
                        lastTemp = temper;
                        saveCount = true;
                    }
                    battery = value[12] & 0xff;
                }
                // stopRecv stops further connection attempts from scans; readValue below stops
                // further reports.
                stopRecv = true;
                Message message = new Message();
                message.what = 14;
                message.arg1 = battery;
                EventBus.getDefault().post(message);

                readValue = true;
                // Unit 1 means Fahrenheit, so hundredths are turned into Celsius degrees before
                // conversion. Advertisement values are only broadcast; the alarm checks in
                // RecvTempe run only for GATT readings.
                if (appSettings.getAlarmUnit() == 1) {
                    sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra("APPEND_DATA", saveCount).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_VALUE).putExtra("VALUE", TransformUtil.Celsius2Fahrenheit(temper / 100f)));
                } else {
                    sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra("APPEND_DATA", saveCount).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_VALUE).putExtra("VALUE", temper / 100f));
                }
            }
        }
    }

    /**
     * Last advertised temperature in the short-payload format; a change sets APPEND_DATA.
     */
    private int lastTemp = 0;

    /**
     * Broadcasts a reading in hundredths of a Celsius degree in the chosen unit, then updates the
     * notification and alarm state. append tells listeners whether this is a new point.
     */
    private void RecvTempe(int value, boolean append) {
        if (appSettings.getAlarmUnit() == 1) {
            sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra("APPEND_DATA", append).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_VALUE).putExtra("VALUE", TransformUtil.Celsius2Fahrenheit(value / 100f)));
        } else {
            sendBroadcast(new Intent(ACTION_BLE_CTRL).putExtra("APPEND_DATA", append).putExtra(EXTRA_BLE_FLAG, EXTRA_BLE_VALUE).putExtra("VALUE", value / 100f));
        }

        boolean isAlarm = appSettings.isAlarmEnable();
        // Limits are in degrees and the reading is in hundredths: with a maximum of 38.0, 3850 >=
        // 3800 counts as over. Both limits compare against the Celsius value whatever the display
        // unit is.
        if (value >= appSettings.getAlarmMaxValue() * 100f) {
            if (isAlarm) {//按超过最大值计算设置信息
                showNotification(getString(R.string.alarm_showing_title), String.format(getString(R.string.tempe_value), value / 100f));
                alarmWork(appSettings);
            } else {
                showNotification(getString(R.string.alarm_showing_title), String.format(getString(R.string.tempe_value), value / 100f));
            }
        } else if (value <= appSettings.getAlarmMinValue() * 100f) {
            if (isAlarm) {//按超过最小值计算设置信息
                showNotification(getString(R.string.alarm_showing_title), String.format(getString(R.string.tempe_value), value / 100f));
                alarmWork(appSettings);
            } else {
                showNotification(getString(R.string.alarm_showing_title), String.format(getString(R.string.tempe_value), value / 100f));
            }

        } else {
            // Readings at or below 3000 (30.00) show the alternative text and leave any alarm
            // running; only in-range values above 30.00 stop it.
            if (value <= 3000) {
                showNotification(getString(R.string.tempe_in_progress), String.format(getString(R.string.tempe_value_sp), value / 100f));
            } else {
                stopAlarm();
                showNotification(getString(R.string.tempe_in_progress), String.format(getString(R.string.tempe_value), value / 100f));
            }
        }
    }

    /**
     * Replaced on each playVoice and released in onDestroy; stopAlarm checks its state.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * 首先判断多长时间报警一次；
     * 波动提示；
     * 1、声音
     * 2、震动
     */
    private void alarmWork(AppSettings appSettings) {
        int way = appSettings.getAlarmWay();
        long now = System.currentTimeMillis();
        int alarmDurationIndex = appSettings.getAlarmDuration();
        // duration is in milliseconds: index 1 gives 900 * 1000 = 900000 ms, which is 15 minutes.
        long duration = alarmDuration[alarmDurationIndex] * 1000;
        // Inside the window nothing sounds, and the notification states the window using the label
        // at the same index of alarm_duration_value.
        if (now - lastAlarmTime > duration) {
            switch (way) {
                case 0:
                    playVoice();
                    break;
                case 1:
                    playVibrate();
                    break;
            }
            // The time is recorded for any way value, including ones that play nothing, so each
            // starts a new quiet window.
            lastAlarmTime = System.currentTimeMillis();
            appSettings.setLastAlarmTime(lastAlarmTime);
        } else {
            showNotification(getString(R.string.alarm_showing_title), String.format(getString(R.string.hadAlarmIn), getResources().getStringArray(R.array.alarm_duration_value)[alarmDurationIndex]));
        }
    }

    /**
     * Stops any current alarm and releases the previous player before replacing it. The bundled
     * sound starts at once, while a user ringtone is prepared asynchronously and started by
     * onPreparedListener.
     */
    private void playVoice() {
        stopAlarm();
        if (mediaPlayer != null) mediaPlayer.release();
        String uri = appSettings.getRingtone();
        if (TextUtils.isEmpty(uri)) {
            String language = getResources().getConfiguration().locale.getCountry();
            int res = R.raw.alarm_en;
            if ("".equals(language) || "".equals(language)) {
                res = R.raw.alarm;
            }
            mediaPlayer = MediaPlayer.create(this, res);
            mediaPlayer.start();
        } else {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            try {
                mediaPlayer.setDataSource(this, Uri.parse(uri));
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // A ringtone that cannot be read still sounds the alarm, with the bundled sound.
                mediaPlayer = MediaPlayer.create(this, R.raw.alarm_en);
                mediaPlayer.start();
            }
        }
    }

    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            player.start();
        }
    };

    /**
     * Pattern: start at once, vibrate 800 ms, pause 400 ms, vibrate 800 ms; -1 means no repeat.
     */
    private void playVibrate() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        long[] pattern = {0, 800, 400, 800};
        vibrator.vibrate(pattern, -1);
    }

    @Override
    public void onDestroy() {
        // Blocks scan-driven connects, marks the link down, closes GATT, stops the timer, audio,
        // receiver, notification and scan, and finally starts an upload.
        super.onDestroy();
        stopRecv = true;
        // Clearing the static MAC makes any scan callback that still arrives ignore every device.
        macAddress = null;
        onConnectedChanged(false);
        try {
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listeners get a final RSSI snapshot after the link is closed.
        broadRssi();
        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null) mediaPlayer.release();
        unregisterReceiver(receiver);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NID);
        stopScan();
        // Stored readings go to DataUploader after everything else has stopped.
        new DataUploader(daoSession).start();
        Log.e(TAG, "onDestroy");
    }

    /**
     * Uses the same callback instance that startLeScan registered, which stopLeScan needs in order
     * to match it.
     */
    void stopScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(callBack);
        }
    }

    /**
     * Runs on the main looper and holds the service weakly, so queued delayed messages do not keep
     * a destroyed service in memory. Any exception thrown while handling is caught and printed.
     */
    static class MHandler extends Handler {
        WeakReference<LeDataService> outerClass;

        MHandler(LeDataService service) {
            super(Looper.getMainLooper());
            outerClass = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            LeDataService service = outerClass.get();
            try {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(service, R.string.hadRead, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        if (service.bluetoothGatt != null) {
                            service.bluetoothGatt.close();
                        }
                        // autoConnect=false makes a direct connection attempt. A failure comes
                        // back to onConnectionStateChange with a non-success status, which
                        // restarts scanning.
                        service.bluetoothGatt = ((BluetoothDevice) msg.obj).connectGatt(service, false, service.bluetoothGattCallback);
                        break;
                    case 2:
                        //超时
                        fakeStatus = false;
                        service.broadRssi();
                        break;
                    case 3:
                        // Any earlier dialog is dismissed so only one warning is shown.
                        if (service.batteryDialog != null && service.batteryDialog.isShowing()) {
                            service.batteryDialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(service);
                        builder.setTitle(service.getString(R.string.warning));
                        builder.setMessage(service.getString(R.string.lowPower));
                        builder.setPositiveButton(android.R.string.ok, null);
                        service.batteryDialog = builder.create();
                        // A dialog created from a Service has no activity window, so it needs a
                        // system alert window type to show.
                        service.batteryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        service.batteryDialog.show();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
