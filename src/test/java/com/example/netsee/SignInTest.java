/*
 * Tests the sign-in activity NetSee through Host, which gives each test its own AccountServer and
 * data copy. They cover a successful sign-in and what it passes on and stores, refused and expired
 * accounts, an unreachable server, replies that are not JSON, the web link, the exit menu and a
 * second launch after signing in.
 */
package com.example.netsee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in screen, NetSee, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public Host host = new Host();

	@Test
	public void rightPasswordStoresUserAndServersAndOpensTabs() throws Exception {
		// The name is typed with a space inside, while the user extra checked below is expected
		// without it.
		host.signIn("da ve", "secret");
		Intent started = host.top().getIntent();
		assertEquals(TabTestActivity.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(new String[] { "Tokyo", "Oslo", "Berlin" }, started.getStringArrayExtra("strings"));
		assertEquals("dave", started.getStringExtra("user"));
		assertEquals("secret", started.getStringExtra("pass"));
		assertArrayEquals(new String[] { "Dave", "Dunn", "dave@example.com", "Premium", "2099-12-31" }, NetSee.userinfo);
		assertEquals("jp", NetSee.serversList.get(0).get(NetSee.TAG_COUNTRY));
	}

	@Test
	public void refusedSignInShowsServerMessage() throws Exception {
		host.signIn("alice", "wrong");
		assertEquals("Notification: Wrong user name or password [Close]", host.dialog());
		host.step("answer Close");
		// A username of spaces only; the sign-in URL is then expected to contain /get/x/, and the
		// same refusal comes back.
		host.step("type username   ");
		host.step("click btnViewProduct");
		assertTrue(NetSee.url_sign_in, NetSee.url_sign_in.contains("/get/x/"));
		assertEquals("Notification: Wrong user name or password [Close]", host.dialog());
		host.step("answer Close");

		host.step("type username bob");
		host.step("type password secret");
		host.step("click btnViewProduct");
		assertEquals("Notification: Your plan expired on 2020-01-31. Renew it now? [No] [Yes]", host.dialog());
		host.step("answer Yes");
		// Yes on the expiry dialog leaves NetSee on top and sends a view intent with no component,
		// which Host records in opened.
		assertEquals("https://acmevpn.example/renew", host.opened.get(0).getDataString());
		assertEquals(NetSee.class, host.top().getClass());
	}

	@Test
	public void noServerReachableShowsTimeout() throws Exception {
		// With the server stopped before sign-in, no reply arrives and the timeout notice is
		// expected.
		host.server.stop();
		host.signIn("dave", "secret");
		assertEquals("Notification: Network Connection Timeout [Close]", host.dialog());
	}

	@Test
	public void replyThatIsNotJsonIsNoReply() throws Exception {
		String stub = "http://127.0.0.1:" + host.server.port();
		// Both replies are expected not to parse as JSON objects, so makeHttpRequest gives null
		// for each instead of throwing.
		assertNull(new JSONParser().makeHttpRequest(stub + "/profile/0", "GET", new ArrayList<NameValuePair>()));
		assertNull(new JSONParser().makeHttpRequest(stub + "/profile/9", "GET", new ArrayList<NameValuePair>()));
	}

	@Test
	public void webAddressOpensBrowser() throws Exception {
		host.launch();
		host.step("click url");
		assertEquals(Intent.ACTION_VIEW, host.opened.get(0).getAction());
		assertEquals("https://acmevpn.example/mobile", host.opened.get(0).getDataString());
	}

	@Test
	public void exitAsksAndStoresFlag() throws Exception {
		Activity netSee = host.launch();
		host.step("menu courses");
		assertEquals("Notification: Are you sure do you want to close Acme VPN? [No] [Yes]", host.dialog());
		host.step("answer No");
		// No leaves the activity running; only Yes finishes it and stores the flag.
		assertFalse(netSee.isFinishing());
		host.step("menu courses");
		host.step("answer Yes");
		assertTrue(netSee.isFinishing());
		assertEquals("false", netSee.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("flag", ""));
	}

	@Test
	public void startedAgainAfterSignInGoesToTabs() throws Exception {
		host.signIn("dave", "secret");
		// A second launch intent after signing in is expected to end with TabTestActivity on top,
		// not the sign-in form.
		host.launch();
		assertEquals(TabTestActivity.class, host.top().getClass());
	}
}
