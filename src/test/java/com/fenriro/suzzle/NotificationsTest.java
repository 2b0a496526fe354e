/*
 * Tests the pushes the app shows and the messages it sends the opponent. push() builds a GCM
 * RECEIVE broadcast. deliver() sends it, checks that the receiver started GcmIntentService, runs
 * that service by hand and returns the notification it posted. text() reads a notification's
 * content text and gives null when nothing was posted. The other tests drive the real screens
 * through the AppTest helpers, then read what the server recorded for a login with
 * server.messages, comparing its last entry with assertMessage.
 */
package com.fenriro.suzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 14: what the app tells the opponent (sendmessage) and the pushes it shows. */
@Config(qualifiers = "w320dp-h640dp")
public class NotificationsTest extends AppTest {

	/** A GCM push as Google delivers it: the RECEIVE broadcast carrying the fields sendmessage was given. */
	private static Intent push(String code, String sender, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The category is the app's own package name, as on a delivered GCM broadcast; the action
		// string above is what the receiver listens for.
		intent.addCategory(RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtra("messagecode", code);
		intent.putExtra("messagedata", sender);
		// The extras are key/value pairs, so ("message_type", "deleted_messages") adds one extra;
		// an odd count throws on the last key, which has no value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/** Broadcasts the push, runs the service the receiver starts, and returns the notification shown, or null. */
	private static Notification deliver(Intent push) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing every notification first means an earlier delivery can't be returned, so a null
		// result shows that this push posted nothing.
		manager.cancelAll();
		app.sendBroadcast(push);
		settle(20);
		// getNextStartedService pops the service intent the broadcast caused; without it the test
		// fails here rather than on a missing notification.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver started no service", started);
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1; IntentService hands the intent to its
		// own worker looper, so the private mServiceLooper is read by reflection and idled to run
		// onHandleIntent before the notification is read.
		IntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
		return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	private static String text(Notification notification) {
		// A null notification gives null rather than the string "null", so assertNull covers both
		// the suppressed and the missing case.
		return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
	}

	/** Sets up a match: alice invites bob on a 4x4 grid; the session id. */
	private static String invite() throws Exception {
		return post("play", "action", "I", "login1", "alice", "login2", "bob", "gc", "4")
				.replaceAll(".*sid=\"([^\"]*)\".*", "$1");
	}

	private static Map<String, String> last(List<Map<String, String>> messages) {
		// Messages are in the order sent, so the last one is the newest; an empty list throws
		// here.
		return messages.get(messages.size() - 1);
	}

	private static void assertMessage(Map<String, String> m, String code, String sender, String... extras) {
		assertEquals(code, m.get("messagecode"));
		assertEquals(sender, m.get("messagedata"));
		for (int i = 0; i < extras.length; i += 2) {
			// The key is the assertion message, so a failing check names the extra that differed.
			assertEquals(extras[i], extras[i + 1], m.get(extras[i]));
		}
	}

	private static void tapMatchRow(PlayOnlineActivity online, String opponent) {
		ListView list = (ListView) online.findViewById(R.id.lv_prev_match);
		// The list builds its child rows only when laid out; without the exact 480x800 measure and
		// layout getChildCount stays 0 and nothing is tapped.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every row whose text contains the opponent is tapped; an empty opponent matches
			// every row.
			if (texts(list.getChildAt(i)).contains(opponent)) {
				list.getChildAt(i).findViewById(R.id.btn_players_row).performClick();
			}
		}
		settle(200);
	}

	private static PlayOnlineActivity openPlayOnline(FirstActivity first) {
		first.findViewById(R.id.btnPlayOnline).performClick();
		PlayOnlineActivity online = followStartedActivity(first, PlayOnlineActivity.class);
		settle(300);
		return online;
	}

	/** From the matches list: the running match's detail, then its round screen. */
	private static OnlineGameActivity playRound(FirstActivity first) {
		PlayOnlineActivity online = openPlayOnline(first);
		// An empty name taps every row; in these tests only the one running match is listed.
		tapMatchRow(online, "");
		OnlineGameMatchDetailActivity detail = followStartedActivity(online, OnlineGameMatchDetailActivity.class);
		settle(300);
		detail.findViewById(R.id.btn_resume_match_play).performClick();
		settle(300);
		OnlineGameActivity round = followStartedActivity(detail, OnlineGameActivity.class);
		// The round opens with a dialog, and its left button closes it before the round is used.
		shownDialog().findViewById(R.id.dialog_choose_option_left).performClick();
		return round;
	}

	@Test
	public void pushOpensTheMatchDetailThroughFirstActivity() throws Exception {
		registerUser("alice", "pw", "Alice");
		registerUser("bob", "pw", "Bob");
		String sid = invite();
		signInAs("bob", "pw", "Bob");
		// The push carries what sendmessage is given for an invitation: code ip, the sender's
		// nickname, and the action, login, session and grid extras that let the tap open this
		// match.
		Notification shown = deliver(push("ip", "Alice", Utility.EXTRA_ACTION, "ip", Utility.EXTRA_LOGIN, "bob",
				Utility.EXTRA_SESSION_ID, sid, Utility.EXTRA_GRID_CARDINALITY, "4"));
		assertEquals("Alice invites you to play.", text(shown));
		assertEquals("News from Suzzle", String.valueOf(shadowOf(shown).getContentTitle()));
		assertNotNull(shown.sound);

		// The saved intent is what a tap on the notification starts; it targets FirstActivity,
		// which then has to pass the extras on.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(FirstActivity.class.getName(), tap.getComponent().getClassName());
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class, tap).setup().get();
		waitUntil(() -> first.findViewById(R.id.btnChildMode) != null);
		// FirstActivity, started from the tap, is expected to start Play online, which in turn
		// starts the match detail.
		PlayOnlineActivity online = followStartedActivity(first, PlayOnlineActivity.class);
		OnlineGameMatchDetailActivity detail = followStartedActivity(online, OnlineGameMatchDetailActivity.class);
		settle(300);
		String screen = texts(detail.getWindow().getDecorView());
		// Nicknames followed by a newline must appear as whole lines.
		assertTrue(screen, screen.contains("Bob\n") && screen.contains("Alice\n") && screen.contains("Round 1"));
		// back on Play online: no server error, options still usable
		assertFalse(dialogTexts().contains("Server error"));
		assertTrue(online.findViewById(R.id.btnPlayOnlinePrevOpponents).isEnabled());
	}

