/*
 * A fragment that drives one VPN connection from a single button whose label, Connect, Cancel or
 * Disconnect, is also the state that the click handler and the broadcast receiver branch on.
 * Pressing Connect hands the selected server's configuration string to ConfigConverter and
 * registers a receiver for VPN status broadcasts, which rewrites the status text and button as the
 * connection advances. onResume redraws the same controls from OpenVpnService's management object.
 * LoadServers fetches the server list, rebuilds the NetSee arrays and position, and then either
 * refreshes the list or finishes the activity, depending on the outcome code it stored in
 * alertDialog_flag.
 */
package com.example.netsee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.netsee.vpnshield.ConfigConverter;
import co.netsee.vpnshield.LaunchVPNManager;
import co.netsee.vpnshield.R;
import co.netsee.vpnshield.core.OpenVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class DashBoard extends Fragment {

	private Button connectButton;
    private static final int IMPORT_PROFILE = 231;
    /**
     * Set by a Connect press and cleared by Cancel, Disconnect, onCreateView or a terminal status
     * broadcast; while set, taps on the server name are ignored and onResume leaves the controls
     * as the broadcasts set them.
     */
    public static boolean bConnecting = false;
    public static boolean bShowActivity = false;
    /**
     * Index into NetSee.serversList and NetSee.configuration; LoadServers resets it to 0 and then
     * moves it to the entry whose name matches NetSee.currentServerName.
     */
    public static int position = 0;
    public static TextView serverName = null;
    /**
     * Configuration string of the selected server, handed to StartConfigConverter on each Connect
     * press.
     */
    public static String url;
    public static TextView status;
    private Receiver receiver = null;
    private LaunchVPNManager pLaunchVPN;
    private ConfigConverter pConverter;
    private String ovpnfile;
    private ProgressDialog pDialog;
    private TextView tv;
    /**
     * msgUrl and msgContent are copied from NetSee in onCreateView, and showMessage clears
     * msgContent after showing it once.
     */
    private String msgUrl = null;
    private String msgContent = null;
    private Context pContext = null;
    /**
     * While true, Receiver drops every broadcast; Connect and Disconnect presses reset it to
     * false.
     */
    public static boolean bCanceled = false;
    public static boolean bMuteClickButton = false;
    /**
     * Delay in milliseconds (5 seconds) before runnable runs after onCreateView and after each
     * LoadServers completion.
     */
    private final int interval = 5000;
    private Handler handler = new Handler();
    /**
     * Outcome code of LoadServers: 1 when nothing failed, 2 when the reply's response is "false",
     * 3 for a JSON error after message was read, and 4 for no reply or a JSON error before that.
     * onPostExecute resets 3 and 4 to 1, and resets 2 only when jsonUrl is not the empty string.
     */
    private int alertDialog_flag = 1;
    JSONArray servers = null;
    JSONObject json = null;
    /**
     * Message and url of the last reply, used by the onPostExecute dialogs.
     */
    private String jsonMessage = null;
    private String jsonUrl = null;
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (OpenVpnService.getManagement() == null) {
    		status.setText("not connected");
    		connectButton.setText("Connect");
    		connectButton.setBackgroundColor(Color.parseColor("#0c6fa8"));
    		connectButton.setEnabled(true);
    		serverName.setEnabled(true);
    	} else if (!OpenVpnService.getManagement().IsConnected() && !bConnecting) {
    		status.setText("not connected");
    		connectButton.setText("Connect");
    		if(OpenVpnService.getManagement() != null)
    			OpenVpnService.getManagement().stopVPN();
    		connectButton.setBackgroundColor(Color.parseColor("#0c6fa8"));
    		connectButton.setEnabled(true);
    		serverName.setEnabled(true);
    	} else if (OpenVpnService.getManagement().IsConnected()) {
    		status.setText("connected");
    		connectButton.setText("Disconnect");
    		connectButton.setBackgroundColor(Color.RED);
    		connectButton.setEnabled(true);
    		serverName.setEnabled(true);
    	}
    	// pContext was set in onCreateView, which runs before the first onResume.
    	showMessage(pContext);
    }
    
    /**
     * Shows the pending msgContent at most once. When msgUrl is anything but the empty string, the
     * dialog offers Yes/No and Yes opens msgUrl in a browser; otherwise it shows a single Close
     * button.
     */
    public void showMessage(Context context) {
    	
	   	// Nothing is shown when msgContent is null or empty, for example after a previous call has
	   	// cleared it.
	   	if (msgContent == null || msgContent.length() < 1)
    		return;
	   	
	   	if (!"".equals(msgUrl)) {
	   		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	    	alertDialogBuilder.setTitle("Notification");
	    	// Not cancelable, so the back key does not dismiss it and the user must choose Yes or
	    	// No.
	    	alertDialogBuilder.setMessage(msgContent).setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
					Uri uriUrl = Uri.parse(msgUrl);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					startActivity(launchBrowser);
				}
			}).setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
	       AlertDialog alertDialog = alertDialogBuilder.create();
	       alertDialog.show();
	       
	   	}
		else {
			new AlertDialog.Builder(context)
		    .setTitle("Notification")
		    .setMessage(msgContent)
		    .setNeutralButton("Close",
		                      null).show();
		}
	   	
	   	// Clearing NetSee.message as well means a fragment created later copies null in
	   	// onCreateView and does not repeat the notice.
	   	msgContent = null;
		NetSee.message = null;
		return;
    }
    
    @SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Both calls schedule runnable about interval ms from now, so it runs twice.
    	handler.postAtTime(runnable, SystemClock.uptimeMillis()+interval);
    	handler.postDelayed(runnable, interval);
		
    	super.onCreate(savedInstanceState);
    	View rootView = inflater.inflate(R.layout.dashboard, container, false);
    	
    	connectButton = (Button)rootView.findViewById(R.id.connect);
    	serverName = (TextView)rootView.findViewById(R.id.serverTitle);
    	
    	// A new view always starts idle, whatever the static flag held from an earlier instance.
    	bConnecting = false;
    	status = (TextView)rootView.findViewById(R.id.status);
    	// Reads the same position from serversList and configuration, which onPostExecute fills
    	// together; a list without that position shows no server.
    	if (position < NetSee.serversList.size()) {
    		serverName.setText(NetSee.serversList.get(position).get("name"));
    		url = NetSee.configuration[position];
    	}
    	
    	// The converter is built around the same launch manager that onActivityResult later
    	// consults.
    	pLaunchVPN = new LaunchVPNManager(getActivity());
    	pConverter = new ConfigConverter(getActivity(), pLaunchVPN);
    	msgUrl = NetSee.url;
    	msgContent = NetSee.message;
    	pContext = rootView.getContext();
    	
    	// Stops a session that exists but is not connected, so the screen opens against an idle or
    	// connected service.
    	if (OpenVpnService.getManagement() != null && !OpenVpnService.getManagement().IsConnected())
    		OpenVpnService.getManagement().stopVPN();
    	
    	
    	serverName.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				// Taps during a connect attempt are ignored, and with a live connection neither
				// branch matches, so only an idle state switches to the second action-bar tab.
				if (bConnecting)
					return;
				
				if (OpenVpnService.getManagement() == null) {
					TabTestActivity.actionBar.setSelectedNavigationItem(1);
				}
				else if (!OpenVpnService.getManagement().IsConnected()) {
					TabTestActivity.actionBar.setSelectedNavigationItem(1);
				}
			}
		});
    	
    	connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Each press reads the label and moves to the next state: Connect goes to Cancel
				// and starts connecting, Cancel goes back to Connect and tears down, and
				// Disconnect goes to Connect once the stop succeeds.
				if (connectButton.getText().equals("Connect")) {
					bCanceled = false;
					connectButton.setText("Cancel");
					status.setText("loading profile");
					
					// Starts converting the selected configuration; ReceiveBroadCast then makes
					// sure status broadcasts reach Receiver, which moves the button on from
					// Cancel.
					pConverter.StartConfigConverter(url);
					bConnecting = true;
					ReceiveBroadCast();
				}
				else if (connectButton.getText().equals("Cancel")) {
					// Teardown order is the management session, then the service's process thread,
					// then the converter's connector task; finally the static thread reference is
					// nulled.
					if(OpenVpnService.getManagement() != null)
						OpenVpnService.getManagement().stopVPN();
					if (OpenVpnService.mProcessThread != null) {
						OpenVpnService.mProcessThread.interrupt();
					}
					if (ConfigConverter.connector != null) {
						ConfigConverter.connector.cancel(true);
					}
					
					OpenVpnService.mProcessThread = null;
					status.setText("connection aborted");
					bConnecting = false;
					connectButton.setText("Connect");
					bMuteClickButton = false;
				}
				else if (connectButton.getText().equals("Disconnect")) {
					bCanceled = false;
					if (OpenVpnService.getManagement() != null) {
						// The controls reset only when stopVPN returns true; on false the button
						// keeps Disconnect.
						if (OpenVpnService.getManagement().stopVPN()) {
							status.setText("not connected");
							connectButton.setText("Connect");
							connectButton.setBackgroundColor(Color.parseColor("#0c6fa8"));
							connectButton.setEnabled(true);
							bConnecting = false;
							bMuteClickButton = false;
						}
					} else {
						status.setText("not connected");
						connectButton.setText("Connect");
						connectButton.setBackgroundColor(Color.parseColor("#0c6fa8"));
						connectButton.setEnabled(true);
						bConnecting = false;
						bMuteClickButton = false;
					}
				}
			}
		});
		
		return rootView;
	}

    /**
     * Only intents carrying exactly this action string reach Receiver.
     */
    public void ReceiveBroadCast() {
    	IntentFilter filter = new IntentFilter("co.netsee.vpnshield.VPN_STATUS");		
		if (filter != null) {
			// One Receiver, registered on the first Connect press and released in onDestroy.
			if (receiver == null) {
				receiver = new Receiver();
				getActivity().registerReceiver(receiver, filter);
			}
		}
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Without a prior Connect press, receiver is still null and nothing was registered.
    	if (receiver != null)
    		getActivity().unregisterReceiver(receiver);
    }
	
	/**
	 * Turns status broadcasts into text only while the button reads Cancel. In any other state a
	 * broadcast only clears bMuteClickButton.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getExtras() == null)
				return;
			
			if (bCanceled)
				return;
			
			bMuteClickButton = false;
			if (connectButton.getText().equals("Cancel")) {
				String strStatus = intent.getExtras().getString("status");
				String detailStatus = intent.getExtras().getString("detailstatus");
				// A broadcast missing either extra leaves the controls untouched.
				if (strStatus == null || detailStatus == null)
					return;
				
				// A known detailStatus code picks the text first. Only when none matches do the
				// strStatus levels decide, and anything else shows "waiting". For example, detail
				// AUTH with level LEVEL_CONNECTING_SERVER_REPLIED shows "authentication", not
				// "secure connect".
				if (detailStatus.equals("CONNECTING"))
					detailStatus = "connection in progress";
				else if (detailStatus.equals("WAIT"))
					detailStatus = "waiting for server reply";
				else if (detailStatus.equals("RECONNECTING"))
					detailStatus = "reconnecting";
				else if (detailStatus.equals("ASSIGN_IP"))
					detailStatus = "assigning ip addresses";
				else if (detailStatus.equals("RESOLVE"))
					detailStatus = "detecting server address";
				else if (detailStatus.equals("TCP_CONNECT"))
					detailStatus = "connection in progress(TCP)";
				else if (detailStatus.equals("AUTH"))
					detailStatus = "authentication";
				else if (detailStatus.equals("GET_CONFIG"))
					detailStatus = "loading sever parameters";
				else if (detailStatus.equals("ASSIGN_UP"))
					detailStatus = "setting up new connection";
				else if (detailStatus.equals("ADD_ROUTES"))
					detailStatus = "setting up secured routes";
				else if (detailStatus.equals("NETWORK"))
					detailStatus = "waiting for usable network";
				else if (detailStatus.equals("SCREENOFF"))
					detailStatus = "paused - screen off";
				else if (detailStatus.equals("USERPAUSE"))
					detailStatus = "pause requested by user";
				else if (strStatus.equals("LEVEL_CONNECTING_NO_SERVER_REPLY_YET"))
					detailStatus = "waiting for server reply";
				else if (strStatus.equals("LEVEL_CONNECTING_SERVER_REPLIED"))
					detailStatus = "secure connect";
				else if (strStatus.equals("EXITING"))
					detailStatus = "exiting";
				else
					detailStatus = "waiting";

				status.setText(detailStatus);
				
				// The terminal levels then override the text just set and leave the Cancel state:
				// LEVEL_CONNECTED moves to Disconnect, and the other three move back to Connect.
				if (strStatus.equals("LEVEL_CONNECTED")) {
					status.setText("connected");
					connectButton.setText("Disconnect");
					connectButton.setBackgroundColor(Color.RED);
					connectButton.setEnabled(true);
					bConnecting = false;
				}
				else if (strStatus.equals("LEVEL_NOTCONNECTED")) {
					connectButton.setText("Connect");
					connectButton.setBackgroundColor(Color.parseColor("#0c6fa8"));
					status.setText("not connected");
					connectButton.setEnabled(true);
					bConnecting = false;
				}
				else if (strStatus.equals("connection aborted")) {
					connectButton.setText("Connect");
					connectButton.setBackgroundColor(Color.parseColor("#0c6fa8"));
					connectButton.setEnabled(true);
					bConnecting = false;
				}
				else if (strStatus.equals("DISCONNECTED")) {
					status.setText("not connected");
					connectButton.setText("Connect");
					connectButton.setBackgroundColor(Color.parseColor("#0c6fa8"));
					connectButton.setEnabled(true);
					bConnecting = false;
				}
			}
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Every result goes to the launch manager; on false the status reports failure and the
    	// button is re-enabled, with its label left as it was.
    	if(!pLaunchVPN.onActivityResult(requestCode, resultCode, data))
    	{
    		status.setText("loading profile failed");
    		connectButton.setEnabled(true);
    	}
    }

    private Runnable runnable = new Runnable() {
		// Resets the outcome code to 1 when no connect is underway; it runs once per post and
		// never reschedules itself.
		public void run() {
			if(!bConnecting)
				alertDialog_flag = 1;
		}
    };
    
    /**
     * Fetches the server list from NetSee.url_sign_in in the background and records the outcome in
     * alertDialog_flag. On the UI thread it then rebuilds NetSee's arrays and acts on that
     * outcome.
     */
    class LoadServers extends AsyncTask<String, String, String> {
		
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// the catch below tells by jsonMessage whether this reply's message was read
			jsonMessage = null;
			try {
				json = new JSONParser().makeHttpRequest(NetSee.url_sign_in, "GET", params);
				if (json == null) {
					alertDialog_flag = 4;
				} else {
					// Both keys are read before response. If message exists but url is missing,
					// jsonMessage is already set and the catch picks 3.
					jsonMessage = json.getString("message");
					jsonUrl = json.getString("url");
					// Only the exact strings "true" and "false" are handled; any other response
					// value changes neither the list nor the flag.
					if ("true".equals(json.getString("response"))) {
						servers = json.getJSONArray("servers");
						// The list is cleared only after the servers array parsed, so a JSON error
						// partway through the loop leaves just the entries added so far, with flag
						// 3.
						NetSee.serversList.clear();
						for (int i = 0; i < servers.length(); i++) {
							JSONObject c = servers.getJSONObject(i);
							
							HashMap<String, String> map = new HashMap<String, String>();
							
	                        // Each entry needs configuration, name and country; a missing key
	                        // throws and ends the loop.
	                        String tagConfiguration = c.getString("configuration");
	                        String tagName = c.getString("name");
	                        String tagCountry = c.getString("country");
	        
	                        map.put("configuration", tagConfiguration);
	                        map.put("name", tagName);
	                        map.put("country", tagCountry);
	        
	                        NetSee.serversList.add(map);
							
						}
					} else if ("false".equals(json.getString("response"))) {
						alertDialog_flag = 2;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (jsonMessage != null) {
					alertDialog_flag = 3;
				}
				else
					alertDialog_flag = 4;
			}
			return null;
		}
    	
		@Override
		protected void onPostExecute(String file_url) {
			((Activity) pContext).runOnUiThread(new Runnable() {
				public void run() {
					int i = 0;
					int n = NetSee.serversList.size();
					
					// Both arrays are reallocated to the list's size, so index i lines up across
					// serverNames, configuration and serversList.
					NetSee.serverNames = new String[n];
					NetSee.configuration = new String[n];
					
					position = 0;
					for (Map<String, String> map : NetSee.serversList) {
						String tagName = map.get("name");
						NetSee.serverNames[i] = tagName;
						String tagConfiguration = map.get("configuration");
						NetSee.configuration[i] = tagConfiguration;
						
						// When several entries share the current name, the last match wins: names
						// [A, B, A] with current A give position 2.
						if (NetSee.currentServerName.equals(tagName))
							position = i;
						
						i++;
					}
					// When no name matched, this is the first entry's name; an empty list keeps it.
					if (n > 0)
						NetSee.currentServerName = NetSee.serverNames[position];
					
					// Flag 1 shows the optional message dialog with the same URL rule as
					// showMessage, then refreshes the list adapter and the server label.
					if (alertDialog_flag == 1) {
						if (!"".equals(jsonUrl)) {
					   		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pContext);
					    	alertDialogBuilder.setTitle("Notification");
					    	alertDialogBuilder.setMessage(jsonMessage).setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									
									Uri uriUrl = Uri.parse(jsonUrl);
									Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
									startActivity(launchBrowser);
								}
							}).setNegativeButton("No",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
					       AlertDialog alertDialog = alertDialogBuilder.create();
					       alertDialog.show();
					       
					   	}
						else if (jsonMessage != null && jsonMessage.length() > 0) {
							new AlertDialog.Builder(pContext)
						    .setTitle("Notification")
						    .setMessage(jsonMessage)
						    .setNeutralButton("Close",
						                      null).show();
						}
						
						customListAdapter mAdapter = new customListAdapter(pContext, NetSee.serversList);
						// Guarded because configuration is empty when the reply listed no servers.
						if (n > 0) {
							url = NetSee.configuration[position];
							serverName.setText(NetSee.serversList.get(position).get("name"));
						}
						// The highlight follows position even with an empty list, and
						// ServerInfo.countrylist receives the new adapter.
						mAdapter.setSelectItem(position);
						ServerInfo.countrylist.setAdapter(mAdapter);
					}
					else if (alertDialog_flag == 3) {//exception occured
						alertDialog_flag = 1;
						// Flag 3 shows the message if there is one, stops any VPN session and
						// closes the hosting activity.
						if (jsonMessage != null && jsonMessage.length() > 0) {
							new AlertDialog.Builder(pContext)
						    .setTitle("Notification")
						    .setMessage(jsonMessage)
						    .setNeutralButton("Close",
						                      null).show();
						}
						if(OpenVpnService.getManagement() != null)
							OpenVpnService.getManagement().stopVPN();
						
						((Activity) pContext).finish();	
						
					}
					else if (alertDialog_flag == 2) {
						// Flag 2 chooses its dialog like flag 1, then stops the VPN and finishes
						// the activity; the flag goes back to 1 only on the URL branch.
						if (!"".equals(jsonUrl)) {
							alertDialog_flag = 1;
					   		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pContext);
					    	alertDialogBuilder.setTitle("Notification");
					    	alertDialogBuilder.setMessage(jsonMessage).setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									
									Uri uriUrl = Uri.parse(jsonUrl);
									Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
									startActivity(launchBrowser);
								}
							}).setNegativeButton("No",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
					       AlertDialog alertDialog = alertDialogBuilder.create();
					       alertDialog.show();
					       
					   	}
						else if (jsonMessage != null && jsonMessage.length() > 0) {
							new AlertDialog.Builder(pContext)
						    .setTitle("Notification")
						    .setMessage(jsonMessage)
						    .setNeutralButton("Close",
						                      null).show();
						}
						if(OpenVpnService.getManagement() != null)
							OpenVpnService.getManagement().stopVPN();
						((Activity) pContext).finish();
					}
					else if (alertDialog_flag == 4) {
						// Flag 4 resets quietly; the arrays above were still rebuilt from whatever
						// serversList held.
						alertDialog_flag = 1;
					}
				}
			});
    		// Each completed load schedules runnable again interval ms later.
    		handler.postAtTime(runnable, SystemClock.uptimeMillis() + interval);
    		handler.postDelayed(runnable, interval);
		}
	}
}
