package com.fenriro.suzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: a fresh stand-in game server at the suzzle.server address for each test,
 * the app started through its launcher intent, and waits that let background tasks and the main
 * looper run as they would on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected GameServer server;
	private ServerSocket hanging;

	@Before
	public void startServer() {
		Session.setActiveSession(null);
		server = GameServer.start(URI.create(Utility.SERVER_BASE_PREFIX_URL).getPort());
	}

	@After
	public void stopServer() throws IOException {
		System.clearProperty("facebook.user");
		if (server != null) {
			server.stop();
		}
		if (hanging != null) {
			hanging.close();
		}
	}

	/** Replaces the stand-in server by one that takes each connection and never answers. */
	protected void hangServer() throws IOException {
		server.stop();
		server = null;
		hanging = new ServerSocket();
		hanging.setReuseAddress(true);
		hanging.bind(new InetSocketAddress("127.0.0.1", URI.create(Utility.SERVER_BASE_PREFIX_URL).getPort()));
	}

	/**
	 * Runs the action while the server hangs: the screen is free again at once (the request waits in the
	 * background), the message shows when HTTP_REQUEST_TIMEOUT has passed, and is then closed.
	 */
	protected static void assertFreeThenTimesOut(Runnable action, String message) {
		long start = System.currentTimeMillis();
		action.run();
		assertTrue("the screen waited for the server", System.currentTimeMillis() - start < 2000);
		assertFalse(dialogTexts().contains(message));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utility.HTTP_REQUEST_TIMEOUT));
		assertTrue(dialogText(), dialogText().contains(message));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
	}

	/** How many of this process's open files are the given file (Linux: /proc/self/fd). */
	protected static int openFiles(File file) throws IOException {
		Path path = file.getCanonicalFile().toPath();
		int open = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				open += Files.readSymbolicLink(fd.toPath()).equals(path) ? 1 : 0;
			} catch (IOException closedMeanwhile) {
				// not open any more
			}
		}
		return open;
	}

	/** Runs the main looper (and the time it posts for) until the condition holds, at most 15 s. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("condition not reached in time");
				}
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Lets pending background work and the main looper run for about the given time, then until the
	 * requests started so far and those their answers start (AsyncTasks run one at a time) have
	 * answered, at most 3 s more.
	 */
	protected static void settle(long millis) {
		for (long t = 0; t < millis; t += 20) {
			step();
		}
		long waited = 0;
		for (int round = 0; round < 3; round++) {
			CountDownLatch answered = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
			for (; answered.getCount() > 0 && waited < 3000; waited += 20) {
				step();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Starts the app as the launcher does and waits for the main menu; closes the start dialogs. */
	protected FirstActivity launchMenu() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		final FirstActivity activity = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		waitUntil(() -> activity.findViewById(R.id.btnChildMode) != null);
		dismissDialogs();
		return activity;
	}

	protected static void dismissDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		settle(20);
	}

	/** The newest dialog still showing, or null. */
	protected static Dialog shownDialog() {
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				found = dialog;
			}
		}
		return found;
	}

	/** The texts of the newest dialog still showing, or "". */
	protected static String dialogText() {
		Dialog dialog = shownDialog();
		return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
	}

	/** The texts of every dialog still showing. */
	protected static String dialogTexts() {
		StringBuilder all = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				all.append(texts(dialog.getWindow().getDecorView()));
			}
		}
		return all.toString();
	}

	/** Waits for a dialog that shows the text and returns it. */
	protected static Dialog waitForDialogWith(final String text) {
		final Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
					found[0] = dialog;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Every visible text under the view, one a line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Builds and starts, as Android would, the activity that the given one asked for last. */
	protected static <T extends Activity> ActivityController<T> startedActivity(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup();
	}

	protected static <T extends Activity> T followStartedActivity(Activity from, Class<T> expected) {
		return startedActivity(from, expected).get();
	}

	/** As on a device, a finger on the screen puts the window in touch mode: no grid cell shows as selected. */
	protected static void enterTouchMode(Activity activity) {
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "ensureTouchMode",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
	}

	/** Posts a form to the stand-in server directly (test setup only) and returns its answer. */
	protected static String post(String endpoint, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(Utility.SERVER_BASE_URL + endpoint).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers a user on the stand-in server (test setup only). */
	protected static void registerUser(String login, String password, String nickname) throws Exception {
		post("register", "login", login, "password", password, "nickname", nickname, "image", "",
				"online", "0", "facebook", "0");
	}

	/** Saves a signed-in Suzzle account in the app's preferences, as a sign-in does. */
	protected static void signInAs(String login, String password, String nickname) {
		Utility.setStringPref(RuntimeEnvironment.getApplication(), Utility.PREF_USERNAME, login);
		Utility.setStringPref(RuntimeEnvironment.getApplication(), Utility.PREF_PASSWORD, password);
		Utility.setStringPref(RuntimeEnvironment.getApplication(), Utility.PREF_NICKNAME, nickname);
		Utility.setStringPref(RuntimeEnvironment.getApplication(), Utility.PREF_IS_FACEBOOK, "0");
	}
}