	@Test
	public void eachCodeShowsItsTextAndThePreferencesSilenceIt() throws Exception {
		// Each code is sent with sender facebook_Zed while the texts read only Zed, so this also
		// asserts that the sender's prefix is left out.
		String[][] expected = {
				{ "rf", "Zed wants to be your friend." }, { "af", "Zed accepted your friend request." },
				{ "df", "Zed refused your friend request." }, { "ip", "Zed invites you to play." },
				{ "ap", "Zed accepted your invitation to play." }, { "dp", "Zed refused your invitation to play." },
				{ "ru", "You have been matched with Zed." }, { "am", "Zed abandoned your match." },
				{ "ct", "Your turn" }, { "em", "Your match with Zed is over." } };
		for (String[] code : expected) {
			assertEquals(code[0], code[1], text(deliver(push(code[0], "facebook_Zed"))));
		}
		// An unknown code, a missing code and a deleted_messages push each post nothing.
		assertNull(text(deliver(push("xx", "Zed"))));
		assertNull(text(deliver(push(null, "Zed"))));
		assertNull(text(deliver(push("rf", "Zed", "message_type", "deleted_messages"))));

		Notification plain = deliver(push("rf", "Zed"));
		// A push with no action extras still notifies, but its tap intent names no activity.
		assertNull(shadowOf(plain.contentIntent).getSavedIntent().getComponent());

		// With sound off the text stays and both sound and vibration are dropped; with
		// notifications off nothing is posted.
		Utility.setBooleanPref(RuntimeEnvironment.getApplication(), Utility.PREF_ENABLE_NOTIFICATIONS_SOUND, false);
		Notification silent = deliver(push("rf", "Zed"));
		assertEquals("Zed wants to be your friend.", text(silent));
		assertNull(silent.sound);
		assertNull(silent.vibrate);

		Utility.setBooleanPref(RuntimeEnvironment.getApplication(), Utility.PREF_ENABLE_NOTIFICATIONS, false);
		assertNull(deliver(push("rf", "Zed")));
	}

