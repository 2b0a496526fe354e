/*
 * Tests the online match screens by the paths the app offers: matches row, detail, round,
 * standing. Each test registers anna and bruno (via twoUsers) and sets up matches straight on the
 * server, with post for invitations (action I) and takeTurns for played rounds. It then acts in
 * the app as a user would with the OnlineAppTest helpers: playOnline, detail, startRound,
 * scoreBoard, endOnTime, backTo. Checks compare screen texts and server replies. Session ids
 * follow the order of the invitations in a test, so the first match is "1" and the second "2".
 */
package com.fenriro.suzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Match detail, the online round and the standing, reached as the app joins them: matches row, detail, round. */
public class OnlineMatchTest extends OnlineAppTest {

	@Test
	public void detailOpensFromAMatchesRow() throws Exception {
		twoUsers();
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		// Bruno was invited, so his row dialog offers Play, which accepts and opens the detail on
		// his turn; the screen title is removed before comparing.
		OnlineGameMatchDetailActivity detail = detail(playOnline("bruno"), "Anna", "Play").get();
		assertEquals("Bruno\n0 - 0\nAnna\nYour turn\nRound 1\n\nAbandon\nStart\n", screen(detail).replace("Play online\n", ""));
		// With no item the row's button opens the detail directly; Anna's side shows the
		// opponent's turn and a Wait button.
		detail = detail(playOnline("anna"), "Bruno", null).get();
		assertEquals("Anna\n0 - 0\nBruno\n\nRound 1\nOpponent's turn\nAbandon\nWait\n", screen(detail).replace("Play online\n", ""));
	}

	@Test
	public void roundOpensFromTheDetailScoresAndPostsItsPointsOnTime() throws Exception {
		twoUsers();
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		ActivityController<OnlineGameMatchDetailActivity> detail = detail(playOnline("bruno"), "Anna", "Play");
		OnlineGameActivity game = startRound(detail.get());
		assertTrue(dialogText(), dialogText().startsWith("ROUND 1\nThis round has 10 boards."));
		press(R.id.dialog_choose_option_left);
		long points = -1;
		// Boards where no path goes through a DS or TS cell are skipped with forward; at most nine
		// boards are tried, and points stays -1 if none fits.
		for (int board = 0; points < 0 && board < 9; board++) {
			points = scoreBoard(game, true);
			if (points < 0) {
				game.findViewById(R.id.btn_forward).performClick();
			}
		}
		// The latest toast is the failure message, to show what the round said when the score
		// differs.
		assertEquals(ShadowToast.getTextOfLatestToast(), "" + points,
				((TextView) game.findViewById(R.id.textScore)).getText().toString());
		endOnTime(game, detail);
		assertTrue(game.isFinishing());
		// The server's match data for session 1 must hold Bruno's points in p1 once the total
		// dialog is closed.
		assertTrue(post("matchdata", "login", "bruno", "sessionid", "1").contains("<p1>" + points + "</p1>"));
		assertEquals("Bruno\n" + points + " - 0\nAnna\n" + points + "\nRound 1\nOpponent's turn\nAbandon\nWait\n",
				screen(detail.get()).replace("Play online\n", ""));
	}

	@Test
	public void leavingAndComingBackKeepsTheBoardAndOneEndAndAHangingServerTimesOutTheRoundsPoints() throws Exception {
		twoUsers();
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		ActivityController<OnlineGameMatchDetailActivity> detail = detail(playOnline("bruno"), "Anna", "Play");
		detail.get().findViewById(R.id.btn_resume_match_play).performClick();
		settle(60);
		ActivityController<OnlineGameActivity> round = follow(detail.get(), OnlineGameActivity.class);
		String board = screen(round.get());
		// A pause and resume while the start dialog shows must rebuild no board, so the texts stay
		// identical.
		round.pause().resume();
		assertEquals(board, screen(round.get()));
		press(R.id.dialog_choose_option_left);
		// The clock is run out twice around a pause and resume; indexOf equal to lastIndexOf means
		// TOTAL SCORE appears no more than once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		round.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		String shown = dialogTexts();
		assertEquals(shown, shown.indexOf("TOTAL SCORE"), shown.lastIndexOf("TOTAL SCORE"));
		// With the server no longer answering, closing the total dialog must end in the app's
		// server error text.
		hangServer();
		assertFreeThenTimesOut(() -> shownDialog().findViewById(R.id.dialog_choose_option_left).performClick(),
				round.get().getString(R.string.msg_server_error));
	}

