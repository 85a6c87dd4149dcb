/*
 * Static helpers over a greenDAO DaoSession for three tables: temperature readings, a key/value
 * settings table and a single user row. Temperature queries filter by the uid that
 * AppSettings.getInstance(daoSession) reports at call time, so results follow the current user.
 * Upload support packs unsent readings into 7-byte records, and setAllTemperatureUploaded later
 * persists their uploaded flag. Each settings setter writes one row under a fixed key with
 * insertOrReplace, so a second write to the same key replaces the first, and every value is stored
 * as a string.
 */
package com.drariro.ds01.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.drariro.ds01.utils.dao.DaoSession;
import com.drariro.ds01.utils.dao.SettingMap;
import com.drariro.ds01.utils.dao.SettingMapDao;
import com.drariro.ds01.utils.dao.Temperature;
import com.drariro.ds01.utils.dao.TemperatureDao;
import com.drariro.ds01.utils.dao.User;
import com.drariro.ds01.utils.dao.UserDao;

import org.greenrobot.greendao.database.Database;

import java.util.List;

public class GreenUtils {

    /**
     * 存储一条新的温度数据
     */
    public static void saveTempetature(@NonNull DaoSession daoSession, Temperature temperature) {
        // insertOrReplace overwrites an existing row with the same key instead of failing on the
        // duplicate.
        TemperatureDao tempe = daoSession.getTemperatureDao();
        tempe.insertOrReplace(temperature);
    }

    /**
     * 存储多条温度数据
     */
    public static void saveTempetatures(@NonNull DaoSession daoSession, Iterable<Temperature> ts) {
        TemperatureDao tempeDao = daoSession.getTemperatureDao();
        // All readings are written in one transaction, with the same replace-on-duplicate rule.
        tempeDao.insertOrReplaceInTx(ts);
    }

    /**
     * 获取温度数据
     * @param daoSession
     * @param day 天
     * @param mac 设置mac地址
     * @return 返回查询指定的mac地址一天的温度数据
     */
    public static List<Temperature> getTemperature(@NonNull DaoSession daoSession, String day,String day1, String mac ){
        // Returns null for a null or empty MAC; otherwise returns the current user's readings for
        // that MAC whose day column equals day, oldest first.
        TemperatureDao tempeDao = daoSession.getTemperatureDao();
        if(TextUtils.isEmpty(mac)) {
            return null;
        }
        return  tempeDao.queryBuilder()
                .where(TemperatureDao.Properties.Day.eq(day),
                        TemperatureDao.Properties.MAC.eq(mac),
                        TemperatureDao.Properties.Uid.eq(AppSettings.getInstance(daoSession).getUid()))
                .orderAsc(TemperatureDao.Properties.TimeStamp)
                .build().list();
    }

    /**
     * Rewrites the uid column from 0 to uid for every reading in one raw SQL UPDATE that bypasses
     * the DAO.
     */
    public static void shiftTrialData(DaoSession session,int uid){
        Database db =session.getDatabase();
        String sql = "update TEMPERATURE set "+TemperatureDao.Properties.Uid.columnName+"="+uid+" where "+ TemperatureDao.Properties.Uid.columnName+"=0";
        db.execSQL(sql);
        // Entities cached before the update still hold uid 0 and would write it back.
        session.clear();
    }

    /**
     * 获取指定时间以后的数据
     */
    public static List<Temperature> getLastTemperatureByTime(DaoSession daoSession ,long time){
        // Returns the current user's readings whose timestamp is strictly after time; no ordering
        // is requested.
        TemperatureDao tempeDao = daoSession.getTemperatureDao();
        return tempeDao.queryBuilder()
                .where(TemperatureDao.Properties.TimeStamp.gt(time),TemperatureDao.Properties.Uid.eq(AppSettings.getInstance(daoSession).getUid()))
                .build().list();
    }

    /**
     * 获取最后一个点
     */
    public static Temperature getLastTemperaturePoint(DaoSession daoSession){
        // Loads all of the current user's readings newest first and returns the first one, or null
        // if there are none.
        TemperatureDao tempeDao = daoSession.getTemperatureDao();
        List<Temperature> list =  tempeDao.queryBuilder().where(TemperatureDao.Properties.Uid.eq(AppSettings.getInstance(daoSession).getUid())).orderDesc(TemperatureDao.Properties.TimeStamp)
                .list();
        if(list!=null&&list.size()>0){
            return list.get(0);
        }
        return null;
    }



    /**
     * Pair returned by getUnUploadTemperature: record n in data describes element n of list.
     */
    public static class Upload{
        List<Temperature> list;
        byte[] data;
    }

