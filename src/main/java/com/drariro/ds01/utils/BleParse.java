/*
 * Reassembles framed packets that arrive in BLE notification chunks, then turns each complete
 * frame into tagged values delivered to a ParseResult callback. getInstance keeps one parser per
 * UUID, so each device has its own partial-frame state (buffer, FIND_PKG, PKG_SIZE, PKG_INDEX).
 * checkArray looks for a chunk starting 0xA7 0xB8 that carries a two-byte big-endian total length.
 * It collects chunks until that length is reached and then hands the frame to parseData. parseData
 * strips the five-byte header, splits the body into tag/length/value entries with parsePkgTag, and
 * reports readings, counters, battery, version or DFU values through onResult, depending on the
 * command byte at offset 4. Results are silently skipped while no callback has been set through
 * setCallBack.
 */
package com.drariro.ds01.utils;

import android.util.Log;
import android.util.SparseArray;

import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.utils.dao.Temperature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("ALL")
public class BleParse {

    //数据包数据
    public static final int TAG_TEMPE_HISTORY = 0x0B;
    public static final int TAG_TEMPE_INDEX = 0x0C;
    public static final int TAG_TEMPE_BATTERY = 0x0E;
    public static final int TAG_TEMPE_NOW = 0x0A;
    /**
     * In history frames this count is the sequence number of the newest sample, and earlier
     * samples are numbered backwards from it.
     */
    public static final int TAG_TEMPE_COUNT =0x1D;
    public static final int TAG_TEMPE_DFU =30;
    public static final int TAG_TEMPE_BATT_ALARM = 42;
    public static final int TAG_TEMPE_VERSION = 32;


    /**
     * Assembly area for one frame, reused from offset zero for every frame; pending data that
     * would reach 1024 bytes is discarded, so a frame must be shorter than that to complete.
     */
    private byte[] buffer = new byte[1024];
    private UUID uuid;
    private AppSettings app;
    /**
     * Becomes true once a header chunk has been buffered and more bytes are expected; while it is
     * true, every chunk is appended without checking for a header.
     */
    private boolean FIND_PKG = false;
    /**
     * Total frame length read from header bytes 2 and 3, counting the header itself.
     */
    private int PKG_SIZE = 0;
    /**
     * Number of bytes currently held in buffer, which is also the write offset for the next chunk.
     */
    private int PKG_INDEX = 0;

    /**
     * Instances are created only through getInstance, so each UUID gets a single parser.
     */
    private BleParse(UUID uuid) {
        this.uuid = uuid;
    }

    private ParseResult result;
    /**
     * Per-device parsers shared by all callers; entries are never removed in this class, so a
     * UUID's state lives as long as the class does.
     */
    private static HashMap<UUID, BleParse> bleParse = new HashMap<>();

    /**
     * Returns the cached parser for uuid, or creates and caches one on first use; app is stored
     * only at creation, so a later call with a different AppSettings keeps the first one.
     */
    public static BleParse getInstance(UUID uuid, AppSettings app) {
        if (bleParse.containsKey(uuid)) {
            return bleParse.get(uuid);
        } else {
            bleParse.put(uuid, new BleParse(uuid));
            bleParse.get(uuid).app = app;
            return bleParse.get(uuid);
        }

    }

    /**
     * Splits a body into entries of one tag byte, a two-byte big-endian length and that many value
     * bytes, keyed by tag; for example 0A 00 02 01 2C yields tag 10 mapped to {0x01, 0x2C}. A
     * repeated tag keeps its last value, and null input returns null. A truncated entry throws
     * inside the loop; the error is logged and the entries parsed before it are still returned.
     */
    public static SparseArray<byte[]> parsePkgTag(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        SparseArray<byte[]> map = new SparseArray<>();
        try {
            int currentPos = 0;
            while (currentPos < scanRecord.length) {
                int tag = scanRecord[currentPos++] & 0xFF;

                byte[] data = null;
                int dataLength = (scanRecord[currentPos++] & 0xFF) * 256 + (scanRecord[currentPos++] & 0xFF);
                if (dataLength != 0) {
                    data = new byte[dataLength];
                } else {
                    // A zero length ends parsing, so that entry and everything after it are
                    // dropped.
                    break;
                }

                System.arraycopy(scanRecord, currentPos, data, 0, dataLength);
                currentPos += dataLength;
                map.put(tag, data);
            }
        } catch (Exception e) {
            // 解析出错时保留已解析的部分
            Log.e("", "unable to parse scan record: " + Arrays.toString(scanRecord));
        }
        return map;
    }


