/*
 * Robolectric tests of the players screen, reached from the menu through Play online and one of
 * its options. Users and links are set up by posting to the test server; each screen's rows are
 * then read as "nickname|button" lines after a full layout. Taps on row buttons, list dialog
 * choices and searches drive the app. The server's queued messages confirm what each action sent
 * to the other user.
 */
package com.fenriro.suzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the players screen (friends, search, requests, invitations, opponents, Facebook friends). */
public class PlayersTest extends AppTest {

	/** From the main menu: play online, then the given option of the play online screen. */
	private static PlayersActivity openPlayers(FirstActivity first, int option) {
		// Each hop settles briefly so the started activity and its load have run before the next
		// step.
		first.findViewById(R.id.btnPlayOnline).performClick();
		settle(100);
		return openPlayers(followStartedActivity(first, PlayOnlineActivity.class), option);
	}

	private static PlayersActivity openPlayers(PlayOnlineActivity online, int option) {
		settle(100);
		online.findViewById(option).performClick();
		PlayersActivity players = followStartedActivity(online, PlayersActivity.class);
		settle(200);
		return players;
	}

	private static ListView list(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.lv_players);
		// A 1600-pixel height lays out every row the tests create, so getChildCount matches the
		// list's length.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	/** The rows as shown, "nickname|button" each, one a line. */
	private static String rows(Activity activity) {
		ListView list = list(activity);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row's text lines are joined with '|', e.g. "Bob\nAdd" becomes "Bob|Add".
			out.append(texts(list.getChildAt(i)).trim().replace('\n', '|')).append('\n');
		}
		return out.toString();
	}

	private static void tapRowButton(Activity activity, int row) {
		list(activity).getChildAt(row).findViewById(R.id.btn_players_row).performClick();
		settle(200);
	}

	/** Picks an item of the list dialog the app shows (side choice, accept / refuse). */
	private static void choose(int item) {
		((ListView) shownDialog().findViewById(R.id.dialog_listview_content)).performItemClick(null, item, item);
		settle(300);
	}

	private static void search(Activity activity, String key) {
		((EditText) activity.findViewById(R.id.et_players_friends_search)).setText(key);
		activity.findViewById(R.id.btn_players_friends_search).performClick();
		settle(300);
	}

	private static String last(List<Map<String, String>> messages) {
		// Only the newest message counts, read as "code from data", e.g. "rf from Alice".
		Map<String, String> m = messages.get(messages.size() - 1);
		return m.get("messagecode") + " from " + m.get("messagedata");
	}

	@Test
	public void friendsAddAcceptAndInviteThroughTheScreens() throws Exception {
		registerUser("alice", "pw", "Alice");
		registerUser("bob", "pw", "Bob");
		registerUser("carol", "pw", "Carol");
		signInAs("alice", "pw", "Alice");
		FirstActivity first = launchMenu();
		PlayersActivity players = openPlayers(first, R.id.btnPlayOnlineSuzzleOpponents);
		assertEquals("", rows(players));
		// "o" matches Bob and Carol.
		search(players, "o");
		assertEquals("Bob|Add\nCarol|Add\n", rows(players));
		// Adding Bob turns his button to Wait and queues an "rf" message for him.
		tapRowButton(players, 0);
		assertEquals("Bob|Wait\n", rows(players));
		assertEquals("rf from Alice", last(server.messages("bob")));

		signInAs("bob", "pw", "Bob");
		players = openPlayers(first, R.id.btnPlayOnlineSuzzleOpponents);
		assertEquals("Alice|Reply\n", rows(players));
		// Bob's Reply opens the request dialog; item 0 accepts, and alice gets "af".
		tapRowButton(players, 0);
		assertTrue(dialogText(), dialogText().contains("FRIEND REQUEST FROM \"alice\""));
		choose(0);
		assertEquals("Alice|Play\n", rows(players));
		assertEquals("af from Bob", last(server.messages("alice")));

		tapRowButton(players, 0);
		// Item 2 of the side choice starts a match the server records with gs="5", and the screen
		// closes.
		choose(2);
		assertTrue(players.isFinishing());
		assertTrue(post("matches", "login", "alice").matches(".*<ms [^>]*gs=\"5\"[^>]*><lo>bob</lo>.*"));
		assertEquals("ip from Bob", last(server.messages("alice")));

		players = openPlayers(first, R.id.btnPlayOnlineSuzzleOpponents);
		tapRowButton(players, 0);
		// A second invitation to the same player is refused, and the server still holds one match.
		choose(1);
		assertTrue(dialogText().contains("You already have a match with this player."));
		shownDialog().findViewById(R.id.dialog_choose_option_left).performClick();
		assertTrue(players.isFinishing());
		// Splitting on "<ms " yields one more piece than there are matches.
		assertEquals(1, post("matches", "login", "alice").split("<ms ").length - 1);

		signInAs("alice", "pw", "Alice");
		assertEquals("Bob|Play\n", rows(openPlayers(first, R.id.btnPlayOnlineSuzzleOpponents)));
	}

	@Test
	public void searchRefusesAnEmptyKeyAndLeavesOutTheUserAndFriends() throws Exception {
		registerUser("alice", "pw", "Alice");
		registerUser("bob", "pw", "Bob");
		registerUser("albert", "pw", "Albert");
		post("friendstatus", "login", "alice", "loginamico", "bob", "status", "I");
		signInAs("alice", "pw", "Alice");
		PlayersActivity players = openPlayers(launchMenu(), R.id.btnPlayOnlineSuzzleOpponents);
		// A blank key of spaces counts as empty.
		search(players, "  ");
		assertTrue(dialogText().contains("Type a name to search for."));
		dismissDialogs();
		// "b" matches Bob and Albert, but Bob, already linked to alice, is left out.
		search(players, "b");
		assertEquals("Albert|Add\n", rows(players));
		// "bo" matches only Bob, who is excluded, so nothing is found.
		search(players, "bo");
		assertTrue(dialogText(), dialogText().contains("No friends found on Suzzle."));
		dismissDialogs();
		search(players, "zz");
		assertTrue(dialogText(), dialogText().contains("No friends found on Suzzle."));
	}

	@Test
	public void refuseAndDeleteChangeBothLists() throws Exception {
		registerUser("alice", "pw", "Alice");
		registerUser("bob", "pw", "Bob");
		registerUser("carol", "pw", "Carol");
		post("friendstatus", "login", "carol", "loginamico", "alice", "status", "I");
		post("friendstatus", "login", "bob", "loginamico", "alice", "status", "I");
		post("friendstatus", "login", "alice", "loginamico", "bob", "status", "A");
		signInAs("alice", "pw", "Alice");
		FirstActivity first = launchMenu();
		PlayersActivity players = openPlayers(first, R.id.btnPlayOnlineSuzzleOpponents);
		// Carol's pending request shows Reply, Bob's accepted link shows Play.
		assertEquals("Carol|Reply\nBob|Play\n", rows(players));
		// Carol's row made from Bob's, as the list recycles its rows, keeps no long press to remove Bob
		ListView shown = list(players);
		assertFalse(shown.getAdapter().getView(0, shown.getChildAt(1), shown).performLongClick());
		assertNull(shownDialog());
		tapRowButton(players, 0);
		// Item 1 refuses Carol, who gets a "df" message.
		choose(1);
		assertEquals("Bob|Play\n", rows(players));
		assertEquals("df from Alice", last(server.messages("carol")));

		// A long press on Bob's row asks before removing him; the left option confirms.
		list(players).getChildAt(0).performLongClick();
		settle(100);
		assertTrue(dialogText().contains("Remove from your friends \"bob\"?"));
		shownDialog().findViewById(R.id.dialog_choose_option_left).performClick();
		settle(300);
		assertEquals("", rows(players));

		signInAs("bob", "pw", "Bob");
		// Removing Bob empties his list too, so removal changes both sides.
		assertEquals("", rows(openPlayers(first, R.id.btnPlayOnlineSuzzleOpponents)));
		signInAs("carol", "pw", "Carol");
		players = openPlayers(first, R.id.btnPlayOnlineSuzzleOpponents);
		// Carol sees the refusal; confirming it clears her row.
		assertEquals("Alice|Refused\n", rows(players));
		tapRowButton(players, 0);
		shownDialog().findViewById(R.id.dialog_choose_option_left).performClick();
		settle(300);
		assertEquals("", rows(players));
	}

	@Test
	public void friendsListWhileTheServerHangsLeavesTheScreenFreeUntilTheTimeout() throws Exception {
		registerUser("alice", "pw", "Alice");
		signInAs("alice", "pw", "Alice");
		FirstActivity first = launchMenu();
		first.findViewById(R.id.btnPlayOnline).performClick();
		PlayOnlineActivity online = followStartedActivity(first, PlayOnlineActivity.class);
		settle(100);
		// The server hangs only after the play online screen has loaded.
		hangServer();
		online.findViewById(R.id.btnPlayOnlineSuzzleOpponents).performClick();
		assertFreeThenTimesOut(() -> startedActivity(online, PlayersActivity.class), first.getString(R.string.msg_server_timeout));
	}

	@Test
	public void previousAndOnlineOpponentsListTheRightUsers() throws Exception {
		registerUser("alice", "pw", "Alice");
		registerUser("bob", "pw", "Bob");
		registerUser("carol", "pw", "Carol");
		registerUser("dave", "pw", "Dave");
		signInAs("alice", "pw", "Alice");
		FirstActivity first = launchMenu();
		PlayersActivity players = openPlayers(first, R.id.btnPlayOnlinePrevOpponents);
		assertTrue(dialogText().contains("You have no previous opponents yet."));
		dismissDialogs();

		post("play", "action", "I", "login1", "alice", "login2", "bob", "gc", "4");
		// Bob answers alice's invitation, so their match is in play; carol's invitation alone
		// makes no previous opponent.
		post("play", "action", "P", "login1", "bob", "login2", "alice", "sessionid", "1", "gc", "4");
		post("play", "action", "I", "login1", "carol", "login2", "alice", "gc", "3");
		// Dave signs in online, which puts him on the online opponents list.
		post("access", "login", "dave", "password", "pw", "online", "1", "facebook", "0");
		players = openPlayers(first, R.id.btnPlayOnlinePrevOpponents);
		assertEquals("Bob|Play\n", rows(players));
		// Previous opponents come with no search bar.
		assertEquals(View.GONE, players.findViewById(R.id.ll_players_friends_search).getVisibility());
		tapRowButton(players, 0);
		choose(0);
		assertTrue(dialogText().contains("You already have a match with this player."));

		players = openPlayers(first, R.id.btnPlayOnlineOnlineOpponents);
		assertEquals("Dave|Play\n", rows(players));
	}

	@Test
	public void facebookFriendsListSearchAndInvite() throws Exception {
		// The properties give the signed-in account, its friends and its invitable people as
		// "id:name" entries, comma-separated.
		System.setProperty("facebook.user", "1001:Dan Face");
		System.setProperty("facebook.friends", "1002:Eve Friend");
		System.setProperty("facebook.invitable", "1003:Frank Invitable,1004:Gus Other");
		try {
			FirstActivity first = launchMenu();
			first.findViewById(R.id.btnFacebookSession).performClick();
			settle(300);
			first.findViewById(R.id.btnPlayOnline).performClick();
			settle(100);
			shownDialog().findViewById(R.id.dialog_choose_option_left).performClick();
			settle(300);
			PlayersActivity players = openPlayers(followStartedActivity(first, PlayOnlineActivity.class),
					R.id.btnPlayOnlineFacebookOpponents);
			assertTrue(texts(players.findViewById(R.id.tv_players_friends)).contains("FACEBOOK"));
			assertEquals("Eve Friend|Play\n", rows(players));
			search(players, "");
			assertTrue(dialogText().contains("Type a name to search for."));
			dismissDialogs();
			// "fr" matches friend Eve and invitable Frank, but not Gus.
			search(players, "fr");
			assertEquals("Eve Friend|Play\nFrank Invitable|Invite\n", rows(players));
			// Inviting Frank shows a toast and leaves the list as it was.
			tapRowButton(players, 1);
			assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
			search(players, "zz");
			assertTrue(dialogText().contains("No friends found on Facebook."));
		} finally {
			// Clearing the properties in finally keeps them from leaking into later tests.
			System.clearProperty("facebook.user");
			System.clearProperty("facebook.friends");
			System.clearProperty("facebook.invitable");
		}
	}
}