	@Test
	public void randomPairingPushOpensTheMatchesList() throws Exception {
		registerUser("alice", "pw", "Alice");
		registerUser("bob", "pw", "Bob");
		invite();
		signInAs("bob", "pw", "Bob");
		// Code ru carries only the action extra, so the tap must stop at the matches list and
		// start no detail.
		Notification shown = deliver(push("ru", "Alice", Utility.EXTRA_ACTION, "ru"));
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class, shadowOf(shown.contentIntent).getSavedIntent())
				.setup().get();
		waitUntil(() -> first.findViewById(R.id.btnChildMode) != null);
		PlayOnlineActivity online = followStartedActivity(first, PlayOnlineActivity.class);
		settle(300);
		assertNull(shadowOf(online).getNextStartedActivity());
		assertTrue(texts(online.findViewById(R.id.lv_prev_match)).contains("Alice"));
	}

	@Test
	public void acceptingAndQuittingAMatchTellTheOpponent() throws Exception {
		registerUser("alice", "pw", "Alice");
		registerUser("bob", "pw", "Bob");
		registerUser("carol", "pw", "Carol");
		invite();
		signInAs("bob", "pw", "Bob");
		FirstActivity first = launchMenu();
		PlayOnlineActivity online = openPlayOnline(first);
		tapMatchRow(online, "Alice");
		((ListView) shownDialog().findViewById(R.id.dialog_listview_content)).performItemClick(null, 0, 0);
		settle(300);
		assertMessage(last(server.messages("alice")), "ap", "Bob");

		// Carol's invitation is this test's second match, hence session id 2 in the am message;
		// item 1 of the row dialog abandons it.
		post("play", "action", "I", "login1", "carol", "login2", "bob", "gc", "3");
		online = openPlayOnline(first);
		tapMatchRow(online, "Carol");
		((ListView) shownDialog().findViewById(R.id.dialog_listview_content)).performItemClick(null, 1, 1);
		settle(300);
		assertMessage(last(server.messages("carol")), "am", "Bob", Utility.EXTRA_ACTION, "am",
				Utility.EXTRA_LOGIN, "carol", Utility.EXTRA_SESSION_ID, "2");
	}

	@Test
	public void roundsTellTheOpponentWhoseTurnItIsAndWhenTheMatchEnds() throws Exception {
		registerUser("alice", "pw", "Alice");
		registerUser("bob", "pw", "Bob");
		String sid = invite();
		// Bob answers the invitation straight on the server with action P, so playRound finds a
		// running match.
		post("play", "action", "P", "login1", "bob", "login2", "alice", "sessionid", sid, "gc", "4");
		signInAs("bob", "pw", "Bob");
		FirstActivity first = launchMenu();
		OnlineGameActivity round = playRound(first);
		// 125 seconds run the round's clock out; closing the 0 PTS total posts the round and must
		// tell Alice it is her turn, with an empty sender.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
		waitForDialogWith("0 PTS").findViewById(R.id.dialog_choose_option_left).performClick();
		settle(300);
		assertTrue(round.isFinishing());
		assertMessage(last(server.messages("alice")), "ct", "", Utility.EXTRA_ACTION, "ct",
				Utility.EXTRA_LOGIN, "alice", Utility.EXTRA_SESSION_ID, sid, Utility.EXTRA_GRID_CARDINALITY, "4");

		// Alice's round 1 and Bob's round 2 are posted directly; Alice's own round 2 then finishes
		// the match, so Bob gets em.
		post("taketurn", "login", "alice", "sessionid", sid, "rn", "1", "rp", "10");
		post("taketurn", "login", "bob", "sessionid", sid, "rn", "2", "rp", "10");
		signInAs("alice", "pw", "Alice");
		playRound(first);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
		waitForDialogWith("0 PTS").findViewById(R.id.dialog_choose_option_left).performClick();
		settle(300);
		assertMessage(last(server.messages("bob")), "em", "Alice", Utility.EXTRA_ACTION, "em",
				Utility.EXTRA_LOGIN, "bob", Utility.EXTRA_SESSION_ID, sid);
	}
}
