/*
 * A JUnit rule that drives the app under Robolectric as the system would between user actions.
 * before() resets the app's statics, counts every AsyncTask through a wrapping executor and points
 * the netsee.url property at a new AccountServer over a temporary copy of stubs/accounts.tsv;
 * after() interrupts the VPN process thread, waits for its Management to clear and removes the
 * server and file. Each step() performs one action, then settle() repeats turn(), which advances
 * the main looper, builds the activities and services the app started and retires finishing
 * activities, until two quiet turns pass.
 */
package com.example.netsee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.netsee.vpnshield.core.OpenVpnService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AccountServer;

/**
 * Does the host's part for the app under Robolectric, as Android does between a user's steps: runs
 * the main looper, lets background tasks finish, and starts the activities and services that the
 * app starts, with VPN consent given. Intents for other apps (the browser) are kept in opened.
 */
class Host extends ExternalResource {

	Path data;
	AccountServer server;
	/**
	 * Intents with no component, such as the browser's; tests read their action and data from
	 * here.
	 */
	final List<Intent> opened = new ArrayList<Intent>();
	/**
	 * The activity stack, bottom first; the last entry is the top activity.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/** AsyncTasks started and not yet finished. */
	private final AtomicInteger tasks = new AtomicInteger();

	/** A new process of the app, signing in at a new account stand-in over a copy of its data. */
	@Override
	protected void before() throws IOException {
		// Statics outlive a test in the same JVM, so each test starts by resetting them.
		NetSee.serversList = null;
		NetSee.serverNames = null;
		NetSee.message = null;
		DashBoard.position = 0;
		// A null prepare result means consent is already given, so LaunchVPNManager starts the
		// service without a consent activity.
		ShadowVpnService.setPrepareResult(null);
		// Tasks still run one at a time on the serial executor, but the counter lets turn() report
		// idle only once none is queued or running.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
		data = Files.createTempFile("accounts", ".tsv");
		Files.copy(Paths.get("stubs/accounts.tsv"), data, StandardCopyOption.REPLACE_EXISTING);
		// The port the server reports through port() goes into netsee.url, so each test talks to
		// its own server and data copy.
		server = new AccountServer(0, data);
		System.setProperty("netsee.url", "http://127.0.0.1:" + server.port() + "/android/get/");
	}

