/*
 * Shows the tips page. onViewCreated reads a text asset whose path comes from a string resource,
 * parses that text as HTML, and puts the result in the content TextView.
 */
package com.drariro.ds01.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drariro.ds01.R;
import com.drariro.ds01.utils.BaseFragment;
import com.drariro.ds01.utils.KApplication;
import com.drariro.ds01.utils.dao.DaoSession;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TipsFragment extends BaseFragment {
    private DaoSession daoSession;


    @Override
    public void didAppear() {

    }


    private TextView content;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        daoSession = ((KApplication) getActivity().getApplication()).getDaoSession();
        content = (TextView) view.findViewById(R.id.content);


        content.setText(Html.fromHtml(readFromAsset(getActivity(), getString(R.string.tips_content_url))));
    }

    /**
     * Reads the asset line by line and joins the lines with no separator, so any line breaks must
     * come from HTML tags. If any step throws, the stack trace is printed and the result stays an
     * empty string, which leaves the TextView blank.
     */
    private String readFromAsset(Context context, String path) {
        String result = "";
        try {
            InputStream ins = context.getAssets().open(path);
            BufferedReader bi = new BufferedReader(new InputStreamReader(ins));
            StringBuffer sb = new StringBuffer();
            while (true) {
                String temp = bi.readLine();
                if (temp == null) {
                    break;
                }
                sb.append(temp);
            }
            bi.close();
            ins.close();
            result = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tips, container, false);
    }


}
