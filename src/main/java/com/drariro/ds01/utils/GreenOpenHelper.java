package com.drariro.ds01.utils;

import android.content.Context;

import com.drariro.ds01.utils.dao.DaoMaster;

/**
 * Opens the app's database; its tables are created on the first open.
 */
public class GreenOpenHelper extends DaoMaster.OpenHelper {
    public GreenOpenHelper(Context context, String name) {
        super(context, name);
    }
}
