/*
 * Handles one custom broadcast action. It first calls LeDataService.stopAlarm and then brings the
 * app to the front. To do that it searches the running tasks for one whose base activity belongs
 * to this app's package family and relaunches that task's top activity. If no such task exists, or
 * launching it throws, it starts the package's launcher activity instead.
 */
package com.drariro.ds01.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drariro.ds01.services.LeDataService;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "drariro.ds01.launcherApp":
                /*判断lovefit是否在运行*/

                LeDataService.stopAlarm(context);

                // Integer.MAX_VALUE asks for every task the system is willing to report, most
                // recent first.
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                boolean foundLovefit = false;
                // Only the first task whose base activity's package name contains
                // "com.drariro.ds01" is used. The loop breaks after that match whether or not
                // starting it succeeded.
                List<ActivityManager.RunningTaskInfo> lists = am.getRunningTasks(Integer.MAX_VALUE);
                for (ActivityManager.RunningTaskInfo recentTaskInfo : lists) {
                    if (!recentTaskInfo.baseActivity.getPackageName().contains("com.drariro.ds01")) {
                        continue;
                    }

                    try {
                        Intent intentRec = new Intent(Intent.ACTION_MAIN);
                        // NEW_TASK is required because a receiver's context is not an activity.
                        // SINGLE_TOP avoids a second copy when that activity is already on top.
                        intentRec.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intentRec.setComponent(recentTaskInfo.topActivity);
                        context.startActivity(intentRec);
                        foundLovefit = true;
                    } catch (Exception e) {
                        /*如果出错，跳出循环*/
                        e.printStackTrace();
                        foundLovefit = false;
                    }
                    break;
                }

                // Reached when no task matched or the matched launch threw; the package's launch
                // intent is started with the same flags.
                if (!foundLovefit) {
                    Intent intentRec = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    intentRec.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intentRec);
                }

                break;
        }
    }
}
