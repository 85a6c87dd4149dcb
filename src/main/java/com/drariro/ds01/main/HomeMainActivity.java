/*
 * Hosts the four main tabs and routes app events to them. The bottom bar's tab ids map to
 * positions 0 to 3 of the fragments list, and toFragment adds or shows the chosen fragment while
 * hiding the rest. Events posted on the default EventBus arrive on the main thread and are
 * forwarded to fragments looked up by those same positions and cast to their types, so the list
 * order built in getFragments must match. An update check at startup sets hasNewVersion and a
 * badge on the last tab.
 */
package com.drariro.ds01.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.drariro.ds01.R;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.utils.Api;
import com.drariro.ds01.utils.BaseFragment;
import com.drariro.ds01.utils.KApplication;
import com.drariro.ds01.utils.VolleyUtils;
import com.drariro.ds01.utils.dao.DaoSession;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class HomeMainActivity extends FragmentActivity
{
	private BottomBar            bottomBar;
	private DaoSession           daoSession;
	private ArrayList<BaseFragment> fragments;
	public  boolean                   hasNewVersion    = false;

	@Override
	public void onBackPressed()
	{
		// Sends the task to the background instead of finishing the activity, so the back button
		// never closes the tabs.
		moveTaskToBack(true);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// If restoring from the saved bundle throws, creation is retried with a null bundle, so no
		// saved fragment state is restored.
		try
		{
			super.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			super.onCreate(null);
		}
		// Registered here and unregistered in onDestroy, so events reach this activity for its
		// whole lifetime.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_home);
		daoSession = ((KApplication) getApplication()).getDaoSession();
		// The list must exist before the tab listener below can call toFragment.
		getFragments();
		bottomBar = (BottomBar) findViewById(R.id.bottomBar);
		bottomBar.setShowDividers(0);
		bottomBar.setOnTabSelectListener(new OnTabSelectListener()
		{
			@Override
			public void onTabSelected(@IdRes int tabId)
			{
				switch (tabId)
				{
					case R.id.tab_home:
						toFragment(0);
						break;
					case R.id.tab_share:
						toFragment(1);
						break;
					case R.id.tab_new:
						toFragment(2);
						break;
					case R.id.tab_self_item:
						toFragment(3);
						break;
				}
			}
		});
		Api.checkUpdate(this, onHttpResult);

	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		try
		{
			// When restoring state throws, a fresh instance is started with the clear-top and
			// single-top flags instead.
			super.onRestoreInstanceState(savedInstanceState);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent intent = new Intent(this, HomeMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	/**
	 * Each fragment is updated in its own try block, so a failed cast or call on one still lets
	 * the other update; now is passed only to the first.
	 */
	public void onTempeUnitChanged(int now)
	{
		try
		{
			TempFragment fragment = (TempFragment) fragments.get(0);
			fragment.onTempeUnitChanged(now);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			HistoryFragment fragment = (HistoryFragment) fragments.get(1);
			fragment.onTempeUnitChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Delivered on the main thread, so fragment views can be touched directly here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Message message)
	{
		switch (message.what)
		{
			case 11:
				try
				{
					TempFragment fragment = (TempFragment) fragments.get(0);
					fragment.reloadData();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case LeDataService.MSG_TYPE_RSSI:
				try
				{
					TempFragment fragment = (TempFragment) fragments.get(0);
					// obj is parsed from its string form into a long; text that is not a number
					// throws and is caught below.
					fragment.showRssi(message.arg1, Long.valueOf(message.obj.toString()));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case 14:
				// Stored in batt, which stays -1 until the first such message, then passed to the
				// first and last tabs.
				batt = message.arg1;
				try
				{
					TempFragment tempFragment = (TempFragment) fragments.get(0);
					tempFragment.setBattValue(batt);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					AccountFragment fragment = (AccountFragment) fragments.get(3);
					fragment.setBattery(batt);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case 30:
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(R.string.warning);
				ab.setMessage(R.string.dfuMessage);
				ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						startActivity(new Intent(HomeMainActivity.this, HexDfuActivity.class)
								.putExtra("needSwitch", false));
					}
				});
				AlertDialog d = ab.create();
				// The dialog closes only through its button, which opens HexDfuActivity with
				// needSwitch set to false.
				d.setCanceledOnTouchOutside(false);
				d.show();
				break;
		}
	}
	private void toFragment(int position)
	{
		FragmentManager      fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		BaseFragment fragment = fragments.get(position);
		// Hides the other added tabs, then shows the fragment when it is already added, otherwise
		// adds it, so only one tab's content is seen. The state-loss commit does not throw if state
		// was already saved.
		for (BaseFragment other : fragments)
			if (other != fragment && other.isAdded())
				ft.hide(other);
		if (fragment.isAdded())
			ft.show(fragment);
		else ft.add(R.id.contentContainer, fragment);
		ft.commitAllowingStateLoss();
		// Opening the third tab clears its badge.
		if (position == 2)
		{
			bottomBar.getTabAtPosition(position).setBadgeCount(0);
		}
		// The commit is queued rather than run at once, so didAppear is called before the
		// transaction takes effect.
		fragment.didAppear();
	}
	public  ArrayList<BaseFragment> getFragments()
	{
		// Each call builds new fragment instances and replaces the list; the tab positions and the
		// casts in this class rely on the order here.
		fragments = new ArrayList<>();
		fragments.add(new TempFragment());
		fragments.add(new HistoryFragment());
		fragments.add(new TipsFragment());
		fragments.add(new AccountFragment());
		return fragments;
	}
	@Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	protected void onPause()
	{

		super.onPause();

	}
	@Override
	protected void onStop()
	{

		super.onStop();
	}
	public int batt = -1;
	VolleyUtils.OnHttpResult onHttpResult = new VolleyUtils.OnHttpResult()
	{
		@Override
		public void onSuccess(int tag, JSONObject result)
		{
			switch (tag)
			{
				case Api.TAG_CHECK_UPDATE:
					// optInt yields 0 when versionCode is absent, so a reply without it counts as
					// no new version; any value above 28 puts a badge on the fourth tab.
					if (result.optInt("versionCode") > 28)
					{
						bottomBar.getTabAtPosition(3).setBadgeCount(1);
						hasNewVersion = true;
					}
					else hasNewVersion = false;
					break;
			}
		}

		@Override
		public void onError(int tag, int resId)
		{
			// A failed check clears the flag but leaves any badge already set.
			hasNewVersion = false;
		}
	};
}
