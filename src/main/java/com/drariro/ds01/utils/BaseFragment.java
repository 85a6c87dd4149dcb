package com.drariro.ds01.utils;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the home screen's tabs; didAppear is called when a tab is shown.
 */
public abstract class BaseFragment extends Fragment {
    protected boolean isAttached = false;

    public abstract void didAppear();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }
}
