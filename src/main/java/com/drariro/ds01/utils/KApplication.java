/*
 * Opens the notes-db database once per process and builds one DaoSession that getDaoSession hands
 * out. The same session then sets up AppSettings and starts a DataUploader, and HandleException is
 * initialized with this application.
 */
package com.drariro.ds01.utils;

import android.app.Application;

import com.drariro.ds01.utils.dao.DaoMaster;
import com.drariro.ds01.utils.dao.DaoSession;

import org.greenrobot.greendao.database.Database;

public class KApplication extends Application {
    public DaoSession getDaoSession() {
        return daoSession;
    }

    private DaoSession daoSession;

    private AppSettings appSettings;

    @Override
    public void onCreate() {
        super.onCreate();

        GreenOpenHelper helper = new GreenOpenHelper(this, "notes-db");
        Database db = helper.getWritableDb();

        daoSession = new DaoMaster(db).newSession();
        appSettings = AppSettings.getInstance(daoSession);
        HandleException.getInstance().init(this);
        new DataUploader(daoSession).start();
    }
}
