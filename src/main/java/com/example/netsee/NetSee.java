/*
 * Signs a user in against a remote JSON endpoint and, on success, passes the account details and
 * server list to TabTestActivity. The sign-in button builds a GET URL from the space-stripped user
 * name and an MD5 hex digest of the salted password, then runs LoadServers. Its doInBackground
 * parses the reply into static fields and records an outcome code in alertDialog_flag. Its
 * onPostExecute then turns that code into either the next activity or a dialog. Many fields are
 * static so other screens can read them after sign-in, and sp and ed must be set in onCreate
 * before LoadServers runs.
 */
package com.example.netsee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.netsee.vpnshield.R;
import co.netsee.vpnshield.core.OpenVpnService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetSee extends Activity {

	/**
	 * Shown in onPreExecute and dismissed at the end of onPostExecute; it is not cancelable, so
	 * the screen can't be used while a request is running.
	 */
	private ProgressDialog pDialog;

	/**
	 * Set to this activity in onCreate and null until then.
	 */
	public static Context context;

	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();

	/**
	 * Overwritten by each successful reply in doInBackground.
	 */
	JSONArray servers = null;
	JSONObject user = null;

	/**
	 * Instance copies of the account plan and expiry; the static userinfo array is what carries
	 * them to other screens.
	 */
	String plan = null;
	String expire = null;

	// JSON Node names

	public static final String TAG_USERINFO = "user";
	public static final String TAG_PRODUCTS = "products";
	public static final String TAG_SERVERS = "servers";
	public static final String TAG_CONFIGURATION = "configuration";
	public static final String TAG_NAME = "name";
	public static final String TAG_COUNTRY = "country";
	public static final String TAG_PLAN = "plan";
	public static final String TAG_EXPIRE = "expire";
	/**
	 * The reply's value for this key is compared with the strings "true" and "false"; any other
	 * value leaves the outcome code unchanged.
	 */
	public static final String TAG_SUCCESS = "response";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_URL = "url";

	public static final String TAG_PID = "pid";
	public static final String TAG_FIRSTNAME = "firstname";
	public static final String TAG_LASTNAME = "lastname";
	public static final String TAG_EMAIL = "email";

	/**
	 * Rebuilt from the base URL on every sign-in click, so the appended path segments never pile
	 * up across attempts.
	 */
	public static String url_sign_in;

	/**
	 * Link from the last reply; an empty string selects the plain dialog for a refused sign-in,
	 * and any other value is offered to open in a browser.
	 */
	public static String url;

	// server entries for the server list
	static ArrayList<HashMap<String, String>> serversList = null;

	/**
	 * Outcome code passed from doInBackground to onPostExecute: 1 means success or idle, 2 a
	 * refused sign-in, 3 a malformed reply whose message was read, and 4 no usable reply. The
	 * dialog branches set it back to 1.
	 */
	private static int alertDialog_flag = 1;
	/**
	 * Message text from the last reply; it is reset to null at the start of each request so the
	 * error handling can tell whether it was read.
	 */
	public static String message = null;

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Parallel arrays filled in onPostExecute in serversList order, so index i names and
	 * configures the same server.
	 */
	static String[] serverNames = null;
	static String[] configuration = null;

	static String firstname = null;
	static String lastname = null;
	static String email = null;

	public static String successMsg = null;
	Button btnSignIn;

	EditText username;
	EditText password;
	TextView textUrl;

	/**
	 * Holds firstname, lastname, email, plan and expire at indexes 0 to 4; it is null until a
	 * successful sign-in.
	 */
	static String userinfo[] = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.getActionBar().setDisplayShowTitleEnabled(false);

		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		btnSignIn = (Button) findViewById(R.id.btnViewProduct);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		textUrl = (TextView) findViewById(R.id.url);
		
		// Both fields swap cursor visibility so that only the tapped field shows a cursor.
		username.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				username.setCursorVisible(true);
				password.setCursorVisible(false);
			}
		});

		// Returning false lets the touch continue to the EditText's own handling, so the field
		// still takes focus; only the hint and the cursors change here.
		username.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				username.setHint("");
				username.setCursorVisible(true);
				password.setCursorVisible(false);
				return false;
			}
		});

		password.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				password.setHint("");
				username.setCursorVisible(false);
				password.setCursorVisible(true);
				return false;
			}
		});

		password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				username.setCursorVisible(false);
				password.setCursorVisible(true);
			}
		});

		// Exposes this activity through a static field so that other classes can reach it.
		FinActivity = NetSee.this;

		// sp and ed must be set before any sign-in, because doInBackground writes through ed.
		sp = NetSee.this.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		ed = sp.edit();

		// The empty flag is only queued and not committed, so the read below still sees the stored
		// value. The auto-forward also needs serverNames, which only an earlier sign-in in this
		// process can have filled.
		ed.putString("flag", "");
		if ("true".equals(sp.getString("flag", "")) && serverNames != null) {
			Intent i = new Intent(getApplicationContext(),
					TabTestActivity.class);
			i.putExtra("strings", serverNames);
			startActivity(i);
		}

		textUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens a fixed web page in the device's browser.
				Uri uriUrl = Uri.parse("https://acmevpn.example/mobile");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
			}
		});

		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset before each attempt so that a code left by an earlier failure is not read
				// as this attempt's result.
				alertDialog_flag = 1;
				// The base URL can be overridden through the netsee.url system property; the user
				// name and password digest are appended to it as path segments.
				url_sign_in = System.getProperty("netsee.url", "http://203.0.113.10/android/get/");
				mUser = username.getText().toString().trim();
				
				// strip all spaces from the user name
				String temp = "";
				// Removes every space character, not only leading and trailing ones, so "jo hn"
				// becomes "john"; tabs and other whitespace stay.
				for(int i = 0; i < mUser.length(); i++){
					if(mUser.charAt(i) != ' '){
						temp += mUser.charAt(i);
					}
				}
				// An empty name becomes "x" so the URL still has a non-empty user segment.
				if(temp.length() == 0){
					temp = "x";
				}
				
				mUser = temp;

				// The raw password is kept in mPass only to pass it on to TabTestActivity; the URL
				// gets the digest instead.
				mPass = password.getText().toString();
				url_sign_in += mUser + "/";

				// The URL ends with the user segment, a slash and then the 32 hex digits of the
				// salted digest, for example .../john/ followed by the digest.
				url_sign_in += md5("PLACEHOLDER_SALT:" + mPass);
				new LoadServers().execute();
			}
		});
	}

	private void showSoftkeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(username, 0);
	}

	/**
	 * Shows the keyboard for edit_view when bState is true and hides it otherwise, returning the
	 * InputMethodManager call's result.
	 */
	public boolean hideSoftInputWindow(View edit_view, boolean bState) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		return (bState ? imm.showSoftInput(edit_view, 0)
				: imm.hideSoftInputFromWindow(edit_view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS));
	}

	/**
	 * Returns the lowercase hex MD5 of s encoded with the platform default charset, always 32
	 * characters long, or an empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest;

			digest = java.security.MessageDigest.getInstance("MD5");

			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF maps a negative byte to 0–255, and the padding keeps two
				// digits per byte: 0x0A gives "a", padded to "0a", and -1 gives "ff".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Set by the sign-in click, with mUser holding the space-stripped name and mPass the typed
	 * password.
	 */
	public static String mUser = null;
	public static String mPass = null;

	/**
	 * Background Async Task to sign in and load the servers by making HTTP Request
	 * */
	class LoadServers extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground starts.
			pDialog = new ProgressDialog(NetSee.this);
			pDialog.setMessage("Loading products. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting the account and its servers from url
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// the catch below tells by message whether this reply's message was read
			message = null;

			// getting JSON string from URL

			try {

				Log.d("joson", "enter");

				// params stays empty because everything the request carries is in the path of
				// url_sign_in.
				JSONObject json = jParser.makeHttpRequest(url_sign_in,
						"GET", params);

				// Check your log cat for JSON response
				if (json == null) {
					// A null result from the parser is reported the same way as a timeout (code
					// 4).
					alertDialog_flag = 4;
					return null;
				}
				Log.d("All Products: ", json.toString());

				// The read order matters to the catch block. If response is missing, it throws
				// before message is set and gives code 4; if url is missing, it throws after and
				// gives code 3.
				final String success = json.getString(TAG_SUCCESS);
				message = json.getString(TAG_MESSAGE);
				url = json.getString(TAG_URL);

				// Only a successful reply stores the typed credentials and commits flag "true",
				// which onCreate checks on a later start.
				if ("true".equals(success)) {
					ed.putString("oa_name", username.getText().toString());
					ed.putString("oa_pass", password.getText().toString());
					ed.putString("flag", "true");
					ed.commit();

					// getting user JSON
					user = json.getJSONObject(TAG_USERINFO);
					// The index order here is the one UserInfo reads back.
					userinfo = new String[5];
					// Storing user data into array
					firstname = user.getString(TAG_FIRSTNAME);
					lastname = user.getString(TAG_LASTNAME);
					email = user.getString(TAG_EMAIL);
					plan = user.getString(TAG_PLAN);
					expire = user.getString(TAG_EXPIRE);

					userinfo[0] = firstname;
					userinfo[1] = lastname;
					userinfo[2] = email;
					userinfo[3] = plan;
					userinfo[4] = expire;

					// A new list replaces the old one, so it holds only this reply's servers.
					serversList = new ArrayList<HashMap<String, String>>();

					// Getting servers JSON array from URL
					servers = json.getJSONArray(TAG_SERVERS);

					// looping through all servers
					for (int i = 0; i < servers.length(); i++) {
						// Each entry must have configuration, name and country, or a JSONException
						// ends the loop and sets code 3.
						JSONObject c = servers.getJSONObject(i);

						// Storing each json item in variable
						String configuration = c.getString(TAG_CONFIGURATION);
						String name = c.getString(TAG_NAME);
						String country = c.getString(TAG_COUNTRY);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_CONFIGURATION, configuration);
						map.put(TAG_NAME, name);
						map.put(TAG_COUNTRY, country);

						// adding HashList to ArrayList
						serversList.add(map);
					}
				} else if ("false".equals(success)) {
					// Code 2 is a refused sign-in; its message and url have already been read
					// above.
					alertDialog_flag = 2;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("json", "error");

				// Example: a reply with response and message but no url throws after message was
				// set, so code 3 shows the server's message.
				if (message != null) {
					alertDialog_flag = 3;
				} else
					alertDialog_flag = 4;
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting the servers
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// If no list has ever loaded and no error code was set (a response other than
					// "true" or "false"), it is reported as code 4.
					if (serversList == null){
						if (alertDialog_flag == 1)
							alertDialog_flag = 4;
					}	
					else{
						// set dash board
						int listViewCount = serversList.size();
						// Array sizes follow the list size, so an empty server list gives empty
						// arrays and still counts as success.
						serverNames = new String[listViewCount];
						configuration = new String[listViewCount];
						int j = 0;
						for (Map<String, String> map : serversList) {
							String name = map.get(TAG_NAME);
							serverNames[j] = name;
							String config = map.get(TAG_CONFIGURATION);
							configuration[j] = config;
							Log.d("platforms", serverNames[j]);
							j++;
						}
					}

					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// check if no view has focus:
					View v = getCurrentFocus();
					// Falls back to a new View when nothing has focus, so the call still has a
					// view to take a window token from.
					if (v == null)
						v = new View(getBaseContext());
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					// On success the server names and credentials go to TabTestActivity as extras.
					if (alertDialog_flag == 1) {
						Intent i = new Intent(getApplicationContext(),
								TabTestActivity.class);
						i.putExtra("strings", serverNames);
						i.putExtra("user", mUser);
						i.putExtra("pass", mPass);
						startActivity(i);
					} else if (alertDialog_flag == 3) {
						// Each dialog branch resets the code to 1. The empty-url case below leaves
						// it at 2, but the next button click resets it anyway.
						alertDialog_flag = 1;
						new AlertDialog.Builder(NetSee.this)
								.setTitle("Notification").setMessage(message)
								.setNeutralButton("Close", null).show();
					} else if (alertDialog_flag == 2) {
						// Without a link there is nothing to offer, so only the message is shown.
						if ("".equals(url)) {
							new AlertDialog.Builder(NetSee.this)
									.setTitle("Notification").setMessage(message)
									.setNeutralButton("Close", null).show();
						} else {
							alertDialog_flag = 1;
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									NetSee.this);

							// set title
							alertDialogBuilder.setTitle("Notification");

							// set dialog message
							alertDialogBuilder
									.setMessage(message)
									.setCancelable(false)
									.setPositiveButton(
											"Yes",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {

													// Yes opens the link from the reply in a browser.
													Uri uriUrl = Uri.parse(url);
													Intent launchBrowser = new Intent(
															Intent.ACTION_VIEW,
															uriUrl);
													startActivity(launchBrowser);
												}
											})
									.setNegativeButton("No",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder
									.create();

							// show it
							alertDialog.show();
						}
					} else if (alertDialog_flag == 4) {
						// Code 4 shows a fixed timeout text, because no message came from the
						// server.
						alertDialog_flag = 1;
						new AlertDialog.Builder(NetSee.this)
								.setTitle("Notification")
								.setMessage("Network Connection Timeout")
								.setNeutralButton("Close", null).show();
					}
				}
			});
			// runOnUiThread runs the Runnable at once when called on the UI thread, as it is here,
			// so the dialogs are built before this dismiss.
			pDialog.dismiss();

		}
	}

	/**
	 * Inflates fragment_main with no further logic.
	 */
	@SuppressLint("NewApi")
	public static class PlaceholderFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);

			return rootView;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public static Activity FinActivity;
	/**
	 * Both are set in onCreate and shared with doInBackground and the close action.
	 */
	static SharedPreferences sp;
	public static SharedPreferences.Editor ed;

	public static String currentServerName = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// This menu item asks for confirmation before closing the app.
		if (id == R.id.courses) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					NetSee.this);

			// set title
			alertDialogBuilder.setTitle("Notification");

			// set dialog message
			alertDialogBuilder
					.setMessage("Are you sure do you want to close Acme VPN?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									// Committing "false" makes onCreate's "true" check fail on the
									// next start.
									ed.putString("flag", "false");
									ed.commit();

									// The VPN is stopped only when OpenVpnService has a management
									// object.
									if (OpenVpnService.getManagement() != null)
										OpenVpnService.getManagement()
												.stopVPN();
									NetSee.this.finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
