/*
 * Hosts three fragment pages, DashBoard, ServerInfo and UserInfo, in a ViewPager and mirrors them
 * as action bar tabs kept in step both ways: a swipe selects the tab, and a selected tab moves the
 * pager. Selecting the Servers tab starts DashBoard's LoadServers task, and every activity result
 * is handed to the DashBoard page, which is where LaunchVPNManager's consent answer arrives.
 */
package com.example.netsee;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import co.netsee.vpnshield.R;

/**
 * The three-tab screen: Dashboard, Servers and Account in the action bar, over a ViewPager.
 */
public class TabTestActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Static and reassigned by each onCreate; the page listener and code outside this class switch
	 * tabs through it.
	 */
	public static ActionBar actionBar;

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_test);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// DashBoard's receiver and the views that DashBoard and ServerInfo share outlive a change of tab
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0)
					return new DashBoard();
				if (position == 1)
					return new ServerInfo();
				return new UserInfo();
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// onTabSelected uses viewPager, so the pager must exist before tabs are added and
		// selected.
		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText("Dashboard").setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("Servers").setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("Account").setTabListener(this));
	}

	private DashBoard dashBoard() {
		// FragmentPagerAdapter's tag for the page at position 0
		return (DashBoard) getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":0");
	}

	/**
	 * Relies on page 0 existing: with an offscreen limit of 2, all three pages stay attached, so
	 * dashBoard() finds it from any tab.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
		// the Servers tab refreshes the server list from the sign-in URL
		if (tab.getPosition() == 1)
			dashBoard().new LoadServers().execute();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LaunchVPNManager asks this activity for VPN consent; DashBoard handles the answer
		dashBoard().onActivityResult(requestCode, resultCode, data);
	}
}
