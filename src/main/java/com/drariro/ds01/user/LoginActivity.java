/*
 * Login screen. If curUser is already set, it forwards to the home screen and closes; otherwise it
 * sets up the account and password fields so their icons tint while focused. Submitting checks the
 * account format and a non-empty password, shows a wait dialog and calls Api.loginUser. The
 * OnHttpResult callbacks dismiss that dialog. On a successful login with a uid, they save the
 * user, refresh settings, reassign trial data to that uid and open home. Two static reflection
 * helpers request dark status-bar icons on vendor ROMs before super.onCreate runs.
 */
package com.drariro.ds01.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.drariro.ds01.R;
import com.drariro.ds01.main.HomeMainActivity;
import com.drariro.ds01.utils.Api;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.BaseActivity;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.Utils;
import com.drariro.ds01.utils.VolleyUtils;
import com.drariro.ds01.utils.dao.User;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements VolleyUtils.OnHttpResult{

    private ImageView accountIcon, pwdIcon;
    private EditText accountTv, passwordTv;
    ProgressDialog dialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is a substring match on the lowercased manufacturer, so any name containing "mi"
        // takes the MIUI path. Both helpers catch reflection failures and return false, and that
        // result is ignored here.
        if (Build.MANUFACTURER.toLowerCase().contains("meizu"))
            setMeizuStatusBarDarkIcon(this, true);
        else if (Build.MANUFACTURER.toLowerCase().contains("mi"))
            setMiuiStatusBarDarkMode(LoginActivity.this, true);
        super.onCreate(savedInstanceState);
        // With a current user the form is skipped, so the views and focus listeners below are
        // never set up in that case.
        if (curUser != null) {
            startActivity(new Intent(this, HomeMainActivity.class));
            finish();
        } else {
            accountTv = (EditText) findViewById(R.id.account);
            passwordTv = (EditText) findViewById(R.id.password);
            accountTv.setOnFocusChangeListener(focusChangeListener);
            passwordTv.setOnFocusChangeListener(focusChangeListener);
            accountIcon = (ImageView) findViewById(R.id.accountIcon);
            pwdIcon = (ImageView) findViewById(R.id.pwdIcon);
        }
    }

    /**
     * Reads the static EXTRA_FLAG_STATUS_BAR_DARK_MODE constant from the MIUI LayoutParams class.
     * It then calls the window's setExtraFlags(value, mask) with that flag as the mask, so only
     * that bit changes: passing the flag sets it and passing 0 clears it. It returns false and
     * prints the stack trace when the class, field or method cannot be found.
     */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean darkmode) {
        boolean result = true;
        Class clazz = activity.getWindow().getClass();
        try {
            Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);//只需要状态栏透明你可以不用设置darkmode 为false
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public static boolean setMeizuStatusBarDarkIcon(Activity activity, boolean dark) {
        boolean result = false;
        if (activity != null) {
            try {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Both fields are looked up by name and made accessible. If either is absent, the
                // exception is caught silently and result stays false.
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit constant is static, so null is passed as the instance, while meizuFlags
                // is read from this window's params. Example: flags 0x4 with bit 0x1 give 0x5 for
                // dark, and 0x5 gives back 0x4 for light. The params only take effect once written
                // back through setAttributes.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                activity.getWindow().setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Shared by both fields and dispatched by view id. The matching icon gets a colorPrimary
     * SRC_ATOP tint on focus and loses its filter on blur.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.account:
                    if (hasFocus)
                        accountIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP));
                    else
                        accountIcon.setColorFilter(null);
                    break;
                case R.id.password:
                    if (hasFocus)
                        pwdIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP));
                    else
                        pwdIcon.setColorFilter(null);
                    break;
            }
        }
    };

    @Override
    protected void setActionBarStyle(Toolbar toolbar) {
        super.setActionBarStyle(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setTitle(R.string.signIn);
    }

    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.trial:
                finish();
                startActivity(new Intent(this, HomeMainActivity.class));
                break;
            case R.id.submit:
                String name = accountTv.getText().toString();
                String pwd = passwordTv.getText().toString();
                // Only length and the leading character are checked. "12345678901" passes, while a
                // 10-character value or one starting with "2" shows wrongMobile.
                if (name.startsWith("1") && name.length() == 11) {
                    if (pwd.length() == 0) {
                        Utils.showSnackBar(rootView, R.string.pwd_not_null);
                        return;
                    }
                    // The dialog is kept in a field so the result callbacks can dismiss it.
                    dialog = Utils.showWaitDialog(this, R.string.inLogin, true);
                    // This activity goes in both leading arguments, and the response comes back
                    // through the OnHttpResult methods below, tagged with Api.TAG_LOGIN.
                    Api.loginUser(this, this, name, pwd);
                } else
                    Utils.showSnackBar(rootView, R.string.wrongMobile);
                break;
            case R.id.signUp:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
        }
    }

    @Override
    public void onSuccess(int tag, JSONObject result) {
        switch (tag) {
            // The wait dialog is dismissed only for the login tag. A result with any other tag
            // leaves it showing.
            case Api.TAG_LOGIN:
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // "0000" is success, and 2004 and 2003 map to local messages. Any other code shows
                // the server's errorMsg text.
                switch (result.optString("errorCode")) {
                    case "0000":
                        JSONObject response = result.optJSONObject("responseData");
                        // A success without responseData or uid does nothing further: no message
                        // appears and the screen stays open.
                        if (response != null && response.has("uid")) {
                            User user = new User();
                            // optInt gives 0 when uid is present but not a number.
                            user.setUid(response.optInt("uid"));
                            user.setNickName(response.optString("username"));
                            // The user is saved before settings are refreshed and before trial
                            // data is moved onto the new uid. Home opens only after all three.
                            GreenUtils.saveUser(daoSession, user);
                            AppSettings.getInstance(daoSession).refreshPrefrence();
                            GreenUtils.shiftTrialData(daoSession, user.getUid());
                            startActivity(new Intent(this, HomeMainActivity.class));
                            finish();
                        }
                        break;
                    case "2004":
                        Utils.showSnackBar(rootView, R.string.pwd_or_acc_error);
                        break;
                    case "2003":
                        Utils.showSnackBar(rootView, R.string.acc_error);
                        break;
                    default:
                        Utils.showSnackBar(rootView, result.optString("errorMsg"));
                        break;
                }
                break;
        }
    }

    /**
     * Dismisses the dialog whatever the tag, then shows the string resource it was given.
     */
    @Override
    public void onError(int tag, int resId) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        Utils.showSnackBar(rootView, resId);
    }
}
