/*
 * Sign-up screen with an account field and two password fields whose icons tint while focused.
 * Submitting checks the account format and that both passwords are non-empty and equal. It then
 * shows a wait dialog and calls Api.createAccount. The callbacks dismiss the dialog first. A
 * "0000" result with a uid stores a new user named after the entered account, refreshes settings
 * and opens home, while codes 2001 and 2002 show messages.
 */
package com.drariro.ds01.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements VolleyUtils.OnHttpResult {

    private EditText accountTv, passwordTv, passwordTwice;
    private ImageView accIcon, pwdIcon, pwdAIcon;
    private ProgressDialog dialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sign_up;
    }

    @Override
    protected void setActionBarStyle(Toolbar toolbar) {
        super.setActionBarStyle(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setTitle(R.string.signUp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountTv = (EditText) findViewById(R.id.phone);
        passwordTv = (EditText) findViewById(R.id.password);
        passwordTwice = (EditText) findViewById(R.id.passwordTwice);
        accountTv.setOnFocusChangeListener(onFocusChangeListener);
        passwordTv.setOnFocusChangeListener(onFocusChangeListener);
        passwordTwice.setOnFocusChangeListener(onFocusChangeListener);
        accIcon = (ImageView) findViewById(R.id.accountIcon);
        pwdIcon = (ImageView) findViewById(R.id.pwdIcon);
        pwdAIcon = (ImageView) findViewById(R.id.pwd2Icon);
    }

    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.signUp:
                String name = accountTv.getText().toString();
                String pwd = passwordTv.getText().toString();
                String pwd2 = passwordTwice.getText().toString();

                // The account must be 11 characters starting with "1"; for example, "1234567890"
                // has 10 and is rejected.
                if (name.startsWith("1") && name.length() == 11) {
                    // Emptiness is checked before equality, so two empty fields report
                    // pwd_not_null rather than passing the match.
                    if (pwd.length() == 0 || pwd2.length() == 0) {
                        Utils.showSnackBar(rootView, R.string.pwd_not_null);
                        return;
                    } else if (!pwd.equals(pwd2)) {
                        Utils.showSnackBar(rootView, R.string.pwd_different);
                        return;
                    }
                    // Stored so onSuccess and onError can dismiss it.
                    dialog = Utils.showWaitDialog(this, R.string.inCreate, true);

                    // This activity goes in both leading arguments, and the response comes back
                    // through the OnHttpResult methods below, tagged with Api.TAG_CREATE_ACCOUNT.
                    Api.createAccount(this, this, name, pwd);
                } else
                    Utils.showSnackBar(rootView, R.string.wrongMobile);
                break;
        }
    }

    @Override
    public void onSuccess(int tag, JSONObject result) {
        // Dismissed before the tag is examined, so any successful response closes the dialog.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        switch (tag) {
            case Api.TAG_CREATE_ACCOUNT:
                // Codes other than 0000, 2001 and 2002 fall through with no message, and the
                // dialog is already gone.
                switch (result.optString("errorCode")) {
                    case "0000":
                        JSONObject response = result.optJSONObject("responseData");
                        if (response != null && response.has("uid")) {
                            User user = new User();
                            user.setUid(response.optInt("uid"));
                            // The nickname is read from the account field when the response
                            // arrives, not taken from responseData.
                            user.setNickName(accountTv.getText().toString());
                            GreenUtils.saveUser(daoSession, user);
                            AppSettings.getInstance(daoSession).refreshPrefrence();
                            startActivity(new Intent(this, HomeMainActivity.class));
                            finish();
                        } else
                            Utils.showSnackBar(rootView, result.optString("errorMsg", getString(R.string.commonError)));
                        break;
                    case "2001":
                        Utils.showSnackBar(rootView, R.string.wrongMobile);
                        break;
                    case "2002":
                        Utils.showSnackBar(rootView, R.string.accountExits);
                        break;
                }
                break;
        }
    }

    /**
     * Any failed request, whatever its tag, closes the dialog and shows the error string resource
     * passed in.
     */
    @Override
    public void onError(int tag, int resId) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        Utils.showSnackBar(rootView, resId);
    }

    /**
     * One listener serves all three fields, chosen by view id. A focused field's icon gets a
     * colorPrimary SRC_ATOP tint, and the filter is cleared when focus leaves.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.phone:
                    if (hasFocus)
                        accIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP));
                    else
                        accIcon.setColorFilter(null);
                    break;
                case R.id.password:
                    if (hasFocus)
                        pwdIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP));
                    else
                        pwdIcon.setColorFilter(null);
                    break;
                case R.id.passwordTwice:
                    if (hasFocus)
                        pwdAIcon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP));
                    else
                        pwdAIcon.setColorFilter(null);
                    break;
            }
        }
    };
}
