package com.fenriro.suzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.suzzle.GridNumberAdapter.RecordHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Two players, anna (Anna) and bruno (Bruno), on one app: helpers that walk the online screens as a user does,
 * on a phone of today's usual height (Robolectric's 470dp leaves no room for the matches list under Play online's options).
 */
@Config(qualifiers = "w320dp-h640dp")
public abstract class OnlineAppTest extends AppTest {

	protected FirstActivity menu;

	protected void twoUsers() throws Exception {
		registerUser("anna", "pw", "Anna");
		registerUser("bruno", "pw", "Bruno");
		menu = launchMenu();
	}

	/** Signs in as the login (nickname = login capitalised) and opens play online from the main menu. */
	protected PlayOnlineActivity playOnline(String login) {
		return follow(playOnlineClick(login), PlayOnlineActivity.class).get();
	}

	protected FirstActivity playOnlineClick(String login) {
		signInAs(login, "pw", Character.toUpperCase(login.charAt(0)) + login.substring(1));
		menu.findViewById(R.id.btnPlayOnline).performClick();
		return menu;
	}

	/** Builds, as Android would, the activity that the given one started last, and lets its requests answer. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		ActivityController<T> controller = startedActivity(from, type);
		settle(60);
		return controller;
	}

	/** The matches row of the opponent's nickname, or null. */
	protected static View row(PlayOnlineActivity online, String nickname) {
		ListView list = (ListView) online.findViewById(R.id.lv_prev_match);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (nickname.equals(((TextView) row.findViewById(R.id.nickname_player)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	protected static String rowText(PlayOnlineActivity online, String nickname) {
		return texts(row(online, nickname)).trim().replace('\n', '|');
	}

	/** Taps the row's action button and, if given, the item of the list dialog it opens. */
	protected static void rowAction(PlayOnlineActivity online, String nickname, String item) {
		row(online, nickname).findViewById(R.id.btn_players_row).performClick();
		settle(50);
		if (item != null) {
			choose(item);
		}
	}

	/** Taps the item of the list dialog on screen. */
	protected static void choose(String item) {
		ListView list = (ListView) shownDialog().findViewById(R.id.dialog_listview_content);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
				settle(60);
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** Taps a button (left or right) of the option dialog on screen. */
	protected static void press(int button) {
		shownDialog().findViewById(button).performClick();
		settle(60);
	}

	protected static String screen(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** Opens the match of the row (Go opens it directly, Play accepts first) and returns the detail's controller. */
	protected ActivityController<OnlineGameMatchDetailActivity> detail(PlayOnlineActivity online, String nickname, String item) {
		rowAction(online, nickname, item);
		return follow(online, OnlineGameMatchDetailActivity.class);
	}

	/** The detail's play button, then the round screen (its start dialog still showing). */
	protected static OnlineGameActivity startRound(OnlineGameMatchDetailActivity detail) {
		detail.findViewById(R.id.btn_resume_match_play).performClick();
		settle(60);
		OnlineGameActivity game = follow(detail, OnlineGameActivity.class).get();
		// a finger on the screen puts the window in touch mode, as on a device
		enterTouchMode(game);
		settle(50);
		return game;
	}

	/** Lets the round's clock run out, closes the total dialog (posting the points) and returns to the detail. */
	protected static void endOnTime(OnlineGameActivity game, ActivityController<OnlineGameMatchDetailActivity> detail) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		settle(50);
		press(R.id.dialog_choose_option_left);
		backTo(detail);
	}

	/** The screen under a finished activity comes back to the front. */
	protected static void backTo(ActivityController<?> controller) {
		controller.pause().stop().restart().start().resume();
		settle(60);
	}

	/**
	 * Finds on the board shown a path of adjacent cells whose digits sum to the target, through a DS or TS
	 * cell when bonus is true, drags it, and returns its points by the training rules (-1 if none).
	 */
	protected static long scoreBoard(OnlineGameActivity game, boolean bonus) {
		settle(50);
		GridView grid = (GridView) game.findViewById(R.id.gridViewNumbers);
		int target = Integer.parseInt(((TextView) game.findViewById(R.id.textViewSum)).getText().toString());
		int side = (int) Math.round(Math.sqrt(grid.getChildCount()));
		List<Integer> path = new ArrayList<Integer>();
		for (int start = 0; start < side * side; start++) {
			path.add(start);
			if (search(grid, side, path, target - digit(grid, start), bonus)) {
				break;
			}
			path.clear();
		}
		if (path.isEmpty()) {
			return -1;
		}
		long points = 0;
		int factor = 1;
		for (int cell : path) {
			String kind = holder(grid, cell).bonusType;
			points += digit(grid, cell) * (kind.equals("DN") ? 2 : kind.equals("TN") ? 3 : 1);
			factor *= kind.equals("DS") ? 2 : kind.equals("TS") ? 3 : 1;
		}
		for (int i = 0; i < path.size(); i++) {
			touch(game, grid, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, path.get(i));
		}
		touch(game, grid, MotionEvent.ACTION_UP, path.get(path.size() - 1));
		return points * factor + target / 2;
	}

	private static boolean search(GridView grid, int side, List<Integer> path, int left, boolean bonus) {
		if (left == 0 && path.size() > 1) {
			if (!bonus) {
				return true;
			}
			for (int cell : path) {
				String kind = holder(grid, cell).bonusType;
				if (kind.equals("DS") || kind.equals("TS")) {
					return true;
				}
			}
		}
		int last = path.get(path.size() - 1);
		for (int next = 0; next < side * side; next++) {
			boolean near = Math.abs(next / side - last / side) <= 1 && Math.abs(next % side - last % side) <= 1;
			if (near && !path.contains(next) && digit(grid, next) <= left) {
				path.add(next);
				if (search(grid, side, path, left - digit(grid, next), bonus)) {
					return true;
				}
				path.remove(path.size() - 1);
			}
		}
		return false;
	}

	private static RecordHolder holder(GridView grid, int cell) {
		return (RecordHolder) grid.getChildAt(cell).getTag();
	}

	private static int digit(GridView grid, int cell) {
		return Integer.parseInt(holder(grid, cell).textButton.getText().toString());
	}

	/** A finger at the centre of the cell, in screen coordinates, through the activity's window. */
	private static void touch(Activity activity, GridView grid, int action, int cell) {
		View view = grid.getChildAt(cell);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, 0);
		activity.dispatchTouchEvent(event);
		settle(20);
	}

	/** Rounds played by the two players of a match, straight on the server (setup only). */
	protected static void takeTurns(String sid, String first, long... points) throws Exception {
		String second = first.equals("anna") ? "bruno" : "anna";
		for (int i = 0; i < points.length; i++) {
			post("taketurn", "login", i % 2 == 0 ? first : second, "sessionid", sid, "rn", "" + (i / 2 + 1), "rp", "" + points[i]);
		}
	}
}
