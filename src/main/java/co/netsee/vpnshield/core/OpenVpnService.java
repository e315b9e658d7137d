/*
 * Starts the openvpn program as a child process for a profile and relays its states as broadcasts.
 * onStartCommand binds a loopback ServerSocket on a free port, publishes its Management through
 * getManagement and starts two threads: one runs the process with --management-client so the
 * program connects back to that port, the other accepts that connection, sends "state on" and
 * turns each >STATE: line into a VPN_STATUS broadcast through level(). When the process ends or
 * its thread is interrupted, the process thread destroys it, closes the sockets, clears the
 * published Management and broadcasts LEVEL_NOTCONNECTED before stopping the service.
 */
package co.netsee.vpnshield.core;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the VPN engine, the openvpn program (the Java system property netsee.openvpn names it), as a
 * process. The engine connects back to the management socket that this service listens on, and
 * each state it reports is sent as a co.netsee.vpnshield.VPN_STATUS broadcast.
 */
public class OpenVpnService extends VpnService {

	public static final String EXTRA_PROFILE = "co.netsee.vpnshield.PROFILE";

	/**
	 * States reported before the server has answered; level() maps these and SERVER_REPLIED to the
	 * broadcast's status level.
	 */
	private static final List<String> NO_SERVER_REPLY_YET = Arrays.asList("CONNECTING", "WAIT",
			"RESOLVE", "TCP_CONNECT", "RECONNECTING");
	private static final List<String> SERVER_REPLIED = Arrays.asList("AUTH", "GET_CONFIG",
			"ASSIGN_IP", "ADD_ROUTES");

	public interface OpenVPNManagement {
		boolean IsConnected();

		boolean stopVPN();
	}

	/**
	 * Runs the engine process and waits for it; interrupting it ends the process.
	 */
	public static Thread mProcessThread;
	private static Management mManagement;

	/**
	 * Non-null from a start until the engine process ends.
	 */
	public static OpenVPNManagement getManagement() {
		return mManagement;
	}

	public static void sendStatus(Context context, String status, String detailStatus) {
		Intent intent = new Intent("co.netsee.vpnshield.VPN_STATUS");
		intent.putExtra("status", status);
		intent.putExtra("detailstatus", detailStatus);
		context.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String profile = intent.getStringExtra(EXTRA_PROFILE);
		final Management management;
		try {
			// Port 0 lets the system pick a free port, read back later with getLocalPort for the
			// command line; backlog 1 matches the single accept in Management.run.
			management = new Management(new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")));
		} catch (IOException e) {
			sendStatus(this, "LEVEL_NOTCONNECTED", "NOPROCESS");
			// Without a management socket no process is started, and START_NOT_STICKY keeps the
			// system from restarting the service.
			return START_NOT_STICKY;
		}
		// Published before either thread starts, so getManagement is non-null as soon as
		// onStartCommand returns.
		mManagement = management;
		mProcessThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Process process = null;
				try {
					process = new ProcessBuilder(System.getProperty("netsee.openvpn", "openvpn"),
							"--config", profile, "--management", "127.0.0.1",
							String.valueOf(management.mServerSocket.getLocalPort()),
							"--management-client").inheritIO().start();
					process.waitFor();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					// Cancel: the process ends below
				} finally {
					if (process != null)
						process.destroy();
					management.close();
					// Cleared only if no later start has replaced it, so an older process thread
					// finishing never hides a newer Management.
					if (mManagement == management)
						mManagement = null;
					sendStatus(OpenVpnService.this, "LEVEL_NOTCONNECTED", "NOPROCESS");
					stopSelf();
				}
			}
		});
		mProcessThread.start();
		// The accept runs on its own thread; it returns once the program connects, or throws when
		// close() shuts the server socket.
		new Thread(management).start();
		return START_NOT_STICKY;
	}

	/**
	 * Maps a state name to a status level: "RESOLVE" gives LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
	 * "CONNECTED" gives LEVEL_CONNECTED, and any name not listed gives UNKNOWN_LEVEL.
	 */
	private static String level(String state) {
		if (NO_SERVER_REPLY_YET.contains(state))
			return "LEVEL_CONNECTING_NO_SERVER_REPLY_YET";
		if (SERVER_REPLIED.contains(state))
			return "LEVEL_CONNECTING_SERVER_REPLIED";
		if ("CONNECTED".equals(state))
			return "LEVEL_CONNECTED";
		if ("EXITING".equals(state))
			return "LEVEL_NOTCONNECTED";
		return "UNKNOWN_LEVEL";
	}

	/**
	 * The engine's management connection: turns its state reports on and forwards each one.
	 */
	private class Management implements OpenVPNManagement, Runnable {

		private final ServerSocket mServerSocket;
		private volatile Socket mSocket;
		private volatile PrintWriter mWriter;
		private volatile String mState = "";

		Management(ServerSocket serverSocket) {
			mServerSocket = serverSocket;
		}

		@Override
		public boolean IsConnected() {
			return "CONNECTED".equals(mState);
		}

		@Override
		public boolean stopVPN() {
			// Read once so the null check and the writes use the same writer; null means the
			// program has not connected yet, so nothing is sent.
			PrintWriter writer = mWriter;
			if (writer == null)
				return false;
			writer.print("signal SIGINT\n");
			writer.flush();
			// PrintWriter does not throw on write failures, so checkError is the only sign the
			// signal was not sent.
			return !writer.checkError();
		}

		@Override
		public void run() {
			try {
				mSocket = mServerSocket.accept();
				mWriter = new PrintWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8"));
				mWriter.print("state on\n");
				mWriter.flush();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						mSocket.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null;) {
					String[] fields = line.split(",");
					// A line such as ">STATE:123,CONNECTED,SUCCESS" splits into three fields and
					// fields[1] is CONNECTED; other lines and prefixed lines with one field are
					// skipped.
					if (!line.startsWith(">STATE:") || fields.length < 2)
						continue;
					mState = fields[1];
					sendStatus(OpenVpnService.this, level(mState), mState);
				}
			} catch (IOException e) {
				// the engine has gone
			}
		}

		void close() {
			try {
				mServerSocket.close();
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
