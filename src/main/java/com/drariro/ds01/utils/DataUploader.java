/*
 * Background thread that sends all not-yet-uploaded temperature rows of the current user to the
 * server as one packed batch. Only when the server replies with status 0 does it write those rows
 * back as uploaded. GreenUtils.getUnUploadTemperature builds both the row list and the byte
 * payload, and GreenUtils.setAllTemperatureUploaded persists the flag.
 */
package com.drariro.ds01.utils;

import android.util.Log;

import com.drariro.ds01.utils.dao.DaoSession;

import org.json.JSONObject;

public class DataUploader extends Thread {
    private DaoSession daoSession;

    public DataUploader(DaoSession session) {
        daoSession = session;
    }

    @Override
    public void run() {
        super.run();
        GreenUtils.Upload upload = GreenUtils.getUnUploadTemperature(daoSession);
        if (upload != null && upload.list != null && upload.list.size() > 0) {
            int uid = AppSettings.getInstance(daoSession).getUid();
            // Rows are sent only for a positive uid; getUnUploadTemperature already returns null
            // otherwise.
            if(uid>0) {
                String v = Api.uploadTempeValues(uid, upload.data);
                try {
                    JSONObject object = new JSONObject(v);
                    // A missing status counts as failure (default 1); the rows then stay unmarked
                    // in the database, so a later run picks them up again.
                    int status = object.optInt("status", 1);
                    if (status == 0) {
                        //服务器返回成功
                        GreenUtils.setAllTemperatureUploaded(daoSession, upload.list);
                        Log.e("UPLOAD", upload.list.size() + "条数据已上传");
                    }
                } catch (Exception e) {
                    Log.e("UPLOAD", "数据上传" + e.getMessage());
                }
            }
        } else {
            Log.e("UPLOAD", "无数据可上传");
        }

    }
}