    /**
     * 重置解析缓冲区
     */
    public void reset() {
        // Drops any partly received frame; stale bytes stay in buffer but are overwritten from
        // offset zero by the next header chunk.
        PKG_INDEX = 0;
        PKG_SIZE = 0;
        FIND_PKG = false;
    }

    /**
     * A null argument keeps the current listener; returns this so calls can be chained after
     * getInstance.
     */
    public BleParse setCallBack(ParseResult result) {
        if (result != null && result != this.result) {
            this.result = result;
        }
        return this;
    }

    /**
     * Without a pending frame, only a chunk of at least four bytes starting A7 B8 is accepted, and
     * any other chunk is dropped. Example: a header announcing 0x0030 = 48 bytes followed by
     * chunks of 20, 20 and 8 bytes completes on the third chunk, when PKG_INDEX reaches 48
     * exactly.
     */
    public void checkArray(byte[] array) {

        if (array != null && array.length != 0) {
            // After this reset the current chunk falls through to the header check below, so it
            // only survives if it starts a new frame.
            if (PKG_INDEX + array.length >= 1024) {
                //索引位置加上 解析数据长度 大于 缓存区的总大小
                PKG_INDEX = 0;
                PKG_SIZE = 0;
                FIND_PKG = false;
                System.out.println("缓冲区满了清掉");
            }
            if (FIND_PKG) {
                //如果找到包头
                System.arraycopy(array, 0, buffer, PKG_INDEX, array.length);

                PKG_INDEX += array.length;
                System.out.println("追加数据" + PKG_INDEX+"/"+array.length);
                // Completion needs the appended bytes to equal the declared length exactly.
                if (PKG_INDEX == PKG_SIZE) {
                    //完整一包收完
                    System.out.println("完成");
                    // Copies out only PKG_SIZE bytes because buffer is reused and may hold older
                    // data past the frame.
                    byte[] des = new byte[PKG_SIZE];
                    System.arraycopy(buffer, 0, des, 0, PKG_SIZE);
                    parseData(des);

                    PKG_INDEX = 0;
                    PKG_SIZE = 0;
                    FIND_PKG = false;
                }
            } else {
                if (array.length >= 4 && (array[0] & 0xff) == 0xA7) {
                    if ((array[1] & 0xff) == 0xB8) {
                        int i = (array[2] & 0xff) << 8;
                        PKG_SIZE = i + (array[3] & 0xff);
                        // A declared length larger than this chunk means the frame spans several
                        // chunks; otherwise the whole chunk, including any bytes past PKG_SIZE, is
                        // parsed as one frame.
                        if (PKG_SIZE > array.length) {
                            FIND_PKG = true;
                            System.arraycopy(array, 0, buffer, PKG_INDEX, array.length);
                            PKG_INDEX += array.length;
                            System.out.println("发现头 追加");
                        } else {
                            //完整一包收完
                            System.out.println("完成");
                            parseData(array);
                            PKG_INDEX = 0;
                            PKG_SIZE = 0;
                            FIND_PKG = false;
                        }

                    }
                }

            }
        }
    }


