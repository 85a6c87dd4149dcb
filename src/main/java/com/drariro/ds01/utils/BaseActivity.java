package com.drariro.ds01.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.drariro.ds01.R;
import com.drariro.ds01.utils.dao.DaoSession;
import com.drariro.ds01.utils.dao.User;

/**
 * Base of the screens with a Toolbar: sets the layout, styles the toolbar and offers the
 * database session and the signed-in user. Clickable views call onViewClick from the layout.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected View rootView;
    protected DaoSession daoSession;
    protected User curUser;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        daoSession = ((KApplication) getApplication()).getDaoSession();
        curUser = GreenUtils.getUser(daoSession);
        setContentView(getLayoutId());
        rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setActionBarStyle(toolbar);
        }
    }

    /**
     * The navigation icon goes back.
     */
    protected void setActionBarStyle(Toolbar toolbar) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void onViewClick(View view) {
    }
}
