/*
 * Maps User objects to the USER table for greenDAO. createTable and dropTable issue the DDL,
 * bindValues copies an entity's uid and nickname into statement slots 1 and 2, and readEntity
 * builds or refills a User from a cursor row that starts at a given column offset. The key type is
 * Long while the entity holds an int uid, so readKey, getKey and updateKeyAfterInsert convert
 * between the two. Properties fixes the column order (0 uid stored as _id, 1 nickName as
 * NICK_NAME), and the SQL text, the binding slots and the cursor offsets all follow it.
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
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The uid is the primary key column "_id", at index 0, so cursor offset + 0 and binding
         * slot 1 both refer to it.
         */
        public final static Property Uid = new Property(0, int.class, "uid", true, "_id");
        public final static Property NickName = new Property(1, String.class, "nickName", false, "NICK_NAME");
    }


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table is already there, instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: uid
                "\"NICK_NAME\" TEXT);"); // 1: nickName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // Clearing first matters because a null nickname leaves slot 2 unbound; without the clear,
        // a reused statement would keep the previous entity's nickname instead of writing NULL.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUid());
 
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(2, nickName);
        }
    }

    /**
     * Same binding as above, for the platform SQLiteStatement type that greenDAO may hand in
     * instead of its own wrapper.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUid());
 
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(2, nickName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The int uid column is read as a long to fit the DAO's Long key type.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // A NULL NICK_NAME column becomes a null nickname rather than an empty string.
        User entity = new User( //
            cursor.getInt(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // nickName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setUid(cursor.getInt(offset + 0));
        // Refills an existing instance with the same column rules as the constructing readEntity
        // above.
        entity.setNickName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(User entity, long rowId) {
        // The row id SQLite assigned is narrowed to int to fit the uid field and is returned
        // unchanged as the key.
        entity.setUid((int) rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return (long) entity.getUid();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update rows through entities it loaded.
        return true;
    }
    
}
