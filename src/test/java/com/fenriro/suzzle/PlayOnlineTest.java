/*
 * Robolectric tests of the play online screen against the test server that OnlineAppTest provides.
 * Each test posts requests straight to the server to set up users and matches, then opens the
 * screen as one user and reads its rows as "name|status|button" text. Taps on row buttons, long
 * presses and dialog choices drive the app. The last two tests hang or stop the server and check
 * that every screen stays usable and reports the failure.
 */
package com.fenriro.suzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Play online: online and offline, the matches list and its rows' actions, random opponent, server down. */
public class PlayOnlineTest extends OnlineAppTest {

	@Test
	public void playOnlineGoesOnlineListsTheMatchesAndGoesOfflineOnLeave() throws Exception {
		twoUsers();
		// An invitation from anna to bruno with gc 4; the rows later report it as grid side 4.
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		ActivityController<PlayOnlineActivity> online = follow(playOnlineClick("anna"), PlayOnlineActivity.class);
		// Opening the screen puts anna on the server's online list that bruno gets.
		assertTrue(post("online", "login", "bruno").contains("<l>anna</l>"));
		assertEquals("Bruno|Waiting for the opponent|Wait", rowText(online.get(), "Bruno"));
		// Bruno's P answer moves the match into play, which only the refresh shows.
		post("play", "action", "P", "login1", "bruno", "sessionid", "1");
		shadowOf(online.get()).clickMenuItem(R.id.action_refresh);
		settle(60);
		assertEquals("Bruno|In play, grid side 4|Play", rowText(online.get(), "Bruno"));
		// Destroying the screen takes anna offline once the 60 ms settle has passed.
		online.pause().stop().destroy();
		settle(60);
		assertFalse(post("online", "login", "bruno").contains("<l>anna</l>"));
	}

	@Test
	public void refusedOrWithdrawnInvitationEndsTheMatchForBoth() throws Exception {
		twoUsers();
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		PlayOnlineActivity online = playOnline("bruno");
		// Bruno quits the invitation, and his row becomes an abandoned match he can remove.
		rowAction(online, "Anna", "Quit");
		assertEquals("Anna|Abandoned|Remove", rowText(online, "Anna"));
		online = playOnline("anna");
		// Anna sees the same abandoned state, so quitting ends the match for both.
		assertEquals("Bruno|Abandoned|Remove", rowText(online, "Bruno"));
		rowAction(online, "Bruno", null);
		assertNull(row(online, "Bruno"));
		// Anna withdraws a second invitation while Bruno's list still offers it
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		PlayOnlineActivity stale = playOnline("bruno");
		online = playOnline("anna");
		// A long press on the waiting row, confirmed with the left option, withdraws the
		// invitation.
		row(online, "Bruno").performLongClick();
		press(R.id.dialog_choose_option_left);
		assertNull(row(online, "Bruno"));
		// Bruno's stale list still offers Play; tapping it finds the match over and marks the row
		// abandoned.
		rowAction(stale, "Anna", "Play");
		assertTrue(dialogText(), dialogText().contains("This match is over."));
		press(R.id.dialog_choose_option_left);
		assertEquals("Anna|Abandoned|Remove", rowText(stale, "Anna"));
	}

	@Test
	public void randomOpponentWaitsThenPairsTwoOnTheSameSide() throws Exception {
		twoUsers();
		registerUser("carla", "pw", "Carla");
		// Carla waits on side 5, so a 4x4 request must never pair with her.
		post("random", "login", "carla", "gc", "5");
		PlayOnlineActivity online = playOnline("anna");
		online.findViewById(R.id.btnPlayOnlineRandomOpponent).performClick();
		choose("4x4");
		assertEquals("Waiting for a random opponent: you will get a notification.", ShadowToast.getTextOfLatestToast());
		// A second 4x4 request while anna waits is refused with a dialog and sends nothing new.
		online.findViewById(R.id.btnPlayOnlineRandomOpponent).performClick();
		choose("4x4");
		assertTrue(dialogText(), dialogText().contains("You are already waiting for a random opponent."));
		press(R.id.dialog_choose_option_left);
		online = playOnline("bruno");
		online.findViewById(R.id.btnPlayOnlineRandomOpponent).performClick();
		choose("4x4");
		// Bruno's 4x4 request finds anna waiting on the same side and pairs them at once.
		assertEquals("You have been matched with Anna.", ShadowToast.getTextOfLatestToast());
		assertEquals("Anna|In play, grid side 4|Play", rowText(online, "Anna"));
		assertNull(row(online, "Carla"));
		assertEquals("Bruno|In play, grid side 4|Play", rowText(playOnline("anna"), "Bruno"));
	}

	@Test
	public void aRecycledRowKeepsNoLongPressOfTheWaitingMatchItShowed() throws Exception {
		twoUsers();
		registerUser("carla", "pw", "Carla");
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		post("play", "action", "I", "login1", "carla", "login2", "anna", "gc", "4");
		PlayOnlineActivity online = playOnline("anna");
		ListView list = (ListView) online.findViewById(R.id.lv_prev_match);
		// getView is given Bruno's waiting row as the recycled view to build Carla's row from.
		View recycled = list.getAdapter().getView(list.indexOfChild(row(online, "Carla")), row(online, "Bruno"), list);
		assertEquals("Carla|In play, grid side 4|Go", texts(recycled).trim().replace('\n', '|'));
		// The rebuilt row must not keep the long press that withdraws Bruno's invitation.
		assertFalse(recycled.performLongClick());
		assertNull(shownDialog());
	}

	@Test
	public void eachScreenStaysFreeWhileTheServerHangsThenTellsTheTimeout() throws Exception {
		twoUsers();
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		// Four moves in the match give the details and standing screens something to load.
		takeTurns("1", "bruno", 1, 2, 3, 4);
		PlayOnlineActivity online = playOnline("anna");
		OnlineGameMatchDetailActivity detail = detail(online, "Bruno", "Details").get();
		rowAction(online, "Bruno", "Standing");
		// Each of the next three actions must leave the screen usable while the server hangs, then
		// show the timeout message.
		hangServer();
		String timeout = online.getString(R.string.msg_server_timeout);
		assertFreeThenTimesOut(() -> shadowOf(detail).clickMenuItem(R.id.action_refresh), timeout);
		assertFreeThenTimesOut(() -> startedActivity(online, StandingActivity.class), timeout);
		assertFreeThenTimesOut(() -> startedActivity(playOnlineClick("anna"), PlayOnlineActivity.class), timeout);
	}

	@Test
	public void eachScreenShowsTheConnectionMessageWhenTheServerIsDown() throws Exception {
		twoUsers();
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		takeTurns("1", "bruno", 1, 2, 3, 4);
		PlayOnlineActivity online = playOnline("anna");
		OnlineGameMatchDetailActivity detail = detail(online, "Bruno", "Details").get();
		// With the server stopped, each screen must show a connection-refused message and stay
		// dismissable.
		server.stop();
		shadowOf(detail).clickMenuItem(R.id.action_refresh);
		settle(60);
		assertTrue(dialogText(), dialogText().contains("refused"));
		press(R.id.dialog_choose_option_left);
		rowAction(online, "Bruno", "Standing");
		StandingActivity standing = followStartedActivity(online, StandingActivity.class);
		settle(60);
		assertTrue(dialogText(), dialogText().contains("refused"));
		press(R.id.dialog_choose_option_left);
		playOnline("anna");
		assertTrue(dialogText(), dialogText().contains("refused"));
	}
}
