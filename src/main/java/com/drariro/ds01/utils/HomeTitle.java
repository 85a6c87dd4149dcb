/*
 * Binds a screen header's name, title and avatar views, from either an Activity or an inflated
 * View, and shows the default avatar. When the stored uid is 0 the name shows the trial-user label
 * and tapping the user area logs out through onClickListener; otherwise the stored user name is
 * shown if it is not empty. The View-based constructor also wires the share button to capture the
 * screen and send it through ShareUtils.
 */
package com.drariro.ds01.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariro.ds01.R;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.user.LoginActivity;

public class HomeTitle {
    private TextView title;
    private ImageView avatar;
    private TextView left;

    /**
     * Looks the views up in the Activity's content and installs the trial-user logout handler only
     * when uid is 0.
     */
    public HomeTitle(Activity context, AppSettings appSettings) {
        left = context.findViewById(R.id.name);
        title = context.findViewById(R.id.title);
        avatar = context.findViewById(R.id.avatar);
        GlideUtils.showNormalImage(context, R.drawable.default_avatar, avatar);
        if (appSettings.getUid() == 0) {
            this.setText(context.getString(R.string.trialUser));
            setOnLeftClickListener(onClickListener);
        } else {
            if (!TextUtils.isEmpty(appSettings.getUserName())) {
                this.setText(appSettings.getUserName());
            }
        }
    }

    /**
     * Same setup as the Activity constructor, plus a share button that must exist in this view.
     */
    public HomeTitle(View view, AppSettings appSettings) {
        left = view.findViewById(R.id.name);
        title = view.findViewById(R.id.title);
        avatar = view.findViewById(R.id.avatar);
        GlideUtils.showNormalImage(view.getContext(), R.drawable.default_avatar, avatar);
        if (appSettings.getUid() == 0) {
            this.setText(view.getResources().getString(R.string.trialUser));
            setOnLeftClickListener(onClickListener);
        } else {
            if (!TextUtils.isEmpty(appSettings.getUserName())) {
                this.setText(appSettings.getUserName());
            }
        }

        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the view with id root, looked up from the root view, as a bitmap and
                // offers it to every app that accepts images.
                ShareUtils.shareToAllApp(left.getContext(), ShareUtils.getBitmapByView(view.getRootView().findViewById(R.id.root)));
            }
        });

    }

    public void setOnLeftClickListener(View.OnClickListener onLeftClickListener) {
        // Finds the user area through the title view's root view, so title must have been found or
        // this throws.
        title.getRootView().findViewById(R.id.user).setOnClickListener(onLeftClickListener);
    }

    /**
     * Both setText methods do nothing when the name view is missing from the layout.
     */
    public void setText(String res) {
        if (left != null) {
            left.setText(res);
        }
    }

    public void setText(int res) {
        if (left != null) {
            left.setText(res);
        }
    }

    public void setTitle(String res){
        if (title != null) {
            title.setText(res);
        }
    }
    public void setTitle(int res){
        if (title != null) {
            title.setText(res);
        }
    }

    /**
     * Trial-user handler: stops LeDataService, opens the login screen, then ends this app's own
     * process.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //停止服务
            v.getContext().stopService(new Intent(v.getContext(), LeDataService.class));
            //启动登录
            v.getContext().startActivity(new Intent(v.getContext(), LoginActivity.class));
            //退出
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
}