	@Test
	public void standingOpensFromAFinishedRowHighestFirstWithTheViewerHighlighted() throws Exception {
		twoUsers();
		registerUser("carla", "pw", "Carla");
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		// takeTurns alternates starting with bruno: round 1 gives bruno 30 and anna 20, round 2
		// bruno 5 and anna 10, so bruno totals 35 and anna 30, as the standing shows. Carla's 99s
		// are on grid side 5 and stay out of it.
		takeTurns("1", "bruno", 30, 20, 5, 10);
		post("play", "action", "I", "login1", "carla", "login2", "bruno", "gc", "5");
		takeTurns("2", "bruno", 99, 99, 99, 99);
		PlayOnlineActivity online = playOnline("anna");
		assertTrue(rowText(online, "Bruno"), rowText(online, "Bruno").endsWith("|Results"));
		rowAction(online, "Bruno", "Standing");
		StandingActivity standing = followStartedActivity(online, StandingActivity.class);
		settle(60);
		assertEquals("Standing, grid side 4\nBruno\n35\nAnna\n30\n", screen(standing));
		ListView list = (ListView) standing.findViewById(R.id.lv_standing);
		// Row 1 is Anna, the viewer, drawn white; Bruno's row 0 is not.
		assertEquals(Color.WHITE, ((TextView) list.getChildAt(1).findViewById(R.id.standing_nickname_player)).getCurrentTextColor());
		assertNotEquals(Color.WHITE, ((TextView) list.getChildAt(0).findViewById(R.id.standing_nickname_player)).getCurrentTextColor());
		// Bruno's row made from the highlighted one, as the list recycles its rows, is not highlighted
		View recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		assertNotEquals(Color.WHITE, ((TextView) recycled.findViewById(R.id.standing_nickname_player)).getCurrentTextColor());
	}

