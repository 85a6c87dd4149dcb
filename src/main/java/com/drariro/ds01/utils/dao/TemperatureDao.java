/*
 * Maps Temperature objects to the TEMPERATURE table through greenDAO: static methods create or
 * drop the table and its DAY index, the bindValues pair writes fields into statement slots,
 * readKey and the readEntity pair turn a cursor row back into fields, and updateKeyAfterInsert and
 * getKey tie STAMPINDEX to the row id. Property ordinals, createTable column order, bind slots
 * minus one and cursor offsets all share the order 0 to 7, so a column change must touch all of
 * them.
 */
package com.drariro.ds01.utils.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TEMPERATURE".
*/
public class TemperatureDao extends AbstractDao<Temperature, Long> {

    public static final String TABLENAME = "TEMPERATURE";

    /**
     * Properties of entity Temperature.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property STAMPINDEX = new Property(0, long.class, "STAMPINDEX", true, "_id");
        public final static Property TimeStamp = new Property(1, long.class, "TimeStamp", false, "TIME_STAMP");
        public final static Property Day = new Property(2, String.class, "Day", false, "DAY");
        public final static Property MAC = new Property(3, String.class, "MAC", false, "MAC");
        public final static Property Value = new Property(4, int.class, "Value", false, "VALUE");
        public final static Property Uid = new Property(5, int.class, "Uid", false, "UID");
        public final static Property Battery = new Property(6, int.class, "Battery", false, "BATTERY");
        public final static Property IsUpload = new Property(7, boolean.class, "isUpload", false, "IS_UPLOAD");
    }


    public TemperatureDao(DaoConfig config) {
        super(config);
    }
    
    public TemperatureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes on the index, so with ifNotExists true a repeat call leaves both
        // table and index in place instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TEMPERATURE\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: STAMPINDEX
                "\"TIME_STAMP\" INTEGER NOT NULL ," + // 1: TimeStamp
                "\"DAY\" TEXT," + // 2: Day
                "\"MAC\" TEXT," + // 3: MAC
                "\"VALUE\" INTEGER NOT NULL ," + // 4: Value
                "\"UID\" INTEGER NOT NULL ," + // 5: Uid
                "\"BATTERY\" INTEGER NOT NULL ," + // 6: Battery
                "\"IS_UPLOAD\" INTEGER NOT NULL );"); // 7: isUpload
        db.execSQL("CREATE INDEX " + constraint + "IDX_TEMPERATURE_DAY ON TEMPERATURE" +
                " (\"DAY\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEMPERATURE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Temperature entity) {
        // Clearing first matters because a null Day or MAC is simply not bound; without it a
        // reused statement would keep the previous entity's string in that slot instead of NULL.
        stmt.clearBindings();
        // The key is always bound from the entity, so the row's _id is whatever STAMPINDEX holds,
        // including 0 on a new object.
        stmt.bindLong(1, entity.getSTAMPINDEX());
        stmt.bindLong(2, entity.getTimeStamp());
 
        String Day = entity.getDay();
        if (Day != null) {
            stmt.bindString(3, Day);
        }
 
        String MAC = entity.getMAC();
        if (MAC != null) {
            stmt.bindString(4, MAC);
        }
        stmt.bindLong(5, entity.getValue());
        stmt.bindLong(6, entity.getUid());
        stmt.bindLong(7, entity.getBattery());
        // Stored as 1 or 0, matching the nonzero test used when reading it back.
        stmt.bindLong(8, entity.getIsUpload() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Temperature entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getSTAMPINDEX());
        stmt.bindLong(2, entity.getTimeStamp());
 
        String Day = entity.getDay();
        if (Day != null) {
            stmt.bindString(3, Day);
        }
 
        String MAC = entity.getMAC();
        if (MAC != null) {
            stmt.bindString(4, MAC);
        }
        stmt.bindLong(5, entity.getValue());
        stmt.bindLong(6, entity.getUid());
        stmt.bindLong(7, entity.getBattery());
        stmt.bindLong(8, entity.getIsUpload() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so offset + 0 is _id even
        // when other columns come first in a joined query.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public Temperature readEntity(Cursor cursor, int offset) {
        // Only the two TEXT columns are null-checked, since every other column is NOT NULL;
        // isUpload becomes true for any nonzero stored value.
        Temperature entity = new Temperature( //
            cursor.getLong(offset + 0), // STAMPINDEX
            cursor.getLong(offset + 1), // TimeStamp
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Day
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // MAC
            cursor.getInt(offset + 4), // Value
            cursor.getInt(offset + 5), // Uid
            cursor.getInt(offset + 6), // Battery
            cursor.getShort(offset + 7) != 0 // isUpload
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing instance in place, with the same null and boolean
     * handling as the constructor-based version.
     */
    @Override
    public void readEntity(Cursor cursor, Temperature entity, int offset) {
        entity.setSTAMPINDEX(cursor.getLong(offset + 0));
        entity.setTimeStamp(cursor.getLong(offset + 1));
        entity.setDay(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMAC(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setValue(cursor.getInt(offset + 4));
        entity.setUid(cursor.getInt(offset + 5));
        entity.setBattery(cursor.getInt(offset + 6));
        entity.setIsUpload(cursor.getShort(offset + 7) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Temperature entity, long rowId) {
        // Because _id is declared INTEGER PRIMARY KEY it is SQLite's rowid, so the insert's row id
        // is the key; rowId 42 sets STAMPINDEX to 42 and returns 42.
        entity.setSTAMPINDEX(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Temperature entity) {
        // A null entity gives a null key; otherwise the primitive is boxed, so a non-null entity
        // never yields a null key.
        if(entity != null) {
            return entity.getSTAMPINDEX();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
