/*
 * Keeps a profile path, asks Android for VPN consent with VpnService.prepare, and starts
 * OpenVpnService with that path once consent is granted. When prepare returns null, consent
 * already exists and onActivityResult is called directly; otherwise the hosting activity must
 * forward its result to onActivityResult.
 */
package co.netsee.vpnshield;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import co.netsee.vpnshield.core.OpenVpnService;

/**
 * Starts the VPN for a profile file once Android has given VPN consent. When consent is needed,
 * the activity asks for it and hands the answer back through onActivityResult.
 */
public class LaunchVPNManager {

	private static final int START_VPN_PROFILE = 70;

	private Activity mActivity;
	private String mProfile;

	public LaunchVPNManager(Activity activity) {
		mActivity = activity;
	}

	public void startVpn(String profile) {
		// Stored before the consent request because the later callback reads it, possibly after
		// the activity has been away.
		mProfile = profile;
		Intent intent = VpnService.prepare(mActivity);
		if (intent != null)
			mActivity.startActivityForResult(intent, START_VPN_PROFILE);
		else
			onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != START_VPN_PROFILE || resultCode != Activity.RESULT_OK)
			return false;
		Intent intent = new Intent(mActivity, OpenVpnService.class);
		intent.putExtra(OpenVpnService.EXTRA_PROFILE, mProfile);
		mActivity.startService(intent);
		return true;
	}
}
