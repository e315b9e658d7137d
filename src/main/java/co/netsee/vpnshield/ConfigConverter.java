/*
 * Fetches the text at a URL on a background thread, writes it to profile.ovpn in the app's files
 * directory and, back on the main thread, passes that file's absolute path to
 * LaunchVPNManager.startVpn. An empty or whitespace-only reply, or any IOException, yields null,
 * and null becomes a LEVEL_NOTCONNECTED/NOPROCESS status broadcast instead of a start.
 */
package co.netsee.vpnshield;

import android.app.Activity;
import android.os.AsyncTask;

import co.netsee.vpnshield.core.OpenVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Downloads a server's profile, saves it in the app's files folder and hands it to the
 * LaunchVPNManager. A profile that can't be loaded ends the attempt with LEVEL_NOTCONNECTED.
 */
public class ConfigConverter {

	/**
	 * The latest task started; each StartConfigConverter call replaces it.
	 */
	public static AsyncTask<String, Void, String> connector;

	private Activity mActivity;
	private LaunchVPNManager mLaunchVPN;

	public ConfigConverter(Activity activity, LaunchVPNManager launchVPN) {
		mActivity = activity;
		mLaunchVPN = launchVPN;
	}

	public void StartConfigConverter(String url) {
		connector = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... urls) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream in = conn.getInputStream();
					// The \A delimiter matches only at the start of input, so one next() returns
					// the whole body; an empty body has no token, hence the hasNext check.
					Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
					String profile = scanner.hasNext() ? scanner.next() : "";
					in.close();
					if (profile.trim().length() == 0)
						return null;
					// A fixed file name, so each download overwrites the previous profile.
					File file = new File(mActivity.getFilesDir(), "profile.ovpn");
					FileOutputStream out = new FileOutputStream(file);
					out.write(profile.getBytes("UTF-8"));
					out.close();
					return file.getAbsolutePath();
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String profile) {
				if (profile != null)
					mLaunchVPN.startVpn(profile);
				else
					OpenVpnService.sendStatus(mActivity, "LEVEL_NOTCONNECTED", "NOPROCESS");
			}
		}.execute(url);
	}
}