    /**
     * 真正解析代码
     *
     * @param _data 完整的数据包
     */
    private void parseData(byte[] _data) {
        // Frames shorter than five bytes or without the A7 B8 marker are ignored; byte 4 selects
        // the command and the tag list starts at offset 5.
        if (_data == null || _data.length < 5) return;
        if ((_data[0] & 0xff) != 0xA7) return;
        if ((_data[1] & 0xff) != 0xB8) return;

        byte[] data = new byte[_data.length - 5];
        System.arraycopy(_data, 5, data, 0, data.length);
        SparseArray<byte[]> check = parsePkgTag(data);
        // An empty body, or one whose first entry has length zero, produces no callbacks at all.
        if (check == null || check.size() <= 0) return;
        // Command 0 carries readings and counters, command 1 carries the DFU value, and any other
        // command byte is ignored.
        switch (_data[4] & 0xFF) {
            case 0x00: {
                //温度历史记录
                int loc0B = check.indexOfKey(TAG_TEMPE_HISTORY);
                int loc1D = check.indexOfKey(TAG_TEMPE_COUNT);
                int loc20 =check.indexOfKey(TAG_TEMPE_VERSION);
                // History is handled only when tag 0x0B is present; the version value (tag 32) is
                // reported inside this branch only, in its own callback just before the history
                // list.
                if(loc0B>=0) {
                    if(loc20>=0){
                        if(result!=null) {
                            byte[] b = check.valueAt(loc20);
                            SparseArray<Object> objs = new SparseArray<>();
                            objs.put(TAG_TEMPE_VERSION, bytesToInteger(b));
                            result.onResult(uuid, objs);
                        }
                    }
                    // t stays empty when the count tag 0x1D is missing, so the history callback
                    // then reports an empty list.
                    List<Temperature> t = new ArrayList<>();
                    if (loc1D >= 0) {

                        byte[] b = check.valueAt(loc0B);
                        int val = bytesToInteger(check.valueAt(loc1D));
                        //数据的序号 从1开始 掐头需要加1
                        int countIndex = val - b.length / 2 + 1;
                        //时间偏移（秒）
                        int loc0D = check.indexOfKey(13);
                        // Tag 13 holds an extra offset in seconds that is subtracted from every
                        // sample time; when the tag is absent the offset is 0.
                        int step = loc0D >= 0 ? bytesToInteger(check.valueAt(loc0D)) : 0;
                        //当前时间
                        long base = System.currentTimeMillis();
                        // Samples are spaced 300000 ms (5 minutes) apart and end one interval
                        // before now minus step. Example: 6 bytes give 3 samples; with count 120
                        // and step 30, countIndex is 118, start is now − 900000 − 30000, and the
                        // samples get indices 118, 119 and 120 at start, start+300000 and
                        // start+600000.
                        long startTime = base - 300000 * (b.length / 2) - step * 1000;

                        t = new ArrayList<>(b.length / 2);
                        // Values are read as big-endian 16-bit pairs; a trailing odd byte is
                        // ignored.
                        for (int i = 0; i + 1 < b.length; i += 2) {
                            int value = (b[i] & 0xff) * 256 + (b[i + 1] & 0xff);

                            long timeNode = startTime+i/2*300*1000;
                            int index = countIndex+i/2;
                            // Slots holding 0x00FF or 0xFFFF are skipped, so the list can be
                            // shorter than the sample count while the kept points keep their slot
                            // index and time.
                            if(value!=0xff&&value!=0xffff) {
                                // Each point is stamped with the MAC held in
                                // LeDataService.macAddress and the uid from the AppSettings given
                                // at creation.
                                t.add(new Temperature(index,timeNode,DateUtil.getDateByTime(timeNode),LeDataService.macAddress, value,app.getUid(),0,false));
                            }
                        }

                    }

                    if(result!=null) {
                        SparseArray<Object> objs = new SparseArray<>();
                        objs.put(TAG_TEMPE_HISTORY, t);
                        result.onResult(uuid, objs );
                    }
                }

                // The tags below are checked independently, so one frame can fire several
                // callbacks in this order: battery alarm, current reading, 26, 27, 28, battery.
                int loc2A = check.indexOfKey(TAG_TEMPE_BATT_ALARM);
                int count=0;byte[] b;
                if(loc2A>=0) {

                    b = check.valueAt(loc2A);
                    count = bytesToInteger(b);
                    if(result!=null) {
                        SparseArray<Object> objs = new SparseArray<>();
                        objs.put(TAG_TEMPE_BATT_ALARM, count);
                        result.onResult(uuid, objs);
                    }
                }
                // The current-reading callback bundles tag 0x0A with the count, battery and index
                // tags when they are present, all in one SparseArray.
                int loc0A = check.indexOfKey(TAG_TEMPE_NOW);
                if (loc0A >= 0) {
                    b = check.valueAt(loc0A);
                    int value = bytesToInteger(b);
                    SparseArray<Object> objs = new SparseArray<>();

                        objs.put(TAG_TEMPE_NOW, value);

                        int loc14 = check.indexOfKey(TAG_TEMPE_COUNT);
                        if (loc14 >= 0) {
                            byte[] bb = check.valueAt(loc14);
                            int total = bytesToInteger(bb);
                            objs.put(TAG_TEMPE_COUNT, total);
                        }

                    int loc0E = check.indexOfKey(TAG_TEMPE_BATTERY);
                    if (loc0E >= 0) {
                        byte[] bb = check.valueAt(loc0E);
                        int battery = bytesToInteger(bb);
                        objs.put(TAG_TEMPE_BATTERY, battery);
                    }

                    int loc0C = check.indexOfKey(TAG_TEMPE_INDEX);
                    if (loc0C >= 0) {
                        byte[] bb = check.valueAt(loc0C);
                        int index = bytesToInteger(bb);
                        objs.put(TAG_TEMPE_INDEX, index);
                    }

                    if (result != null)
                        result.onResult(uuid, objs);
                }
                // Tags 26, 27 and 28 are each reported alone as a single integer.
                int loc1A = check.indexOfKey(26);
                if(loc1A>=0) {
                    b = check.valueAt(loc1A);
                    int count1A = bytesToInteger(b);
                    if(result!=null) {
                        SparseArray<Object> objs = new SparseArray<>();
                        objs.put(26, count1A);
                        result.onResult(uuid, objs);
                    }
                }
                int loc1B = check.indexOfKey(27);
                if(loc1B>=0) {
                    b = check.valueAt(loc1B);
                    int count1B = bytesToInteger(b);
                    if(result!=null) {
                        SparseArray<Object> objs = new SparseArray<>();
                        objs.put(27, count1B);
                        result.onResult(uuid, objs);
                    }
                }
                int loc1C = check.indexOfKey(28);
                if(loc1C>=0) {
                    b = check.valueAt(loc1C);
                    int count1C = bytesToInteger(b);
                    if (result != null) {
                        SparseArray<Object> objs = new SparseArray<>();
                        objs.put(28, count1C);
                        result.onResult(uuid, objs);
                    }
                }
                // Battery is also reported on its own here, so a frame holding both 0x0A and 0x0E
                // delivers the battery value twice.
                int loc0E = check.indexOfKey(TAG_TEMPE_BATTERY);
                if(loc0E>=0) {
                    b = check.valueAt(loc0E);
                    int count0E = bytesToInteger(b);
                    if(result!=null) {
                        SparseArray<Object> objs = new SparseArray<>();
                        objs.put(TAG_TEMPE_BATTERY, count0E);
                        result.onResult(uuid, objs);
                    }
                }
                break;
            }
            case 0x01: {
                //DFU 界面
                int loc1E = check.indexOfKey(TAG_TEMPE_DFU);
                // The DFU value is reported only when tag 30 is present and a callback is set.
                if(loc1E>=0&&result!=null) {
                    SparseArray<Object> objs = new SparseArray<>();
                    byte[] b = check.valueAt(loc1E);
                    objs.put(TAG_TEMPE_DFU, bytesToInteger(b));
                    result.onResult(uuid, objs);
                }


                break;
            }
        }

    }

    /**
     * Reads the bytes as an unsigned big-endian number: {0x01, 0x2C} gives 300, and an empty array
     * gives 0; only lengths up to four bytes fit the int result.
     */
    public int bytesToInteger(byte[] bs) {
        int s = 0;
        for (int i = 0; i < bs.length; i++) {
            // 大端序
            s += (bs[bs.length-1-i] & 0xff ) << (i)*8;
        }
        return s;
    }


    /**
     * Receives one group of decoded values keyed by tag number, together with the device UUID;
     * every value is an Integer except under TAG_TEMPE_HISTORY, which holds a List<Temperature>.
     */
    public interface ParseResult {
        void onResult(UUID uuid, SparseArray<Object> objs);
    }
}
