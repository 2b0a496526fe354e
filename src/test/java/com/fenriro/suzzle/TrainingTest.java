/*
 * Drives the training and child game screens through Robolectric as a user would: a menu button
 * opens the game, digits and bonus kinds are read back from the grid's cell holders, and a bounded
 * depth-first search finds a path of adjacent cells that a test asks for. When the current grid
 * has no such path, the forward button brings new grids until one does. Touch events sent at cell
 * centres drag the path, and the score, partial sum, selection, clock, toasts and dialogs are
 * checked against rules recomputed here. readGrid must run on the current grid before adjacent,
 * faceSum, bonusCount or expectedScore, since all of them read the fields it fills.
 */
package com.fenriro.suzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.suzzle.GridNumberAdapter.RecordHolder;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5 and 6: training and child mode, started from the main menu, played by dragging on the grid. */
@Config(qualifiers = "w320dp-h640dp")
public class TrainingTest extends AppTest {

	/**
	 * Preferences are written to this application context before a game is opened, so the game
	 * reads them when it starts.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private ActivityController<StandaloneGameActivity> controller;
	private StandaloneGameActivity game;
	// the grid the test read last: digits, bonus of each cell, target
	private int[] digits;
	private String[] bonuses;
	private int target;
	/**
	 * Side of the last read grid; adjacent() turns a position a into row a / n and column a % n
	 * with it.
	 */
	private int n;

	/** Taps a button of the main menu and starts, as Android would, the game screen it asks for. */
	private void startFromMenu(int button) {
		openGame(launchMenu(), button);
	}

	/**
	 * Clicks a menu button, takes the game activity the menu asked to start, puts it in touch mode
	 * and then settles, so the first grid and its toast can be read.
	 */
	private void openGame(FirstActivity menu, int button) {
		menu.findViewById(button).performClick();
		controller = startedActivity(menu, StandaloneGameActivity.class);
		game = controller.get();
		enterTouchMode(game);
		settle(40);
	}

	private GridView grid() {
		return (GridView) game.findViewById(R.id.gridViewNumbers);
	}

	/**
	 * The RecordHolder is the tag of each child view; child index stands for grid position, so
	 * every cell must be laid out as a child.
	 */
	private RecordHolder cell(int position) {
		return (RecordHolder) grid().getChildAt(position).getTag();
	}

	private int side() {
		return grid().getNumColumns();
	}

	private int[] digits() {
		int[] digits = new int[grid().getChildCount()];
		for (int i = 0; i < digits.length; i++) {
			digits[i] = Integer.parseInt(cell(i).textButton.getText().toString());
		}
		return digits;
	}

	private int number(int id) {
		return Integer.parseInt(((TextView) game.findViewById(id)).getText().toString());
	}

	private int target() {
		return number(R.id.textViewSum);
	}

	private int score() {
		return number(R.id.textScore);
	}

	/**
	 * Turns the clock text m:ss into seconds, e.g. "1:55" gives 1 * 60 + 55 = 115.
	 */
	private int seconds() {
		String[] time = ((TextView) game.findViewById(R.id.textTime)).getText().toString().split(":");
		return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
	}

	private boolean selected(int position) {
		return cell(position).textButton.isSelected();
	}