	@Test
	public void wholeMatchAlternatesTurnsOnTheSameBoardsAndEndsWithTheResultOnBothSides() throws Exception {
		twoUsers();
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		PlayOnlineActivity online = playOnline("anna");
		// The invited side must accept first, so the inviter's row waits with its button disabled.
		assertEquals("Bruno|Waiting for the opponent|Wait", rowText(online, "Bruno"));
		assertFalse(row(online, "Bruno").findViewById(R.id.btn_players_row).isEnabled());
		online = playOnline("bruno");
		assertEquals("Anna|In play, grid side 4|Go", rowText(online, "Anna"));
		ActivityController<OnlineGameMatchDetailActivity> detail = detail(online, "Anna", "Play");
		// round 1: Bruno opens it and scores one board, the clock ends it
		OnlineGameActivity game = startRound(detail.get());
		press(R.id.dialog_choose_option_left);
		String board = screen(game);
		long bruno = scoreBoard(game, false);
		endOnTime(game, detail);
		assertTrue(screen(detail.get()), screen(detail.get()).contains("Opponent's turn\nAbandon\nWait\n"));
		// Anna gets the same boards; she skips to the last one, whose points end the round at once
		detail = detail(playOnline("anna"), "Bruno", null);
		game = startRound(detail.get());
		press(R.id.dialog_choose_option_left);
		assertEquals(board, screen(game));
		// Nine forwards reach the tenth board, and scoring it closes the round at once with the
		// total dialog.
		for (int i = 0; i < 9; i++) {
			game.findViewById(R.id.btn_forward).performClick();
		}
		long anna = scoreBoard(game, false);
		settle(50);
		assertEquals(dialogText(), "TOTAL SCORE\n" + anna + " PTS\nCLOSE\n", dialogText());
		press(R.id.dialog_choose_option_left);
		backTo(detail);
		// round 2: Bruno, then Anna, each ends on time with no points
		for (String login : new String[] {"bruno", "anna"}) {
			detail = detail(playOnline(login), login.equals("anna") ? "Bruno" : "Anna", null);
			assertTrue(screen(detail.get()), screen(detail.get()).contains("Round 2"));
			game = startRound(detail.get());
			assertTrue(dialogText().startsWith("ROUND 2\n"));
			press(R.id.dialog_choose_option_left);
			endOnTime(game, detail);
		}
		// With anna 12 and bruno 8, for example, Anna reads You won and Bruno You lost; equal
		// totals give Draw on both.
		String annaSide = anna > bruno ? "You won" : anna < bruno ? "You lost" : "Draw";
		String brunoSide = anna > bruno ? "You lost" : anna < bruno ? "You won" : "Draw";
		// toUpperCase binds only to the last literal, so the button reads CLOSE while the other
		// texts stay as built.
		assertEquals("Anna\n" + anna + " - " + bruno + "\nBruno\n" + anna + "\nRound 1\n" + bruno + "\n0\nRound 2\n0\n" + annaSide + "\nClose\n".toUpperCase(),
				screen(detail.get()).replace("Play online\n", ""));
		online = playOnline("bruno");
		assertTrue(rowText(online, "Anna"), rowText(online, "Anna").endsWith("|Results"));
		OnlineGameMatchDetailActivity other = detail(online, "Anna", "Details").get();
		// Bruno's detail shows the same totals with his own first.
		assertTrue(screen(other), screen(other).contains(bruno + " - " + anna + "\n") && screen(other).contains(brunoSide));
	}

	@Test
	public void abandonInTheRoundOrInTheDetailEndsTheMatchForBoth() throws Exception {
		twoUsers();
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "4");
		ActivityController<OnlineGameMatchDetailActivity> detail = detail(playOnline("bruno"), "Anna", "Play");
		OnlineGameActivity game = startRound(detail.get());
		press(R.id.dialog_choose_option_left);
		// Back in a round asks to quit, and the left button confirms, which abandons the match.
		game.onBackPressed();
		assertTrue(dialogText(), dialogText().contains("Do you really want to quit this game?"));
		press(R.id.dialog_choose_option_left);
		assertTrue(game.isFinishing());
		backTo(detail);
		assertTrue(screen(detail.get()), screen(detail.get()).contains("Abandoned - 0\nAnna\nAbandoned\nRound 1\n\nYou lost\nCLOSE\n"));
		PlayOnlineActivity online = playOnline("anna");
		assertEquals("Bruno|Abandoned|Remove", rowText(online, "Bruno"));
		// The Remove button of an abandoned match opens no dialog and takes the row out of the
		// list.
		rowAction(online, "Bruno", null);
		assertNull(row(online, "Bruno"));
		// a second match: Anna abandons in the detail while Bruno's detail still offers Start
		post("play", "action", "I", "login1", "anna", "login2", "bruno", "gc", "3");
		// Bruno's detail is opened before Anna abandons, so its Start must find the match over and
		// finish.
		OnlineGameMatchDetailActivity stale = detail(playOnline("bruno"), "Anna", "Play").get();
		OnlineGameMatchDetailActivity mine = detail(playOnline("anna"), "Bruno", null).get();
		mine.findViewById(R.id.btn_resume_match_abandon).performClick();
		press(R.id.dialog_choose_option_left);
		assertTrue(mine.isFinishing());
		assertEquals("Anna|Abandoned|Remove", rowText(playOnline("bruno"), "Anna"));
		stale.findViewById(R.id.btn_resume_match_play).performClick();
		settle(60);
		assertTrue(dialogText(), dialogText().contains("This match is over."));
		press(R.id.dialog_choose_option_left);
		assertTrue(stale.isFinishing());
	}
}
