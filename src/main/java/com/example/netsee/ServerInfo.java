/*
 * Lists the servers from NetSee.serversList and lets the user pick one while no VPN connection is
 * in progress or up. A pick moves the adapter's highlight, updates DashBoard's position,
 * configuration URL and displayed name, then switches the tab bar to the first tab.
 */
package com.example.netsee;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.netsee.vpnshield.R;
import co.netsee.vpnshield.core.OpenVpnService;

public class ServerInfo extends Fragment {

	private customListAdapter mAdapter;

	public static ListView countrylist;

	@Override
	public void onResume() {
		super.onResume();

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.server, container,
				false);
		countrylist = (ListView) rootView.findViewById(R.id.serverlist);

		// Highlights DashBoard.position so that the previous choice stays marked when the view is
		// rebuilt.
		mAdapter = new customListAdapter(rootView.getContext(), NetSee.serversList);
		mAdapter.setSelectItem(DashBoard.position);
		countrylist.setAdapter(mAdapter);

		countrylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// ignore clicks while connecting or connected
				if(DashBoard.bConnecting)
					return;
				// Picks are ignored while a connection is being made or is up, so the chosen
				// server can't change under an active link.
				if (OpenVpnService.getManagement() != null) {
					if (OpenVpnService.getManagement() != null
							&& OpenVpnService.getManagement().IsConnected()) {
						return;
					}
				}

				// a refresh of the list sets a new adapter
				mAdapter = (customListAdapter) parent.getAdapter();
				mAdapter.setSelectItem(position);
				mAdapter.notifyDataSetInvalidated();

				DashBoard.position = position;
				// The same position indexes both NetSee.configuration and serversList; they line
				// up because onPostExecute fills the arrays in list order.
				DashBoard.url = NetSee.configuration[position];
				DashBoard.serverName.setText(NetSee.serversList.get(position).get(NetSee.TAG_NAME));

				// set dash board tab
				TabTestActivity.actionBar.setSelectedNavigationItem(0);
			}
		});

		return rootView;
    }
}