    /**
     * 获取未上传的所有数据
     */
    public static Upload getUnUploadTemperature(@NonNull DaoSession daoSession) {
        TemperatureDao temp = daoSession.getTemperatureDao();
        int uid = AppSettings.getInstance(daoSession).getUid();
        // No payload is built for a uid of zero or below, so readings still under uid 0 are never
        // packed.
        if(uid<=0) {
            return null;
        }
        List<Temperature> lst = temp.queryBuilder().where(TemperatureDao.Properties.IsUpload.eq(false), TemperatureDao.Properties.Uid.eq(uid))

                .build().list();

        // Each reading takes 7 bytes: the value's high and low bytes, the battery's low byte, then
        // the timestamp in seconds as 4 big-endian bytes. Example: value 0x0172, battery 90 and
        // time 1000000000 ms give 01 72 5A 00 0F 42 40. An empty result yields an empty array.
        byte[] datas = new byte[lst.size() * 7];
        int bt = 0;
        // The flag is set only on these in-memory entities; the database keeps false until
        // setAllTemperatureUploaded writes the same objects back.
        for (Temperature ts : lst) {
            //标记为已上传
            ts.setIsUpload(true);
            //格式 温度值 2byte 电量 1byte 时间戳  4byte
            //载入容器
            int tempe = ts.getValue();
            int batt = ts.getBattery();
            // Milliseconds are truncated to whole seconds, and only the low 32 bits of that count
            // are packed.
            long time = ts.getTimeStamp()/1000;
            byte[] data = new byte[]{
                    (byte) ((tempe >> 8) & 0xFF),
                    (byte) (tempe & 0xFF),
                    (byte) (batt & 0xFF),
                    (byte) ((time >> 24) & 0xFF),
                    (byte) ((time >> 16) & 0xFF),
                    (byte) ((time >> 8) & 0xFF),
                    (byte) (time & 0xFF)
            };
            System.arraycopy(data, 0, datas, bt, data.length);
            bt += data.length;
        }

        Upload uploader = new Upload();
        uploader.data = datas;
        uploader.list = lst;
        return uploader;
    }

    public static void setAllTemperatureUploaded(@NonNull DaoSession daoSession, List<Temperature> temps) {
        TemperatureDao temp = daoSession.getTemperatureDao();
        // Updates the given entities in one transaction, persisting every field they currently
        // hold, including the uploaded flag set during packing.
        temp.updateInTx(temps);
    }

    /**
     * 采集间隔
     *
     * @param daoSession
     * @param index      对应索引值
     */
    public static void setSaveInterval(@NonNull DaoSession daoSession, int index) {
        // Stores the index as a decimal string under save_interval, replacing any earlier value.
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("save_interval");
        settingMap.setValue(index + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setAlarmEnable(@NonNull DaoSession daoSession, boolean enable) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("alarm_enable");
        // The boolean is stored as "1" or "0".
        settingMap.setValue(enable ? "1" : "0");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static List<SettingMap> getSettings(@NonNull DaoSession daoSession){
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        // Returns every row in the settings table, not only the keys written by this class.
        return  settingMapDao.queryBuilder().list();
    }




    protected static void setAlarmWay(@NonNull DaoSession daoSession, int ways) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("alarm_ways");
        settingMap.setValue(ways + "");
        settingMapDao.insertOrReplace(settingMap);
    }


    protected static void setTempeUnit(@NonNull DaoSession daoSession, int unit) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("tempe_unit");
        settingMap.setValue(unit + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    /**
     * value + "" turns a null value into the text null instead of storing a null column.
     */
    public static void setCommonValue(@NonNull DaoSession daoSession, String key, String value) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey(key);
        settingMap.setValue(value + "");
        settingMapDao.insertOrReplace(settingMap);
    }



    protected static void setAlarmDuration(@NonNull DaoSession daoSession, int duration) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("alarm_duration");
        settingMap.setValue(duration + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setAlarmMin(@NonNull DaoSession daoSession, float min) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("alarm_min");
        // The float is stored in Java's string form, so 37.5f becomes 37.5.
        settingMap.setValue(min + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setDeviceMac(@NonNull DaoSession daoSession, String mac) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("device_mac");
        // The MAC is stored as given, so a null argument stays null.
        settingMap.setValue(mac);
        settingMapDao.insertOrReplace(settingMap);
    }


    protected static void setDeviceType(@NonNull DaoSession daoSession, int type) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("device_type");
        settingMap.setValue(type + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setLastAlarmTime(@NonNull DaoSession daoSession, long time) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("lastTime");
        settingMap.setValue(time + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setHighValue(@NonNull DaoSession daoSession, float value) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("setHighValue");
        settingMap.setValue(value + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setNorValue(@NonNull DaoSession daoSession, float value) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("setNorValue");
        settingMap.setValue(value + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setLowValue(@NonNull DaoSession daoSession, float value) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("setLowValue");
        settingMap.setValue(value + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setInDfuMode(@NonNull DaoSession daoSession, boolean flag) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("dfuMode");
        // Stored as "1" or "0", like alarm_enable.
        settingMap.setValue(flag?"1":"0");
        settingMapDao.insertOrReplace(settingMap);
    }

    protected static void setHexVersion(@NonNull DaoSession daoSession, int version) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("hex_version");
        settingMap.setValue(version + "");
        settingMapDao.insertOrReplace(settingMap);
    }


    protected static void setAlarmMax(@NonNull DaoSession daoSession, float max) {
        SettingMapDao settingMapDao = daoSession.getSettingMapDao();
        SettingMap settingMap = new SettingMap();
        settingMap.setKey("alarm_max");
        settingMap.setValue(max + "");
        settingMapDao.insertOrReplace(settingMap);
    }

    public static void saveUser(@NonNull DaoSession daoSession,User user){
        UserDao userDao = daoSession.getUserDao();
        // All existing rows are deleted first, so only the newly inserted user remains.
        userDao.deleteAll();
        userDao.insert(user);
    }

    public static void cleanUser(@NonNull DaoSession daoSession){
        UserDao userDao = daoSession.getUserDao();
        userDao.deleteAll();
    }

    /**
     * Returns the first row from the raw query, or null when it yields none.
     */
    public static User getUser(@NonNull DaoSession daoSession){
        UserDao userDao = daoSession.getUserDao();
        List<User> users =userDao.queryRaw("");
        if(users!=null&&users.size()>0){
            return users.get(0);
        }
        return null;
    }
}
