/*
 * Drives the dashboard's connect button under Robolectric and checks the status text, the button
 * label, the order of engine status broadcasts and the receivers left registered. It also checks
 * that OpenVpnService's management object is gone after every way of stopping. The connect()
 * helper is the shared starting point for tests that need a live tunnel.
 */
package com.example.netsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.netsee.vpnshield.core.OpenVpnService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** The dashboard's VPN connection, through its own buttons, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own Host.
	 */
	@Rule
	public Host host = new Host();

	/**
	 * Returns only after the status text has reached "connected", so callers start from an
	 * established tunnel.
	 */
	private void connect() throws Exception {
		host.signIn("dave", "secret");
		host.step("click connect");
		host.waitForText("status", "connected");
	}

	@Test
	public void connectGoesThroughEngineSteps() throws Exception {
		// Holds "status detailstatus" for each VPN_STATUS broadcast in arrival order; the final
		// assert compares its toString, so order and spacing must match exactly.
		final List<String> steps = new ArrayList<String>();
		host.signIn("dave", "secret");
		// Registered before the click so the first RESOLVE broadcast is not missed.
		host.top().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				steps.add(intent.getStringExtra("status") + " " + intent.getStringExtra("detailstatus"));
			}
		}, new IntentFilter("co.netsee.vpnshield.VPN_STATUS"));
		host.view("connect").performClick();
		// Checked before any wait: status is already "loading profile" and the button already
		// offers "Cancel".
		assertEquals("loading profile", host.text("status"));
		assertEquals("Cancel", host.text("connect"));
		host.waitForText("status", "connected");
		assertEquals("Disconnect", host.text("connect"));
		// The expected sequence is three no-reply steps, four server-replied steps, then
		// connected.
		assertEquals("[LEVEL_CONNECTING_NO_SERVER_REPLY_YET RESOLVE, LEVEL_CONNECTING_NO_SERVER_REPLY_YET TCP_CONNECT, "
				+ "LEVEL_CONNECTING_NO_SERVER_REPLY_YET WAIT, LEVEL_CONNECTING_SERVER_REPLIED AUTH, "
				+ "LEVEL_CONNECTING_SERVER_REPLIED GET_CONFIG, LEVEL_CONNECTING_SERVER_REPLIED ASSIGN_IP, "
				+ "LEVEL_CONNECTING_SERVER_REPLIED ADD_ROUTES, LEVEL_CONNECTED CONNECTED]", steps.toString());
	}

	/**
	 * Counts application-level receivers whose class is nested in DashBoard, so receivers declared
	 * elsewhere are not counted.
	 */
	private long dashBoardReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(wrapper -> wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == DashBoard.class).count();
	}

	@Test
	public void connectingAgainKeepsOneReceiverUntilTabsClose() throws Exception {
		connect();
		// The first click disconnects and the second connects again; reconnecting must not leave a
		// second DashBoard receiver behind.
		host.step("click connect");
		host.step("click connect");
		host.waitForText("status", "connected");
		assertEquals(1, dashBoardReceivers());
		// Leaving the tabs must unregister the remaining receiver.
		host.step("back");
		assertEquals(0, dashBoardReceivers());
	}

	@Test
	public void disconnectEndsEngine() throws Exception {
		connect();
		host.step("click connect");
		assertEquals("not connected", host.text("status"));
		assertEquals("Connect", host.text("connect"));
		// Engine shutdown is polled rather than asserted at once, unlike the status text, which
		// changes immediately.
		host.waitFor(10, () -> OpenVpnService.getManagement() == null);
	}

	@Test
	public void closedPortReconnectsUntilCancel() throws Exception {
		host.signIn("dave", "secret");
		host.step("tab 1");
		// Per the test's name, the second server's port is closed, so the engine keeps
		// reconnecting.
		host.step("row 1");
		host.step("click connect");
		host.waitForText("status", "reconnecting");
		// The navigation index stays at 0 even while reconnecting, so the server choice is already
		// locked then.
		host.step("click serverTitle");
		assertEquals(0, TabTestActivity.actionBar.getSelectedNavigationIndex());
		host.step("click connect");
		// Cancelling during reconnects gives "connection aborted", not "not connected".
		assertEquals("connection aborted", host.text("status"));
		assertEquals("Connect", host.text("connect"));
		host.waitFor(10, () -> OpenVpnService.getManagement() == null);
	}

	@Test
	public void profileNotLoadedReturnsToNotConnected() throws Exception {
		host.signIn("dave", "secret");
		// With the account server stopped, the profile cannot be fetched.
		host.server.stop();
		host.step("click connect");
		host.waitForText("status", "not connected");
		assertEquals("Connect", host.text("connect"));
	}

	@Test
	public void consentRefusedShowsLoadingProfileFailed() throws Exception {
		// A non-null prepare intent makes VpnService.prepare report that consent is needed; the
		// test then refuses the first opened intent with RESULT_CANCELED.
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
		host.signIn("dave", "secret");
		host.step("click connect");
		shadowOf(host.top()).receiveResult(host.opened.get(0), Activity.RESULT_CANCELED, null);
		assertEquals("loading profile failed", host.text("status"));
		assertNull(OpenVpnService.getManagement());
	}

	@Test
	public void serverChoiceLockedWhileConnected() throws Exception {
		connect();
		host.step("click serverTitle");
		assertEquals(0, TabTestActivity.actionBar.getSelectedNavigationIndex());
		// Picking a row while connected must change neither the title nor DashBoard.position.
		host.step("row 1");
		assertEquals("Tokyo", host.text("serverTitle"));
		assertEquals(0, DashBoard.position);
	}

	@Test
	public void exitOnSignInStopsVpn() throws Exception {
		connect();
		host.step("back");
		// Exiting from the sign-in screen must also stop the engine.
		host.step("menu courses");
		host.step("answer Yes");
		host.waitFor(10, () -> OpenVpnService.getManagement() == null);
	}
}