	/** Ends the engine and the stand-in. */
	@Override
	protected void after() {
		try {
			if (OpenVpnService.mProcessThread != null)
				OpenVpnService.mProcessThread.interrupt();
			// The interrupt ends the process thread, whose finally block closes Management and
			// clears getManagement; waitFor keeps turning meanwhile so broadcasts sent on the way
			// are delivered.
			waitFor(10, () -> OpenVpnService.getManagement() == null);
			server.stop();
			Files.delete(data);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	Activity launch() throws Exception {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(main);
		settle();
		return top();
	}

	void signIn(String user, String password) throws Exception {
		launch();
		step("type username " + user);
		step("type password " + password);
		step("click btnViewProduct");
	}

	Activity top() {
		// Throws IndexOutOfBoundsException while no activity has been opened.
		return activities.get(activities.size() - 1).get();
	}

	private void open(Intent intent) throws ClassNotFoundException {
		// An intent with no component is only recorded, not resolved to an activity.
		if (intent.getComponent() == null) {
			opened.add(intent);
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Mirrors a new activity covering the old one: the old one pauses, setup() takes the new
		// one through create, start and resume, then the old one stops.
		if (!activities.isEmpty())
			activities.get(activities.size() - 1).pause();
		activities.add(Robolectric.buildActivity(type, intent).setup());
		if (activities.size() > 1)
			activities.get(activities.size() - 2).stop();
	}

	/** One turn of the host; true when nothing was left to do. */
	private boolean turn() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		boolean idle = true;
		// Each loop sets idle to false after every intent it handles, so a turn that started
		// anything never counts as quiet.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; idle = false)
			open(intent);
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle = false)
			Robolectric.buildService(OpenVpnService.class, intent).create().startCommand(0, 1);
		// Walks from the top down so a removal leaves the indexes still to visit unchanged; only
		// removing the top makes the one beneath restart and resume.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).get().isFinishing()) {
				boolean wasTop = i == activities.size() - 1;
				activities.remove(i).pause().stop().destroy();
				if (wasTop && !activities.isEmpty())
					activities.get(activities.size() - 1).restart().resume();
				idle = false;
			}
		}
		// Quiet only when this turn handled nothing, no counted AsyncTask is queued or running and
		// the main looper has nothing due.
		return idle && tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Runs the host until it has nothing left to do, with a second for animations after that. */
	void settle() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Needs two quiet turns in a row, each followed by a second of looper time that can post
		// new work; any busy turn resets the count, and after 20 seconds of wall time it returns
		// without failing.
		for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end;) {
			if (turn()) {
				quiet++;
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				// a frame's drawing, which runs the pager's scrolling
				if (!activities.isEmpty())
					draw(top().getWindow().getDecorView());
			} else {
				quiet = 0;
				Thread.sleep(10);
			}
		}
	}

	/**
	 * Keeps turning for the given wall-clock seconds whether or not work is pending, so "wait 2.5"
	 * runs about 2500 ms of turns.
	 */
	void pass(double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			turn();
			Thread.sleep(10);
		}
	}

	/** Runs the host until the condition holds; fails after the given seconds. */
	void waitFor(double seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// The condition is checked before each turn, so one that already holds returns at once
		// without advancing the looper.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; screen:\n" + screen());
			turn();
			Thread.sleep(10);
		}
	}

	String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Waits until the view of that id shows the text. */
	void waitForText(String id, final String text) throws Exception {
		// The view is looked up once, so it must be on the top activity now; only its later text
		// changes end the wait.
		final TextView view = (TextView) view(id);
		waitFor(15, () -> text.equals(view.getText().toString()));
	}

	View view(String id) {
		// Ids are given by resource name, so "status" resolves to R.id.status in the top
		// activity's package.
		int resId = top().getResources().getIdentifier(id, "id", top().getPackageName());
		View view = top().findViewById(resId);
		if (view == null)
			throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
		return view;
	}

	/** The open dialogs, the latest first; a destroyed activity's have gone with it. */
	List<Dialog> dialogs() {
		List<Dialog> dialogs = new ArrayList<Dialog>();
		// ShadowDialog keeps every dialog ever shown, so hidden ones and those of destroyed
		// activities are filtered out.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && (dialog.getOwnerActivity() == null || !dialog.getOwnerActivity().isDestroyed()))
				dialogs.add(dialog);
		Collections.reverse(dialogs);
		return dialogs;
	}

	/** Runs one step: type, click, tab, row, menu, answer, back, wait or shot. */
	void step(String line) throws Exception {
		// Splits into at most three words so typed text keeps its inner spaces: "type username a
		// b" sets the field to "a b", and "type username" with nothing after it clears the field.
		String[] words = line.trim().split("\\s+", 3);
		String verb = words[0];
		if (verb.equals("type")) {
			((EditText) view(words[1])).setText(words.length > 2 ? words[2] : "");
		} else if (verb.equals("click")) {
			view(words[1]).performClick();
		} else if (verb.equals("tab")) {
			TabTestActivity.actionBar.selectTab(TabTestActivity.actionBar.getTabAt(Integer.parseInt(words[1])));
		} else if (verb.equals("row")) {
			ListView list = ServerInfo.countrylist;
			int row = Integer.parseInt(words[1]);
			// getChildAt takes the index among visible rows, hence the subtraction; row 2 on a
			// list whose first visible position is 0 clicks child 2.
			list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		} else if (verb.equals("menu")) {
			shadowOf(top()).clickMenuItem(top().getResources().getIdentifier(words[1], "id", top().getPackageName()));
		} else if (verb.equals("answer")) {
			// A label may hold one space, e.g. "answer Not now" splits into three words and the
			// last two are joined back.
			answer(words.length > 2 ? words[1] + " " + words[2] : words[1]);
		} else if (verb.equals("back")) {
			top().onBackPressed();
		} else if (verb.equals("wait")) {
			pass(Double.parseDouble(words[1]));
		} else if (verb.equals("shot")) {
			shot(words[1]);
		} else {
			throw new IllegalArgumentException("unknown step: " + line);
		}
		// Every step ends by settling, so the next assertion sees the app at rest.
		settle();
	}

	private static List<Button> buttons(Dialog dialog) {
		List<Button> buttons = new ArrayList<Button>();
		// Buttons come in negative, neutral, positive order, which is the order dialog() lists
		// them, e.g. [No] [Yes].
		for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE }) {
			Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
			if (button != null && button.isShown())
				buttons.add(button);
		}
		return buttons;
	}

	/** The latest open dialog as "title: message [buttons]", or null. */
	String dialog() {
		if (dialogs().isEmpty())
			return null;
		// The latest dialog is cast to AlertDialog, so another dialog type fails with
		// ClassCastException.
		AlertDialog dialog = (AlertDialog) dialogs().get(0);
		StringBuilder text = new StringBuilder().append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage());
		for (Button button : buttons(dialog))
			text.append(" [").append(button.getText()).append(']');
		return text.toString();
	}

	private void answer(String word) {
		// Searches from the latest dialog down, so the newest dialog with a matching label gets
		// the click.
		for (Dialog dialog : dialogs()) {
			for (Button button : buttons(dialog)) {
				if (word.equals(button.getText().toString())) {
					button.performClick();
					return;
				}
			}
		}
		throw new AssertionError("no dialog button " + word + "; screen:\n" + screen());
	}

	/** The top activity, its visible texts, each open dialog's texts and the intents for other apps. */
	String screen() {
		StringBuilder screen = new StringBuilder();
		if (activities.isEmpty())
			screen.append("(no activity)\n");
		else
			texts(top().getWindow().getDecorView(), screen.append(top().getClass().getSimpleName()).append('\n'));
		for (Dialog dialog : dialogs()) {
			screen.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
			texts(dialog.getWindow().getDecorView(), screen);
		}
		for (Intent intent : opened)
			screen.append("opened: ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
		return screen.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Skips views that are hidden or lie wholly off screen, such as pager pages not on
		// display, along with all their children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	private static Bitmap draw(View decor) {
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void shot(String file) throws IOException {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = draw(decor);
		Canvas canvas = new Canvas(bitmap);
		for (Dialog dialog : dialogs()) {
			View window = dialog.getWindow().getDecorView();
			canvas.save();
			// Each dialog window is drawn centred over the activity's bitmap, in dialogs() order.
			canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
