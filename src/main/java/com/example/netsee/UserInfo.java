/*
 * Shows the signed-in account's name, email, plan and expiry, read from NetSee.userinfo, when the
 * fragment's view is created.
 */
package com.example.netsee;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import co.netsee.vpnshield.R;

public class UserInfo extends Fragment {

	TextView firstname, lastname, email, plan, expire;
	TableLayout user_table;

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.userinfo, container, false);
        
        firstname = (TextView) rootView.findViewById(R.id.firstname);
		lastname = (TextView) rootView.findViewById(R.id.Lastname);
		email = (TextView) rootView.findViewById(R.id.email);
		expire = (TextView) rootView.findViewById(R.id.expire);
		plan = (TextView) rootView.findViewById(R.id.plan);
		
        fillUserTable();
        return rootView;
    }

	/**
	 * Reads NetSee.userinfo by fixed index, from 0 for the first name to 4 for the expiry. The
	 * array must have been filled by a successful sign-in, or this throws a NullPointerException.
	 */
	void fillUserTable() {
		firstname.setText(NetSee.userinfo[0]);
		lastname.setText(NetSee.userinfo[1]);
		email.setText(NetSee.userinfo[2]);
		plan.setText(NetSee.userinfo[3]);
		expire.setText(NetSee.userinfo[4]);
	}
}