	/**
	 * Builds one MotionEvent at (x, y) with equal down and event times and hands it to the
	 * activity, which routes it to the view under that point; the event is recycled after
	 * dispatch.
	 */
	private void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			enterTouchMode(game);
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		game.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Aims at the centre of the cell's on-screen rectangle, e.g. a 70 x 70 px cell at (10, 200)
	 * gets (45, 235).
	 */
	private void touchCell(int action, int position) {
		View view = grid().getChildAt(position);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		touch(action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/** Presses the first cell, moves over the others and lifts on the last one. */
	private void dragPath(int... path) {
		touchCell(MotionEvent.ACTION_DOWN, path[0]);
		for (int i = 1; i < path.length; i++) {
			touchCell(MotionEvent.ACTION_MOVE, path[i]);
		}
		touchCell(MotionEvent.ACTION_UP, path[path.length - 1]);
		// not settle: it would wait out the 2 s that the partial points stay on screen
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True for up to eight neighbours, diagonals included: with n = 4, cells 5 (row 1, col 1) and
	 * 10 (row 2, col 2) are adjacent, while 3 (row 0, col 3) and 4 (row 1, col 0) are not, as
	 * columns don't wrap.
	 */
	private boolean adjacent(int a, int b) {
		return a != b && Math.abs(a / n - b / n) <= 1 && Math.abs(a % n - b % n) <= 1;
	}

	/**
	 * Fills digits, bonuses, target and n for the grid on screen; any new grid leaves them stale
	 * until this runs again.
	 */
	private void readGrid() {
		digits = digits();
		bonuses = new String[digits.length];
		for (int i = 0; i < digits.length; i++) {
			bonuses[i] = cell(i).bonusType;
		}
		target = target();
		n = side();
	}

	/** A path of adjacent distinct cells (from start, or from any cell if start is -1), no longer than a round's, the test accepts. */
	private int[] findPath(int start, Predicate<int[]> accept) {
		readGrid();
		for (int from = 0; from < digits.length; from++) {
			if (start == -1 || from == start) {
				// Each starting cell gets its own budget of 20000 extension steps, shared by the
				// whole recursion through the one-element array.
				int[] found = extend(new int[] {from}, digits[from], accept, new int[] {20000});
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private int[] extend(int[] path, int sum, Predicate<int[]> accept, int[] budget) {
		if (accept.test(path)) {
			return path;
		}
		// Stops growing when the sum passes target + 12, when the path reaches n * n / 2 + 2 cells
		// (10 on 4x4, 14 on 5x5) or when the budget runs out. The accept test above runs first, so
		// a path of exactly that length, or one far over the target, can still be returned.
		if (sum > target + 12 || path.length >= n * n / 2 + 2 || --budget[0] < 0) {
			return null;
		}
		for (int next = 0; next < digits.length; next++) {
			final int candidate = next;
			// Only unvisited neighbours of the last cell extend the path; candidate is a final
			// copy for the lambda. The first accepted path in cell order wins, not the shortest.
			if (adjacent(path[path.length - 1], next) && Arrays.stream(path).noneMatch(p -> p == candidate)) {
				int[] longer = Arrays.copyOf(path, path.length + 1);
				longer[path.length] = next;
				int[] found = extend(longer, sum + digits[next], accept, budget);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private int faceSum(int[] path) {
		int sum = 0;
		for (int p : path) {
			sum += digits[p];
		}
		return sum;
	}

	/**
	 * equals is called on the kind, so cells whose bonus is null just count as no match.
	 */
	private int bonusCount(int[] path, String bonus) {
		int count = 0;
		for (int p : path) {
			count += bonus.equals(bonuses[p]) ? 1 : 0;
		}
		return count;
	}

	/** The score rules: DN/TN double or triple a cell, DS/TS the round, exact +half the target, near -tolerance. */
	private int expectedScore(int[] path, boolean startHelp, boolean partialHelp) {
		// Example, target 12 and cells 3, 5 (DN), 4: 3 + 10 + 4 = 17, no round bonus, and the
		// exact hit adds 12 / 2 = 6, giving 23. Start help then makes (int) 20.7 = 20, and partial
		// help (int) 4.0 = 4; each help truncates on its own.
		int score = 0;
		for (int p : path) {
			String bonus = bonuses[p];
			score += digits[p] * (Utility.OPERAND_DN.equals(bonus) ? 2 : Utility.OPERAND_TN.equals(bonus) ? 3 : 1);
		}
		// DS and TS count once per round, however many such cells the path crosses, and both
		// together multiply by 6.
		score *= bonusCount(path, Utility.OPERAND_DS) > 0 ? 2 : 1;
		score *= bonusCount(path, Utility.OPERAND_TS) > 0 ? 3 : 1;
		int diff = Math.abs(faceSum(path) - target);
		// Exact or near is judged on the face sum, not on the doubled or tripled values.
		score += diff == 0 ? target / 2 : -Utility.calculateTolerance(target);
		score = startHelp ? (int) (score * 0.9) : score;
		return partialHelp ? (int) (score * 0.2) : score;
	}

	/** Asks for new grids (forward button) until a path the test accepts is found on one. */
	private int[] nextGridWithPath(int start, Predicate<int[]> accept) {
		// Up to 60 grids are tried; after each failure forward is pressed and the screen settles
		// before the next read.
		for (int round = 0; round < 60; round++) {
			int[] path = findPath(start, accept);
			if (path != null) {
				return path;
			}
			game.findViewById(R.id.btn_forward).performClick();
			settle(20);
		}
		throw new AssertionError("no grid with such a path in 60 rounds");
	}

	/** Drags the path and checks that it scores by the rules and brings a new grid. */
	private void scores(int[] path, boolean startHelp, boolean partialHelp) {
		// The expected score is computed before the drag, because a scoring drag brings a new grid
		// while the fields still describe the old one; the old digits then tell the two grids
		// apart.
		int expected = expectedScore(path, startHelp, partialHelp);
		int before = score();
		dragPath(path);
		assertEquals(Arrays.toString(path), before + expected, score());
		// The partial points view shows the round's gain with a plus sign, e.g. "+23"; dragPath
		// does not settle, so it is read before its 2 s run out.
		assertEquals("+" + expected, ((TextView) game.findViewById(R.id.textViewPartialPoints)).getText().toString());
		assertFalse("a new grid", Arrays.equals(digits, digits()));
		assertNothingSelected();
	}

	private void assertNothingSelected() {
		for (int i = 0; i < grid().getChildCount(); i++) {
			assertFalse("cell " + i + " still on the path", selected(i));
		}
	}

	/** A path that hits the target exactly or at the tolerance's edge, over exactly the given bonus kinds. */
	private Predicate<int[]> hit(boolean exact, String... kinds) {
		// Both must hold: diff equal to 0 or to exactly the tolerance, and the set of bonus kinds
		// on the path equal to kinds, so hit(true) with no kinds wants a path without any bonus
		// cell.
		return path -> {
			int diff = Math.abs(faceSum(path) - target);
			if (diff != (exact ? 0 : Utility.calculateTolerance(target))) {
				return false;
			}
			for (String bonus : new String[] {Utility.OPERAND_DN, Utility.OPERAND_TN, Utility.OPERAND_DS, Utility.OPERAND_TS}) {
				if ((bonusCount(path, bonus) > 0) != Arrays.asList(kinds).contains(bonus)) {
					return false;
				}
			}
			return true;
		};
	}

	@Test
	public void trainingFromTheMenuScoresADragWithinTolerance() {
		// With no settings changed here, training shows a 4x4 grid, hides the partial sum and
		// shows the tolerance in a toast on opening.
		startFromMenu(R.id.btnTrainingMode);
		assertEquals(4, side());
		assertEquals(16, grid().getAdapter().getCount());
		assertEquals(View.GONE, game.findViewById(R.id.textViewPartialSum).getVisibility());
		assertEquals("Tolerance: " + Utility.calculateTolerance(target()), ShadowToast.getTextOfLatestToast());
		int[] path = nextGridWithPath(-1, p -> Math.abs(faceSum(p) - target) <= Utility.calculateTolerance(target));
		dragPath(path);
		assertTrue(score() > 0);
		// The game's private soundPool is read by reflection so its shadow can be asked whether
		// the knock sound was played.
		SoundPool sounds = ReflectionHelpers.getField(game, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.knock));
	}

	@Test
	public void childModeIsAThreeByThreeGridWithPartialSumAndStartCellWhateverTheSettings() {
		// Settings that would change a training grid are set against child mode, which must ignore
		// them.
		Utility.setStringPref(app(), Utility.PREF_SIDE_WIDTH, "5");
		Utility.setBooleanPref(app(), Utility.PREF_HELP_SHOW_PARTIAL_SUM, false);
		Utility.setBooleanPref(app(), Utility.PREF_HELP_START_NUMBER, false);
		startFromMenu(R.id.btnChildMode);
		assertEquals(3, side());
		int[] sorted = digits();
		Arrays.sort(sorted);
		// A child grid holds each digit 1 to 9 exactly once.
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9]", Arrays.toString(sorted));
		assertEquals(View.VISIBLE, game.findViewById(R.id.textViewPartialSum).getVisibility());
		int start = startCell();
		assertTrue("start cell marked", start >= 0);
		int[] path = findPath(start, p -> faceSum(p) == target);
		assertNotNull("a path from the start cell to the target", path);
		// Only press and move, no release, so the path stays open and the partial sum shows the
		// two cells' total.
		touchCell(MotionEvent.ACTION_DOWN, path[0]);
		touchCell(MotionEvent.ACTION_MOVE, path[1]);
		assertEquals(faceSum(new int[] {path[0], path[1]}), number(R.id.textViewPartialSum));
	}

	/** The one cell whose digit has the start colour, or -1. */
	private int startCell() {
		int start = -1;
		// The start cell is found by the colour of its digit: the default colour of the start-cell
		// colour list.
		int startColour = app().getResources().getColorStateList(R.color.textview_gridbutton_startcell_foreground, null).getDefaultColor();
		for (int i = 0; i < grid().getChildCount(); i++) {
			if (cell(i).textButton.getCurrentTextColor() == startColour) {
				// A second match fails the test, so at most one cell may carry that colour.
				assertEquals("one start cell", -1, start);
				start = i;
			}
		}
		return start;
	}

	@Test
	public void dragsWithinToleranceScoreByTheBonusAndHitRulesAndBringANewGrid() {
		startFromMenu(R.id.btnTrainingMode);
		// exact hit over a DN cell: that cell doubled, half the target added
		scores(nextGridWithPath(-1, hit(true, Utility.OPERAND_DN)), false, false);
		// hit at the tolerance's edge over TN and DS: that cell tripled, the round doubled, the tolerance taken
		scores(nextGridWithPath(-1, hit(false, Utility.OPERAND_TN, Utility.OPERAND_DS)), false, false);
		// exact hit over TS: the round tripled
		scores(nextGridWithPath(-1, hit(true, Utility.OPERAND_TS)), false, false);
	}

	@Test
	public void startNumberHelpTakesTenPercentAndPartialSumHelpEightyOfTheRound() {
		// Preferences persist between the two games, so the second one runs with both helps on.
		Utility.setBooleanPref(app(), Utility.PREF_HELP_START_NUMBER, true);
		startFromMenu(R.id.btnTrainingMode);
		assertTrue("start cell marked", startCell() >= 0);
		assertEquals(View.GONE, game.findViewById(R.id.textViewPartialSum).getVisibility());
		scores(nextGridWithPath(-1, hit(true, Utility.OPERAND_DS)), true, false);

		// Second game: partial-sum help joins start help, so the round keeps (int) 0.2 of (int)
		// 0.9 of its score.
		Utility.setBooleanPref(app(), Utility.PREF_HELP_SHOW_PARTIAL_SUM, true);
		startFromMenu(R.id.btnTrainingMode);
		assertEquals(View.VISIBLE, game.findViewById(R.id.textViewPartialSum).getVisibility());
		scores(nextGridWithPath(-1, hit(true, Utility.OPERAND_DS)), true, true);
	}

	@Test
	public void aReleaseOffTheGridANonAdjacentCellOrAMissScoreNothingAndClearThePath() {
		Utility.setBooleanPref(app(), Utility.PREF_HELP_SHOW_PARTIAL_SUM, true);
		startFromMenu(R.id.btnTrainingMode);
		// A bonus-free exact path is dragged without a release, so the partial sum must equal the
		// target.
		int[] path = nextGridWithPath(-1, hit(true));
		int[] before = digits();
		touchCell(MotionEvent.ACTION_DOWN, path[0]);
		for (int i = 1; i < path.length; i++) {
			touchCell(MotionEvent.ACTION_MOVE, path[i]);
		}
		assertEquals(target, number(R.id.textViewPartialSum));
		View forward = game.findViewById(R.id.btn_forward);
		int[] at = new int[2];
		forward.getLocationOnScreen(at);
		// Lifting over the forward button, off the grid, must drop the path: no score, partial sum
		// back to 0, no selection and the same grid.
		touch(MotionEvent.ACTION_UP, at[0] + forward.getWidth() / 2f, at[1] + forward.getHeight() / 2f);
		settle(20);
		assertEquals(0, score());
		assertEquals(0, number(R.id.textViewPartialSum));
		assertNothingSelected();
		assertTrue("same grid", Arrays.equals(before, digits()));

		// a cell two columns away is not taken into the path; the one between is
		touchCell(MotionEvent.ACTION_DOWN, 0);
		// On 4x4, cell 2 lies two columns from cell 0, so the move skips it; cell 1 between them
		// is then taken. The digits field still fits because the grid did not change.
		touchCell(MotionEvent.ACTION_MOVE, 2);
		assertFalse(selected(2));
		assertEquals(digits[0], number(R.id.textViewPartialSum));
		touchCell(MotionEvent.ACTION_MOVE, 1);
		assertTrue(selected(1));
		assertEquals(digits[0] + digits[1], number(R.id.textViewPartialSum));
		// Cancel ends the open drag, so the next search starts from an idle grid.
		touchCell(MotionEvent.ACTION_CANCEL, 1);

		// one past the tolerance
		path = nextGridWithPath(-1, p -> Math.abs(faceSum(p) - target) == Utility.calculateTolerance(target) + 1);
		// Taken after the search, since the search may have pressed forward; missing by tolerance
		// + 1 must leave this grid and the target in place.
		before = digits();
		dragPath(path);
		assertEquals(0, score());
		assertEquals(0, number(R.id.textViewPartialSum));
		assertNothingSelected();
		assertTrue("same grid", Arrays.equals(before, digits()));
		assertEquals(target, target());
	}

	@Test
	public void gridsHaveNoEqualNeighboursAndTargetsArePathsFromTheStartCellWithTheirTolerance() {
		Utility.setStringPref(app(), Utility.PREF_SIDE_WIDTH, "5");
		Utility.setBooleanPref(app(), Utility.PREF_HELP_START_NUMBER, true);
		startFromMenu(R.id.btnTrainingMode);
		// Side 5 gives 25 cells.
		assertEquals(25, grid().getChildCount());
		for (int round = 0; round < 15; round++) {
			readGrid();
			// Every ordered pair of neighbours, diagonals included, must hold different digits.
			for (int a = 0; a < digits.length; a++) {
				for (int b = 0; b < digits.length; b++) {
					assertFalse("cells " + a + " and " + b, adjacent(a, b) && digits[a] == digits[b]);
				}
			}
			// the round's path has 3 to side*side/2+1 steps
			int start = startCell();
			// An exact path from the start cell with 4 to n * n / 2 + 2 cells, i.e. 3 to 13 steps
			// on 5x5; the search budget limits how hard it looks.
			assertNotNull("target " + target + " from " + start + " in " + Arrays.toString(digits),
					findPath(start, p -> faceSum(p) == target && p.length >= 4 && p.length <= n * n / 2 + 2));
			assertEquals("Tolerance: " + Utility.calculateTolerance(target), ShadowToast.getTextOfLatestToast());
			game.findViewById(R.id.btn_forward).performClick();
			settle(20);
		}
		// Pairs of target and tolerance at the edges of each band, e.g. 80 gives 8 but 81 gives
		// 10.
		int[][] bands = {{9, 1}, {10, 2}, {20, 2}, {21, 3}, {30, 3}, {31, 4}, {50, 5}, {51, 6}, {70, 7}, {80, 8}, {81, 10}};
		for (int[] band : bands) {
			assertEquals("target " + band[0], band[1], Utility.calculateTolerance(band[0]));
		}
	}

	@Test
	public void theClockCountsDownStopsForBackAndPauseAndEndsInTheTotal() {
		startFromMenu(R.id.btnTrainingMode);
		int[] path = nextGridWithPath(-1, hit(true));
		dragPath(path);
		// After one scoring drag the clock reads between 111 and 120 s.
		int start = seconds();
		assertTrue(start <= 120 && start > 110);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The ints widen to the double overload, which allows 1 s either way for a tick boundary.
		assertEquals(start - 10, seconds(), 1);

		game.onBackPressed();
		Dialog ask = waitForDialogWith("Do you really want to quit this game?");
		// While the quit dialog is up the clock holds; its right button dismisses it and the count
		// goes on.
		int stopped = seconds();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(stopped, seconds());
		((Button) ask.findViewById(R.id.dialog_choose_option_right)).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(stopped - 5, seconds(), 1);

		// Pausing the activity stops the clock and resuming restarts it.
		controller.pause();
		stopped = seconds();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(stopped, seconds());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(stopped - 5, seconds(), 1);

		// Idling 120 s more runs the clock out and brings the total dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals("0:00", ((TextView) game.findViewById(R.id.textTime)).getText().toString());
		Dialog total = waitForDialogWith("TOTAL SCORE");
		// A pause and resume after the end must not show the total dialog again: the first and
		// last index of "TOTAL SCORE" in the shown dialog texts must match.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		String shown = dialogTexts();
		assertEquals(shown, shown.indexOf("TOTAL SCORE"), shown.lastIndexOf("TOTAL SCORE"));
		assertTrue(texts(total.getWindow().getDecorView()).contains(score() + " PTS"));
		assertTrue(score() > 0);
		((Button) total.findViewById(R.id.dialog_choose_option_left)).performClick();
		// The total dialog's left button finishes the game activity.
		assertTrue(game.isFinishing());
	}

	/** Clicks the settings row of the given key, as a tap on the list does. */
	private static void tapPreference(SettingsActivity settings, String key) {
		// Finds the row by preference key and clicks a freshly built view for it, so no laid-out
		// list is needed.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				settle(20);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void sideSoundsAndToleranceToastChosenInSettingsRuleTraining() {
		FirstActivity menu = launchMenu();
		// The options menu is built into a RoboMenu and its settings item selected, as a tap on
		// the action bar would.
		RoboMenu options = new RoboMenu(menu);
		menu.onCreateOptionsMenu(options);
		menu.onOptionsItemSelected(options.findItem(R.id.action_settings));
		SettingsActivity settings = followStartedActivity(menu, SettingsActivity.class);
		tapPreference(settings, Utility.PREF_SIDE_WIDTH);
		AlertDialog sides = (AlertDialog) shownDialog();
		ListView choices = sides.getListView();
		// The side choice list offers 5x5 at index 2.
		assertEquals("5x5", choices.getAdapter().getItem(2));
		choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
		settle(20);
		// The test then expects sound and the tolerance toast off, so each tap here turns a
		// setting from on to off.
		tapPreference(settings, Utility.PREF_ENABLE_APP_SOUND);
		tapPreference(settings, Utility.PREF_ENABLE_SHOW_TOLERANCE);
		settings.finish();

		// Earlier toasts are cleared so the count below covers only this game.
		ShadowToast.reset();
		openGame(menu, R.id.btnTrainingMode);
		assertEquals(5, side());
		assertEquals(25, grid().getAdapter().getCount());
		game.findViewById(R.id.btn_forward).performClick();
		assertEquals("no tolerance toast", 0, ShadowToast.shownToastCount());
		// sounds off: no sound pool is made, and a drag (a hit, then a miss) plays nothing
		assertNull(ReflectionHelpers.getField(game, "soundPool"));
		dragPath(nextGridWithPath(-1, hit(true)));
		// This predicate accepts a miss beyond the tolerance; extend tests it before pruning, so
		// such a path is found even far above the target.
		dragPath(nextGridWithPath(-1, p -> Math.abs(faceSum(p) - target) > Utility.calculateTolerance(target)));
		// Only the hit can raise the score, since a miss scores nothing.
		assertTrue(score() > 0);
	}
}
