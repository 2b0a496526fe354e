/*
 * Drives FirstActivity's account buttons end to end against the GameServer that AppTest starts for
 * each test. Each test launches the menu and clicks buttons and fills dialogs through the click
 * and type helpers. It then checks the saved preferences, the button subtitles and whether Play
 * Online is enabled, and asks the server directly through post or the picture URL whether it
 * agrees. Every click is followed by settle(60), so the background request a click starts has
 * usually answered by the next step; where the visible result can lag further, waitUntil polls for
 * it. A test sets the facebook.user property to pick the Facebook identity that sign-in returns.
 */
package com.fenriro.suzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import com.facebook.Session;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 7 and 8: the Suzzle account and the Facebook account, from FirstActivity's buttons. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest extends AppTest {

	/**
	 * Clears the Facebook identity after each test so a later test does not sign in to Facebook
	 * with it.
	 */
	@After
	public void noFacebookUser() {
		System.clearProperty("facebook.user");
	}

	@Test
	public void registerWithGalleryPicture() throws Exception {
		FirstActivity activity = launchMenu();
		// Play Online starts disabled because no account is saved yet.
		assertFalse(activity.findViewById(R.id.btnPlayOnline).isEnabled());
		Dialog register = openRegistration(activity, "Anna", "pw1", "Annie");
		click(register, R.id.btn_choose_picture);
		pickPicture(activity, Color.RED);
		click(register, R.id.btn_dialog_left);
		// Registration answers in the background, so the subtitle is polled until it ends with the
		// nickname before the exact text is checked.
		waitUntil(() -> subtitle(activity, R.id.btnSuzzleSession).endsWith("Annie"));
		assertEquals("Signed in as Annie", subtitle(activity, R.id.btnSuzzleSession));
		assertTrue(activity.findViewById(R.id.btnPlayOnline).isEnabled());
		// The login typed as Anna is saved in lower case, and the picture name is that login plus
		// .jpg.
		assertEquals("anna", pref(Utility.PREF_USERNAME));
		assertEquals("anna.jpg", pref(Utility.PREF_SUZZLE_IMAGE));
		// The server's login answer names the image in an i element, which proves the upload
		// reached the server and not only the preferences.
		assertTrue(post("access", "login", "anna", "password", "pw1", "facebook", "0").contains("<i>anna.jpg</i>"));
		assertColor(Color.RED, serverPicture("anna.jpg"));
		ImageView icon = (ImageView) activity.findViewById(R.id.btnSuzzleSession).findViewById(R.id.btn_option_icon);
		// The icon only becomes a TransitionDrawable once the downloaded picture is set; shown
		// then reads the new layer.
		waitUntil(() -> icon.getDrawable() instanceof TransitionDrawable);
		assertColor(Color.RED, shown(icon));
	}

	@Test
	public void signInChangePasswordAndPictureLogOut() throws Exception {
		// The account exists on the server but not in the app, so this test goes through the real
		// sign-in dialog.
		registerUser("bob", "old", "Bobby");
		FirstActivity activity = launchMenu();
		click(activity, R.id.btnSuzzleSession);
		Dialog signIn = shownDialog();
		type(signIn, R.id.signin_suzzle_username, "bob");
		type(signIn, R.id.signin_suzzle_password, "old");
		click(signIn, R.id.signin_btn_dialog_left);
		waitUntil(() -> subtitle(activity, R.id.btnSuzzleSession).equals("Signed in as Bobby"));
		assertTrue(activity.findViewById(R.id.btnPlayOnline).isEnabled());

		// Account list positions are 0 picture, 1 password, 2 log out, and one session walks all
		// three.
		chooseAccountAction(activity, 1);
		type(shownDialog(), R.id.suzzle_change_password, "new");
		click(shownDialog(), R.id.change_password_btn_dialog_left);
		close(waitForDialogWith("Your password has been changed."));
		assertEquals("new", pref(Utility.PREF_PASSWORD));
		// An s element of 0 in the login answer means the server accepted the new password.
		assertTrue(post("access", "login", "bob", "password", "new", "facebook", "0").contains("<s>0</s>"));

		chooseAccountAction(activity, 0);
		Dialog picture = shownDialog();
		click(picture, R.id.btn_choose_picture);
		pickPicture(activity, Color.BLUE);
		click(picture, R.id.btn_dialog_left);
		// The upload runs in the background, so the test polls until the picture preference
		// appears.
		waitUntil(() -> pref(Utility.PREF_SUZZLE_IMAGE) != null);
		assertEquals("bob.jpg", pref(Utility.PREF_SUZZLE_IMAGE));
		assertColor(Color.BLUE, serverPicture("bob.jpg"));
		ImageView icon = (ImageView) activity.findViewById(R.id.btnSuzzleSession).findViewById(R.id.btn_option_icon);
		waitUntil(() -> icon.getDrawable() instanceof TransitionDrawable);
		assertColor(Color.BLUE, shown(icon));

		// Logging out clears the saved login, resets the subtitle and disables Play Online again.
		chooseAccountAction(activity, 2);
		assertNull(pref(Utility.PREF_USERNAME));
		assertEquals("Sign in or register", subtitle(activity, R.id.btnSuzzleSession));
		assertFalse(activity.findViewById(R.id.btnPlayOnline).isEnabled());
	}

	@Test
	public void facebookLogInFriendsPermissionOnceAndLogOut() throws Exception {
		// Facebook id 42 becomes the app login facebook_42, and the display name after the colon
		// appears in the subtitle.
		System.setProperty("facebook.user", "42:Carla Rossi");
		FirstActivity activity = launchMenu();
		click(activity, R.id.btnFacebookSession);
		waitUntil(() -> subtitle(activity, R.id.btnFacebookSession).equals("Signed in as Carla Rossi"));
		assertEquals("facebook_42", pref(Utility.PREF_USERNAME));
		// PREF_IS_FACEBOOK is "1" for a Facebook account and "0" for a Suzzle one, as signInAs
		// saves.
		assertEquals("1", pref(Utility.PREF_IS_FACEBOOK));
		assertTrue(activity.findViewById(R.id.btnPlayOnline).isEnabled());

		click(activity, R.id.btnPlayOnline);
		// The first Play Online asks for the friends permission; after the left button grants it,
		// PlayOnlineActivity starts with the Facebook login.
		click(waitForDialogWith("Allow access to your Facebook friends to play with them?"), R.id.dialog_choose_option_left);
		assertPlayOnlineStarted(activity, "facebook_42");
		// The second click shows no dialog, so the answer is remembered.
		click(activity, R.id.btnPlayOnline);
		assertNull(shownDialog());
		assertPlayOnlineStarted(activity, "facebook_42");

		click(activity, R.id.btnFacebookSession);
		// The right button declines the log-out, so the login stays saved; only the left button
		// logs out.
		click(waitForDialogWith("Do you want to log out from Facebook?"), R.id.dialog_choose_option_right);
		assertEquals("facebook_42", pref(Utility.PREF_USERNAME));
		click(activity, R.id.btnFacebookSession);
		click(waitForDialogWith("Do you want to log out from Facebook?"), R.id.dialog_choose_option_left);
		waitUntil(() -> subtitle(activity, R.id.btnFacebookSession).equals("Sign in with Facebook"));
		assertNull(pref(Utility.PREF_USERNAME));
		assertFalse(activity.findViewById(R.id.btnPlayOnline).isEnabled());
	}

	@Test
	public void refusedFriendsPermissionIsNotAskedAgain() {
		// The friends question is answered with the right button here.
		System.setProperty("facebook.user", "7:Dario");
		FirstActivity activity = launchMenu();
		click(activity, R.id.btnFacebookSession);
		waitUntil(() -> "facebook_7".equals(pref(Utility.PREF_USERNAME)));
		click(activity, R.id.btnPlayOnline);
		click(waitForDialogWith("Allow access to your Facebook friends to play with them?"), R.id.dialog_choose_option_right);
		assertPlayOnlineStarted(activity, "facebook_7");
		assertFalse(Session.getActiveSession().getPermissions().contains("user_friends"));
		click(activity, R.id.btnPlayOnline);
		assertNull(shownDialog());
		assertPlayOnlineStarted(activity, "facebook_7");
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
		registerUser("bob", "old", "Bobby");
		FirstActivity activity = launchMenu();
		// A nickname of only spaces counts as empty.
		Dialog register = openRegistration(activity, "carl", "pw", "  ");
		click(register, R.id.btn_dialog_left);
		close(waitForDialogWith("Fill in username, password and nickname."));
		// An s element of -100 for carl shows the server never got a register request; -100 is the
		// unknown-login answer.
		assertTrue(post("access", "login", "carl", "password", "pw", "facebook", "0").contains("<s>-100</s>"));
		assertNull(pref(Utility.PREF_USERNAME));

		signInAs("bob", "old", "Bobby");
		activity = launchMenu();
		chooseAccountAction(activity, 1);
		Dialog change = shownDialog();
		click(change, R.id.change_password_btn_dialog_left);
		// The change-password dialog stays open and the saved password is unchanged.
		close(waitForDialogWith("The password cannot be empty."));
		assertTrue(change.isShowing());
		assertEquals("old", pref(Utility.PREF_PASSWORD));
		assertTrue(post("access", "login", "bob", "password", "old", "facebook", "0").contains("<s>0</s>"));
	}

	@Test
	public void serverRefusalsShowTheirOwnMessage() throws Exception {
		registerUser("bob", "old", "Bobby");
		FirstActivity activity = launchMenu();
		// The login Bob differs from the existing bob only in case, and the server still reports
		// it as taken.
		Dialog register = openRegistration(activity, "Bob", "other", "Imposter");
		click(register, R.id.btn_dialog_left);
		close(waitForDialogWith("This username is already taken."));
		assertNull(pref(Utility.PREF_USERNAME));
		// The earlier account keeps its nickname, so the refused registration changed nothing on
		// the server.
		assertTrue(post("access", "login", "bob", "password", "old", "facebook", "0").contains("<n>Bobby</n>"));

		signInWith(activity, "nobody", "pw");
		close(waitForDialogWith("Unknown user."));
		assertNull(pref(Utility.PREF_USERNAME));
		// An unknown login and a wrong password each get their own message, and neither saves a
		// login.
		signInWith(activity, "bob", "wrong");
		close(waitForDialogWith("Wrong password."));
		assertNull(pref(Utility.PREF_USERNAME));
		assertEquals("Sign in or register", subtitle(activity, R.id.btnSuzzleSession));
	}

	@Test
	public void stoppedServerChangesNothingSaved() throws Exception {
		signInAs("bob", "old", "Bobby");
		// A known picture name is preset so the test can see that a failed upload leaves it
		// untouched.
		Utility.setStringPref(RuntimeEnvironment.getApplication(), Utility.PREF_SUZZLE_IMAGE, "old.jpg");
		FirstActivity activity = launchMenu();
		server.stop();
		// Setting server to null stops AppTest's stopServer from stopping the server a second
		// time.
		server = null;

		chooseAccountAction(activity, 1);
		type(shownDialog(), R.id.suzzle_change_password, "new");
		click(shownDialog(), R.id.change_password_btn_dialog_left);
		String passwordMessage = failureMessage();
		chooseAccountAction(activity, 0);
		Dialog picture = shownDialog();
		click(picture, R.id.btn_choose_picture);
		pickPicture(activity, Color.GREEN);
		click(picture, R.id.btn_dialog_left);
		String pictureMessage = failureMessage();
		assertEquals("old", pref(Utility.PREF_PASSWORD));
		assertEquals("old.jpg", pref(Utility.PREF_SUZZLE_IMAGE));
		assertEquals("Signed in as Bobby", subtitle(activity, R.id.btnSuzzleSession));

		// Log out needs no server, so it succeeds offline, and the sign-in and registration after
		// it then fail.
		chooseAccountAction(activity, 2);
		signInWith(activity, "bob", "old");
		String signInMessage = failureMessage();
		Dialog register = openRegistration(activity, "anna", "pw", "Annie");
		click(register, R.id.btn_dialog_left);
		String registerMessage = failureMessage();
		assertNull(pref(Utility.PREF_USERNAME));
		assertFalse(activity.findViewById(R.id.btnPlayOnline).isEnabled());
		// Depending on how the connection fails, each message must either contain the server base
		// URL or equal the timeout string.
		for (String message : new String[] {passwordMessage, pictureMessage, signInMessage, registerMessage}) {
			assertTrue(message, message.contains(Utility.SERVER_BASE_PREFIX_URL)
					|| message.equals(activity.getString(R.string.msg_server_timeout)));
		}
	}

	@Test
	public void signInWhileTheServerHangsLeavesTheScreenFreeUntilTheTimeout() throws Exception {
		FirstActivity activity = launchMenu();
		// hangServer binds the port and never answers, so sign-in waits for HTTP_REQUEST_TIMEOUT.
		// assertFreeThenTimesOut checks that the click returns within 2 s and that the timeout
		// message follows.
		hangServer();
		click(activity, R.id.btnSuzzleSession);
		Dialog signIn = shownDialog();
		type(signIn, R.id.signin_suzzle_username, "bob");
		type(signIn, R.id.signin_suzzle_password, "pw");
		assertFreeThenTimesOut(() -> signIn.findViewById(R.id.signin_btn_dialog_left).performClick(),
				activity.getString(R.string.msg_server_timeout));
		assertNull(pref(Utility.PREF_USERNAME));
	}

	// ---------------------------------------------------------------- helpers

	/** The sign-in dialog's register button, then the registration dialog with its three fields typed. */
	private static Dialog openRegistration(Activity activity, String login, String password, String nickname) {
		// The centre button of the sign-in dialog opens the registration dialog.
		click(activity, R.id.btnSuzzleSession);
		click(shownDialog(), R.id.signin_btn_dialog_center);
		Dialog register = shownDialog();
		type(register, R.id.suzzle_username, login);
		type(register, R.id.suzzle_password, password);
		type(register, R.id.suzzle_nickname, nickname);
		return register;
	}

	private static void signInWith(Activity activity, String login, String password) {
		click(activity, R.id.btnSuzzleSession);
		Dialog signIn = shownDialog();
		type(signIn, R.id.signin_suzzle_username, login);
		type(signIn, R.id.signin_suzzle_password, password);
		click(signIn, R.id.signin_btn_dialog_left);
	}

	/** Waits for the app's message dialog after a failed call, closes it and returns its text. */
	private static String failureMessage() {
		// Polls because the failing request answers in the background. The newest dialog must hold
		// the message view, so a dialog without it on top does not count.
		waitUntil(() -> shownDialog() != null && shownDialog().findViewById(R.id.dialog_choose_option_message) != null);
		Dialog message = shownDialog();
		String text = ((TextView) message.findViewById(R.id.dialog_choose_option_message)).getText().toString();
		close(message);
		return text;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// After each click, settle lets the request it started, and any task started by the
		// answer, finish before the test reads state.
		settle(60);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		settle(60);
	}

	/**
	 * Message dialogs are closed through their left button.
	 */
	private static void close(Dialog message) {
		click(message, R.id.dialog_choose_option_left);
	}

	/**
	 * No settle follows setText, since typing starts no work.
	 */
	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String subtitle(Activity activity, int button) {
		return ((TextView) activity.findViewById(button).findViewById(R.id.btn_option_subtitle)).getText().toString();
	}

	private static String pref(String key) {
		// The default is null, so a missing or cleared preference reads as null.
		return Utility.getStringPref(RuntimeEnvironment.getApplication(), key, null);
	}

	/** Opens the signed-in account's list (0 picture, 1 password, 2 log out) and picks one. */
	private static void chooseAccountAction(Activity activity, int position) {
		click(activity, R.id.btnSuzzleSession);
		ListView list = (ListView) shownDialog().findViewById(R.id.dialog_listview_content);
		// The item view comes from the list's own adapter, and the position doubles as the id, so
		// the dialog's item listener gets the same arguments a tap would give.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle(60);
	}

	private static void assertPlayOnlineStarted(Activity activity, String login) {
		// getNextStartedActivity takes the intent off the queue, so two checks in a row need two
		// starts.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("play online not started", started);
		assertEquals(PlayOnlineActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(login, started.getStringExtra(Utility.INTENT_USER_LOGIN));
	}

	/** Answers the gallery the app opened with a small picture of one colour, as Android would. */
	private static void pickPicture(Activity activity, int color) throws Exception {
		// Takes the pending chooser request and answers it with an 80x80 PNG of one colour,
		// written to the cache dir and passed back as a file Uri.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no gallery asked", asked);
		assertEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
		Bitmap picture = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		settle(60);
	}

	private static Bitmap serverPicture(String file) throws Exception {
		// Server pictures are fetched from the profile_imgs folder under the server base prefix.
		try (InputStream in = new URL(Utility.SERVER_BASE_PREFIX_URL + "/suzzlegame/profile_imgs/" + file).openStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	private static Bitmap shown(ImageView view) {
		Drawable d = view.getDrawable();
		if (d instanceof TransitionDrawable) {
			// Layer 1 of the TransitionDrawable is the picture faded in, and layer 0 is the one it
			// replaces.
			d = ((TransitionDrawable) d).getDrawable(1);
		}
		return ((BitmapDrawable) d).getBitmap();
	}

	/** The picture's middle is about the colour (JPEG at quality 30 shifts it a little). */
	private static void assertColor(int expected, Bitmap bitmap) {
		assertNotNull(bitmap);
		// Only the centre pixel is checked, and each channel may differ by less than 40; for
		// expected red (255,0,0), (230,20,10) passes but (200,0,0) fails.
		int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(expected)) < 40
				&& Math.abs(Color.green(c) - Color.green(expected)) < 40 && Math.abs(Color.blue(c) - Color.blue(expected)) < 40);
	}
}
