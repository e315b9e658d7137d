/*
 * Tests the tab screen after signing in through Host, reading the server list rows, the
 * dashboard's views and the dialogs. Several tests edit the server's data file between steps with
 * replaceData, so the next request, such as the LoadServers run by selecting the Servers tab, sees
 * changed servers, passwords or expiry dates.
 */
package com.example.netsee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import co.netsee.vpnshield.R;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** TabTestActivity and its pages, after a real sign-in against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@Rule
	public Host host = new Host();

	/** Each row's name, with "*" on the highlighted one. */
	private String rows() {
		// Reads only the rows the list has created as children, so rows out of view are left out;
		// the marker comes from the listContent background colour.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < ServerInfo.countrylist.getChildCount(); i++) {
			View row = ServerInfo.countrylist.getChildAt(i);
			boolean selected = ((ColorDrawable) row.findViewById(R.id.listContent).getBackground()).getColor() == 0xFF0C6FA8;
			rows.append(((TextView) row.findViewById(R.id.textFlag)).getText()).append(selected ? "* " : " ");
		}
		return rows.toString().trim();
	}

	private void replaceData(String from, String to) throws Exception {
		// Rewrites the whole file with plain text replacement, so every occurrence of from
		// changes.
		Files.write(host.data, new String(Files.readAllBytes(host.data), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}

	@Test
	public void dashboardShowsServerAndNoticeOnce() throws Exception {
		host.signIn("alice", "secret");
		assertEquals("Tokyo", host.text("serverTitle"));
		assertEquals("not connected", host.text("status"));
		assertEquals("Notification: Welcome to Acme VPN [No] [Yes]", host.dialog());
		host.step("answer Yes");
		assertEquals("https://acmevpn.example/news", host.opened.get(0).getDataString());
		// After the notice has been answered, going to another tab and back is expected to show no
		// dialog.
		host.step("tab 2");
		host.step("tab 0");
		assertEquals(null, host.dialog());

		// Back returns to the sign-in screen, where another account gets its own notice.
		host.step("back");
		host.step("type username carol");
		host.step("click btnViewProduct");
		assertEquals("Notification: Maintenance tonight [Close]", host.dialog());
	}

	@Test
	public void serversListSelectsRowForDashboard() throws Exception {
		host.signIn("dave", "secret");
		host.step("tab 1");
		assertEquals("Tokyo* Oslo Berlin", rows());
		View flag = ServerInfo.countrylist.getChildAt(2).findViewById(R.id.imageFlag);
		assertEquals(R.drawable.de, shadowOf(flag.getBackground()).getCreatedFromResId());
		// Clicking a row switches to the Dashboard tab, index 0, and moves the highlight to the
		// chosen row.
		host.step("row 2");
		assertEquals(0, TabTestActivity.actionBar.getSelectedNavigationIndex());
		assertEquals("Berlin", host.text("serverTitle"));
		assertEquals("Tokyo Oslo Berlin*", rows());
		host.step("click serverTitle");
		assertEquals(1, TabTestActivity.actionBar.getSelectedNavigationIndex());
	}

	@Test
	public void accountShowsUser() throws Exception {
		host.signIn("dave", "secret");
		host.step("tab 2");
		assertEquals("Dave Dunn dave@example.com Premium 2099-12-31", host.text("firstname") + " " + host.text("Lastname")
				+ " " + host.text("email") + " " + host.text("plan") + " " + host.text("expire"));
	}

	@Test
	public void refreshKeepsSelectedServerByName() throws Exception {
		host.signIn("dave", "secret");
		host.step("tab 1");
		host.step("row 2");
		// Inserts Paris ahead of Tokyo, so Berlin moves from index 2 to 3; the dashboard must keep
		// Berlin by name and store 3 as its position.
		replaceData("server\tTokyo", "server\tParis\tfr\t127.0.0.1 *\nserver\tTokyo");
		host.step("tab 1");
		assertEquals("Paris Tokyo Oslo Berlin*", rows());
		assertEquals("Berlin", host.text("serverTitle"));
		assertEquals(3, DashBoard.position);

		// With the server stopped, the refresh fails and the list and tab screen are expected to
		// stay as they were.
		host.server.stop();
		host.step("tab 0");
		host.step("tab 1");
		assertEquals("Paris Tokyo Oslo Berlin*", rows());
		assertEquals(TabTestActivity.class, host.top().getClass());
	}

	@Test
	public void noServersListedKeepsTabsOpen() throws Exception {
		host.signIn("dave", "secret");
		// Prefixes every server line with #, after which the refreshed list is expected to be
		// empty.
		replaceData("\nserver\t", "\n#server\t");
		host.step("tab 1");
		assertEquals("", rows());
		assertEquals(TabTestActivity.class, host.top().getClass());

		host.step("back");
		// Signing in again with no servers still opens the tabs, with an empty server title.
		host.step("click btnViewProduct");
		assertEquals(TabTestActivity.class, host.top().getClass());
		assertEquals("", host.text("serverTitle"));
	}

	@Test
	public void refreshRefusedClosesTabs() throws Exception {
		host.signIn("dave", "secret");
		// A changed stored password makes the refresh be refused, which returns to NetSee showing
		// the refusal message.
		replaceData("dave\tsecret", "dave\tchanged");
		host.step("tab 1");
		assertEquals(NetSee.class, host.top().getClass());
		assertEquals("Wrong user name or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		host.step("type password changed");
		host.step("click btnViewProduct");
		// After signing in with the new password, an expiry date in the past makes the next
		// refresh show the renewal dialog on NetSee.
		replaceData("dave@example.com\tPremium\t2099-12-31", "dave@example.com\tPremium\t2020-01-31");
		host.step("tab 1");
		assertEquals(NetSee.class, host.top().getClass());
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your plan expired on 2020-01-31. Renew it now?", shadowOf(expired).getMessage());
		assertEquals("Yes", expired.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}
}
