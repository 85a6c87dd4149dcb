/*
 * Maps SettingMap objects to the SETTING_MAP table for greenDAO. It defines the two columns,
 * creates and drops the table, binds an entity's fields into insert and update statements, and
 * rebuilds entities from cursor rows. The entity's own key text is the primary key, so no row id
 * is written back after an insert.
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
 * DAO for table "SETTING_MAP".
*/
public class SettingMapDao extends AbstractDao<SettingMap, String> {

    public static final String TABLENAME = "SETTING_MAP";

    /**
     * Properties of entity SettingMap.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument of each Property is its column index, matching the order used in
         * bindValues and readEntity.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
    }


    public SettingMapDao(DaoConfig config) {
        super(config);
    }
    
    public SettingMapDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KEY is TEXT PRIMARY KEY NOT NULL, so each setting name appears at most once.
        db.execSQL("CREATE TABLE " + constraint + "\"SETTING_MAP\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"VALUE\" TEXT);"); // 1: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SETTING_MAP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SettingMap entity) {
        // Clearing first matters because statements are reused. A null value is left unbound and
        // SQLite stores NULL, not the previous entity's value.
        stmt.clearBindings();
        // Bound unconditionally, so an entity with a null key cannot be saved.
        stmt.bindString(1, entity.getKey());
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SettingMap entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getKey());
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    @Override
    public SettingMap readEntity(Cursor cursor, int offset) {
        // offset lets the row start at any column of a wider cursor. The value column is checked
        // for NULL so that null survives the round trip.
        SettingMap entity = new SettingMap( //
            cursor.getString(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // value
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SettingMap entity, int offset) {
        entity.setKey(cursor.getString(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    @Override
    protected final String updateKeyAfterInsert(SettingMap entity, long rowId) {
        // The key is the entity's own text, not the SQLite row id, so rowId is ignored.
        return entity.getKey();
    }
    
    @Override
    public String getKey(SettingMap entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
