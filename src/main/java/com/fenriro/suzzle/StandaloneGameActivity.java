/*
 * Runs a timed number-path puzzle on a square grid of digits 1 to 9 with four bonus cells. A
 * random walk over neighbouring cells sets a target sum, and the player drags through adjacent
 * cells to match it within a tolerance. The grid's touch listener keeps a raw digit sum
 * (partialSum) and a bonus-weighted sum (roundSum) as cells are taken. On release it either scores
 * the path and deals a new grid through newRound, or clears it through resetSelection. A
 * MyCountDownTimer updates the clock and remainingMillis, which onPause, onResume and the
 * back-press dialog use to stop and restart the countdown; when it runs out, a dialog shows
 * totalScore and closes the activity.
 */
package com.fenriro.suzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenriro.suzzle.GridNumberAdapter.RecordHolder;

import java.util.HashMap;
import java.util.Random;

@SuppressLint({ "SimpleDateFormat", "UseSparseArrays",
		"ClickableViewAccessibility" })
public class StandaloneGameActivity extends Activity {

	public static String TAG = "StandaloneGameActivity";
	private GridView gridView;
	private GridNumberAdapter adapter;
	private TextView timeView;
	private TextView sumView;
	private TextView scoreView;
	private TextView partialSumView;
	private TextView partialPointsView;
	private CountDownTimer timer;
	private SoundPool soundPool;
	// Keys 1 to 5 map to the knock, tada, error, end and applause samples. soundPool and this map
	// are built only when sound was on in onCreate, and every play call rechecks that preference
	// first.
	private HashMap<Integer, Integer> soundIds;
	// INVALID_POSITION means no cell is selected in the current drag.
	private int selectedPosition = GridView.INVALID_POSITION;
	// Set by a down on a cell, and cleared on up, on cancel and on any event outside the cells.
	private boolean touching = false;
	// True when the gesture began outside the cells, so lifting outside them ends it silently
	// instead of playing the error sound.
	private boolean downOutsideGrid = false;
	private int gridSize = Utility.GRID_CARDINALITY_DEFAULT_SIZE;
	// Digits of the current round as [row][col]. They are filled by generateNumbers and read by
	// buildPath to sum the target path.
	private String[][] gridValues = null;
	// Sum of the selected digits after DN and TN multipliers; it is the base of the round score.
	private int roundSum = 0;
	// Sum of the raw selected digits; this is what gets compared with the target.
	private int partialSum = 0;
	// Count of cells taken in the current gesture; it is zeroed together with the sums.
	public int numeroCelleSelezionate = 0;
	private int totalScore = 0;
	// Set by taking a DS or TS cell. On success they multiply the whole round score by 2 or 3, and
	// resetSelection and newRound clear them.
	private boolean doubleScore = false;
	private boolean tripleScore = false;
	// Largest allowed gap between the target and partialSum. buildPath sets it from the target
	// through Utility.calculateTolerance.
	private int tolerance = 0;
	private final long countdownMillis = Utility.COUNTDOWN_SECONDS_STANDALONE * 1000L;
	private final long tickInterval = 1000L;
	// Last value seen by onTick. It stays 0 until the first tick, and onPause, onResume and the
	// back-press dialog treat 0 as having no time to resume from.
	private long remainingMillis = 0L;
	private Dialog dialog = null;
	boolean childMode = false;
	// Starts at 0.5 for the first cell of a gesture, rises with each further cell during a move,
	// and goes back to 0.5 at every gesture end.
	private float playbackRate = 0.5f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_activity);

		if (Utility.getBooleanPref(StandaloneGameActivity.this,
				Utility.PREF_ENABLE_APP_SOUND, true)) {
			// At most one sound stream plays at once.
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundIds = new HashMap<>();
			soundIds.put(1, soundPool.load(StandaloneGameActivity.this,
					R.raw.knock, 1));
			soundIds.put(2, soundPool.load(StandaloneGameActivity.this,
					R.raw.tada, 1));
			soundIds.put(3, soundPool.load(StandaloneGameActivity.this,
					R.raw.error, 1));
			soundIds.put(4, soundPool.load(StandaloneGameActivity.this,
					R.raw.end, 1));
			soundIds.put(5, soundPool.load(StandaloneGameActivity.this,
					R.raw.applause, 1));
		}
		Intent intent = getIntent();
		if (intent != null) {
			childMode = intent.getBooleanExtra(Utility.INTENT_CHILD_MODE, false);
			// A readable grid-size extra wins over child mode and switches it off. When the extra
			// is missing or not a number, parseInt throws, and the size comes from child mode or
			// from the side-width preference. Example: an extra of "5" gives a 5x5 grid with
			// childMode false.
			try {
				String cardinality = intent
						.getStringExtra(Utility.INTENT_MATCH_GRID_CARDINALITY);
				gridSize = Integer.parseInt(cardinality);
				childMode = false;
			} catch (Exception e) {
				if (childMode) {
					gridSize = Utility.GRID_CARDINALITY_CHILD_MODE;
				} else {
					gridSize = Integer.parseInt(Utility.getStringPref(
							StandaloneGameActivity.this,
							Utility.PREF_SIDE_WIDTH, Utility.GRID_CARDINALITY_DEFAULT_SIZE + ""));
				}
			}
		}
		gridView = (GridView) findViewById(R.id.gridViewNumbers);
		// Imposta la dimensione della griglia a partire dalla preference o
		// intent
		gridView.setNumColumns(gridSize);
		adapter = new GridNumberAdapter(this);

		gridView.setAdapter(adapter);

		// Handles the whole drag: a down starts a path on a cell, moves extend it through adjacent
		// free cells, and an up over a cell judges it. Returning true for every action consumes
		// the events, so the GridView never scrolls or clicks on its own.
		gridView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking strips the pointer index, so events from extra pointers fall to the
				// default branch.
				int action = event.getActionMasked();
				switch (action) {
				
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					int x = (int) event.getX();
					int y = (int) event.getY();

					GridView gview = (GridView) v;
					// The point is relative to the grid, and INVALID_POSITION comes back over gaps
					// and outside the cells.
					int position = gview.pointToPosition(x, y);

					if (position != GridView.INVALID_POSITION) {
						/**
						 * Required when this ViewGroup's parent intercepts
						 * touch events. Only required when a ViewGroup is
						 * nested inside another ViewGroup and handling its own
						 * touch events. via
						 * v.getParent().requestDisallowInterceptTouchEvent
						 * (true);
						 */
						v.getParent().requestDisallowInterceptTouchEvent(true);

						// The position doubles as the child index. getChildAt returns null when it
						// is not a current child, and the null checks below skip that case.
						RelativeLayout cell = (RelativeLayout) gview
								.getChildAt(position);

						switch (action) {
						case MotionEvent.ACTION_DOWN:
							// Starting a path needs no adjacency test. A press on a cell that is
							// already selected, or in a corner margin, leaves selectedPosition at
							// INVALID_POSITION.
							StandaloneGameActivity.this.touching = true;
							StandaloneGameActivity.this.downOutsideGrid = false;
							if (cell != null) {
								// Raw screen coordinates are used because isTouchInsideCell
								// compares them with the cell's on-screen location.
								if (isTouchInsideCell((int) event.getRawX(),
										(int) event.getRawY(), cell)) {
									RecordHolder holder = (RecordHolder) cell
											.getTag();
									TextView button = holder.textButton;
									if (!button.isSelected()) {
										if (Utility
												.getBooleanPref(
														StandaloneGameActivity.this,
														Utility.PREF_ENABLE_APP_SOUND,
														true)) {
											// soundPool.play(sampleId, leftVolume,
											// rightVolume, priority, loop, rate)
											// sampleId - a soundID returned by the
											// load() function
											// leftVolume - left volume value (range
											// = 0.0 to 1.0)
											// rightVolume - right volume value
											// (range = 0.0 to 1.0)
											// priority - stream priority (0 = lowest
											// priority)
											// loop - loop mode (0 = no loop, -1 =
											// loop forever)
											// rate - playback rate (1.0 = normal
											// playback, range 0.5 to 2.0)

											StandaloneGameActivity.this.soundPool
													.play(soundIds.get(1), 1, 1,
															0, 0, playbackRate);
										}
										// Remembered as the tail of the path for the next move's
										// adjacency test.
										StandaloneGameActivity.this.selectedPosition = position;
										String value = button.getText() + "";
										StandaloneGameActivity.this.partialSum += Integer
												.parseInt(value);
										if (StandaloneGameActivity.this.partialSumView
												.getVisibility() == View.VISIBLE) {
											StandaloneGameActivity.this.partialSumView
													.setText(StandaloneGameActivity.this.partialSum
															+ "");
										}
										// Example: a 4 on a DN cell adds 4 to partialSum but 8 to
										// roundSum.
										StandaloneGameActivity.this.roundSum += applyBonus(
												value, holder.bonusType);
										StandaloneGameActivity.this.numeroCelleSelezionate += 1;
										setCellSelected(holder, true);
									}
								}
							}
							break;
						case MotionEvent.ACTION_MOVE:
							// A finger sends many moves within one cell, so only a change of cell
							// counts. That cell must be unselected and pass isAdjacent against the
							// current tail, so no cell is taken twice in one path.
							if (StandaloneGameActivity.this.selectedPosition != position) {
								if (cell != null) {
									if (isTouchInsideCell((int) event.getRawX(),
											(int) event.getRawY(), cell)) {
										RecordHolder holder = (RecordHolder) cell
												.getTag();
										TextView button = holder.textButton;
										if (!button.isSelected()) {
											if (isAdjacent(
													StandaloneGameActivity.this.selectedPosition,
													position)) {
												if (Utility
														.getBooleanPref(
																StandaloneGameActivity.this,
																Utility.PREF_ENABLE_APP_SOUND,
																true)) {
													// playbackRate rises with each further cell, so each
													// cell plays the knock faster: 0.5, 0.7, 0.9
													// and so on, capped at 2 (0.5 + 8*0.2 would be 2.1).
													// It is reset to 0.5 when the gesture ends.
													StandaloneGameActivity.this.playbackRate = StandaloneGameActivity.this.playbackRate + 0.2f;
													if (StandaloneGameActivity.this.playbackRate > 2f) {
														StandaloneGameActivity.this.playbackRate = 2f;
													}
													StandaloneGameActivity.this.soundPool
															.play(soundIds
																	.get(1),
																	1,
																	1,
																	0,
																	0,
																	StandaloneGameActivity.this.playbackRate);
												}
												StandaloneGameActivity.this.selectedPosition = position;
												setCellSelected(holder, true);
												String value = button.getText()
														+ "";
												StandaloneGameActivity.this.partialSum += Integer
														.parseInt(value);
												if (StandaloneGameActivity.this.partialSumView
														.getVisibility() == View.VISIBLE) {
													StandaloneGameActivity.this.partialSumView
															.setText(StandaloneGameActivity.this.partialSum
																	+ "");
												}
												StandaloneGameActivity.this.roundSum += applyBonus(
														value, holder.bonusType);
												StandaloneGameActivity.this.numeroCelleSelezionate += 1;
											}
										}
									}
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							StandaloneGameActivity.this.touching = false;
							StandaloneGameActivity.this.selectedPosition = GridView.INVALID_POSITION;
							// The target is read back from sumView, where buildPath wrote it.
							int actualSum = Integer
									.parseInt(StandaloneGameActivity.this.sumView
											.getText() + "");
							int diff = Math.abs(actualSum
									- StandaloneGameActivity.this.partialSum);
							// A path that misses the target but stays within tolerance still
							// scores, minus the tolerance. Outside it the error sound plays and
							// the path is cleared, but the grid and target stay for another try.
							if (diff <= StandaloneGameActivity.this.tolerance) {
								if (Utility.getBooleanPref(
										StandaloneGameActivity.this,
										Utility.PREF_ENABLE_APP_SOUND, true)) {
									// An exact match plays tada; a near miss within tolerance
									// plays applause.
									if (diff == 0) {
										StandaloneGameActivity.this.soundPool
												.play(soundIds.get(2), 1, 1, 0,
														0, 1);
									} else {
										StandaloneGameActivity.this.soundPool
												.play(soundIds.get(5), 1, 1, 0,
														0, 1);
									}
								}
								// Example: target 20, an exact path whose roundSum is 24 (a 4 on
								// DN), with DS taken: 24 x 2 = 48, plus 20 / 2 = 10 gives 58. With
								// the start-number help on, (int)(58 x 0.9) = 52. A path of 18
								// with tolerance 2 would instead score roundSum x multipliers - 2
								// before any help cut.
								int score = StandaloneGameActivity.this.roundSum;
								String msg = StandaloneGameActivity.this
										.getString(R.string.lbl_score)
										+ " " + score;
								if (StandaloneGameActivity.this.doubleScore) {
									score *= 2;
									msg += " x 2 (DS)";
								}
								if (StandaloneGameActivity.this.tripleScore) {
									score *= 3;
									msg += " x 3 (TS)";
								}
								if (diff == 0) {
									// Integer division, so a target of 15 adds 7.
									score += actualSum / 2;
									msg += " + 50%";
								} else {
									score -= StandaloneGameActivity.this.tolerance;
									msg += " - "
											+ StandaloneGameActivity.this.tolerance;
								}
								if (Utility
										.getBooleanPref(
												StandaloneGameActivity.this,
												Utility.PREF_HELP_START_NUMBER,
												false)) {
									// Each help cut truncates toward zero. Both cuts can apply,
									// one after the other, leaving about 18% of the score.
									score = (int) (score * 0.9);
									msg += " - 10%";
								}
								if (Utility
										.getBooleanPref(
												StandaloneGameActivity.this,
												Utility.PREF_HELP_SHOW_PARTIAL_SUM,
												false)) {
									score = (int) (score * 0.2);
									msg += " - 80%";
								}
								StandaloneGameActivity.this.totalScore += score;

								showPartialPoints(score);
								Toast toast = Toast
										.makeText(getApplicationContext(), msg,
												Toast.LENGTH_LONG);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
								toast.show();
								// The label shows the running total; the toast spells out how this
								// round's points were made.
								StandaloneGameActivity.this.scoreView
										.setText(StandaloneGameActivity.this.totalScore
												+ "");
								// A successful path deals a new grid and target at once, while the
								// timer keeps running.
								newRound();
							} else {
								if (Utility.getBooleanPref(
										StandaloneGameActivity.this,
										Utility.PREF_ENABLE_APP_SOUND, true)) {
									StandaloneGameActivity.this.soundPool.play(
											soundIds.get(3), 1, 1, 0, 0, 1);
								}
								resetSelection();
							}
							// Reset after the up is handled, so the next gesture's first knock
							// plays at 0.5.
							StandaloneGameActivity.this.playbackRate = 0.5f;
							break;
						}
					} else {
						// Finger over a gap or outside the cells. The path is not extended, and
						// lifting here drops it without scoring, even when its sum matches.
						if (StandaloneGameActivity.this.touching) {
							StandaloneGameActivity.this.touching = false;
						}
						if (action == MotionEvent.ACTION_DOWN) {
							StandaloneGameActivity.this.downOutsideGrid = true;
						}
						if (action == MotionEvent.ACTION_UP) {
							// The error sound plays only when the gesture began on a cell.
							if (!StandaloneGameActivity.this.downOutsideGrid) {
								if (Utility.getBooleanPref(
										StandaloneGameActivity.this,
										Utility.PREF_ENABLE_APP_SOUND, true)) {
									StandaloneGameActivity.this.soundPool.play(
											soundIds.get(3), 1, 1, 0, 0, 1);
								}
							}
							StandaloneGameActivity.this.playbackRate = 0.5f;
							resetSelection();
						}
					}
					return true;
				// Cancel ends the path as a failure, with the error sound and a cleared selection.
				case MotionEvent.ACTION_CANCEL:
					StandaloneGameActivity.this.touching = false;
					if (Utility.getBooleanPref(StandaloneGameActivity.this,
							Utility.PREF_ENABLE_APP_SOUND, true)) {
						StandaloneGameActivity.this.soundPool.play(
								soundIds.get(3), 1, 1, 0, 0, 1);
					}
					StandaloneGameActivity.this.playbackRate = 0.5f;
					resetSelection();
					return true;
				default:
					return true;
				}
			}

		});

		sumView = (TextView) findViewById(R.id.textViewSum);
		scoreView = (TextView) findViewById(R.id.textScore);
		partialSumView = (TextView) findViewById(R.id.textViewPartialSum);
		partialPointsView = (TextView) findViewById(R.id.textViewPartialPoints);

		// Child mode always shows the running digit sum. Otherwise only the show-partial-sum help
		// shows it, and that help cuts each score to 20%.
		if (childMode) {
			partialSumView.setVisibility(View.VISIBLE);
		} else {
			if (Utility.getBooleanPref(StandaloneGameActivity.this,
					Utility.PREF_HELP_SHOW_PARTIAL_SUM, false)) {
				partialSumView.setVisibility(View.VISIBLE);
			} else {
				partialSumView.setVisibility(View.GONE);
			}
		}
		// Skips the current grid without scoring and deals a new one.
		Button chooseButton = (Button) findViewById(R.id.btn_forward);
		chooseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				newRound();
			}
		});
		timeView = (TextView) findViewById(R.id.textTime);
		// Shows the full time before the first tick arrives.
		timeView.setText(Utility.getRemainingTime(countdownMillis));
		startTimer(countdownMillis);
	}

	// Both the image and the text of a cell carry the selected state. The text's isSelected is
	// what the touch handler reads to refuse a cell already in the path.
	private void setCellSelected(RecordHolder holder, boolean selected) {
		holder.imgButton.setSelected(selected);
		holder.textButton.setSelected(selected);
	}

	// Converts both positions to row and column and accepts the eight surrounding cells. Example
	// on a 4-wide grid: 5 and 10 are diagonal neighbours, while 3 and 4 are not, since 3 ends row
	// 0 and 4 starts row 1.
	private boolean isAdjacent(int position1, int position2) {
		int[] c1 = toCoordinates(position1);
		int rowGrid1 = c1[0];
		int colGrid1 = c1[1];
		int[] c2 = toCoordinates(position2);
		int rowGrid2 = c2[0];
		int colGrid2 = c2[1];
		return isNeighbor(rowGrid1, colGrid1, rowGrid2, colGrid2);
	}

	// The row is position / gridSize, and the column is position % gridSize shifted down by one.
	// isNeighbor only compares differences, so a shift shared by both cells leaves the adjacency
	// result unchanged.
	private int[] toCoordinates(int position) {
		int[] ret = new int[2];
		ret[0] = position / gridSize;
		ret[1] = (position % gridSize) - 1;
		return ret;
	}

	// True exactly when the cells differ by at most one in both row and column and are not the
	// same cell.
	private boolean isNeighbor(int rowGrid1, int colGrid1, int rowGrid2,
			int colGrid2) {
		return (((rowGrid2 == rowGrid1 - 1) && (colGrid2 == (colGrid1 - 1)))
				|| ((rowGrid2 == rowGrid1 - 1) && (colGrid2 == colGrid1))
				|| ((rowGrid2 == rowGrid1 - 1) && (colGrid2 == colGrid1 + 1))
				|| ((rowGrid2 == rowGrid1) && (colGrid2 == colGrid1 - 1))
				|| ((rowGrid2 == rowGrid1) && (colGrid2 == colGrid1 + 1))
				|| ((rowGrid2 == rowGrid1 + 1) && (colGrid2 == (colGrid1 - 1)))
				|| ((rowGrid2 == rowGrid1 + 1) && (colGrid2 == colGrid1)) || ((rowGrid2 == rowGrid1 + 1) && (colGrid2 == colGrid1 + 1)));
	}

	// Rejects only touches that fall within delta of the two edges meeting at a corner of the
	// cell's on-screen box, so a diagonal drag that clips a corner does not take that cell. The
	// rest of the box counts as inside.
	private boolean isTouchInsideCell(int touchX, int touchY, View v) {
		int[] viewCoords = new int[2];
		v.getLocationOnScreen(viewCoords);

		// viewCoords[0] is the X coordinate
		// viewCoords[1] is the y coordinates

		// touch event is a real screen touch e.g. screen touchX=740 touchY=1149
		// region on Screen x= 460 - 820 y = 950 - 1249

		double xstart = viewCoords[0];
		double xstop = viewCoords[0] + v.getMeasuredWidth();
		double ystart = viewCoords[1];
		double ystop = viewCoords[1] + v.getMeasuredHeight();

		double delta = Utility.DELTA_PIXEL_CELL_SELECTION;
		// touches within delta of a corner of the cell are ignored
		boolean inCorner = ((touchX <= xstart + delta) && (touchY <= ystart + delta))
				|| ((touchX >= xstop - delta) && (touchY <= ystart + delta))
				|| ((touchX <= xstart + delta) && (touchY >= ystop - delta))
				|| ((touchX >= xstop - delta) && (touchY >= ystop - delta));
		return !inCorner;
	}

	// Clears the current path but keeps the grid and target, so the player can retry. Only
	// children currently laid out are unselected.
	private void resetSelection() {
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View cell = gridView.getChildAt(i);
			if (cell != null) {
				RecordHolder holder = (RecordHolder) cell.getTag();
				setCellSelected(holder, false);
			}
		}
		roundSum = 0;
		numeroCelleSelezionate = 0;
		partialSum = 0;
		doubleScore = false;
		tripleScore = false;
		if (partialSumView.getVisibility() == View.VISIBLE) {
			partialSumView.setText("0");
		}
	}

	// Deals a new round: it clears selection marks, gives the adapter fresh digits and bonus
	// cells, then has buildPath pick the target from those digits. The start cell goes to the
	// adapter only in child mode or with the start-number help, and that help also costs 10% of
	// each score.
	private void newRound() {
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View cell = gridView.getChildAt(i);
			if (cell != null) {
				RecordHolder holder = (RecordHolder) cell.getTag();
				setCellSelected(holder, false);
			}
		}
		// Arguments are evaluated left to right, so generateNumbers fills gridValues before
		// buildPath reads it on the next line.
		adapter.setNumbers(generateNumbers(gridSize),generateOperands(gridSize));
		int startCellIndex = buildPath();
		if (childMode) {
			adapter.setPosizioneCifraPartenza(startCellIndex);
		} else {
			if (Utility.getBooleanPref(StandaloneGameActivity.this,
					Utility.PREF_HELP_START_NUMBER, false)) {
				adapter.setPosizioneCifraPartenza(startCellIndex);
			}
		}
		// Redraws so that the new digits, bonus marks and any start hint appear.
		adapter.notifyDataSetChanged();
		roundSum = 0;
		numeroCelleSelezionate = 0;
		partialSum = 0;
		doubleScore = false;
		tripleScore = false;
		if (partialSumView.getVisibility() == View.VISIBLE) {
			partialSumView.setText("0");
		}
	}

	private void startTimer(long millis) {
		// The new timer replaces the field; the one it replaces is not cancelled here.
		timer = new MyCountDownTimer(millis, tickInterval);
		timer.start();
	}

	// Fills the grid row by row, so numbers[row * size + col] matches the GridView position of
	// that cell.
	private String[] generateNumbers(int size) {
		String[] numbers = new String[size * size];
		gridValues = new String[size][size];
		int i = 0;
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				gridValues[row][col] = randomDigitAvoiding(gridValues, row, col,
						size);
				numbers[i] = gridValues[row][col];
				i++;
			}
		}
		return numbers;
	}

	// Builds a comma list of banned digits and draws from 1 to 9 until a draw is not in it. On a
	// 3x3 grid every digit already placed is banned, so the nine cells get nine different digits
	// and the last draw has one choice left. On other sizes only the eight neighbours are banned.
	// Cells not yet filled add "null", which contains no digit, and at most four neighbours are
	// filled, so at least five digits remain.
	private String randomDigitAvoiding(String[][] matrix, int row, int column,
			int size) {
		String banned = "";
		if (size == 3) {
			for (String[] arr : matrix) {
				for (String n : arr) {
					banned += (n + ",");
				}
			}
		} else {
			try {
				// A neighbour past an edge throws and is skipped; edges are handled the same way
				// in findFreeNeighbor and buildPath.
				banned += (matrix[row - 1][column - 1] + ",");
			} catch (IndexOutOfBoundsException e) {
			}

			try {
				banned += (matrix[row - 1][column] + ",");
			} catch (IndexOutOfBoundsException e) {
			}

			try {
				banned += (matrix[row - 1][column + 1] + ",");
			} catch (IndexOutOfBoundsException e) {
			}

			try {
				banned += (matrix[row][column - 1]) + ",";
			} catch (IndexOutOfBoundsException e) {
			}

			try {
				banned += (matrix[row][column + 1] + ",");
			} catch (IndexOutOfBoundsException e) {
			}

			try {
				banned += (matrix[row + 1][column - 1] + ",");
			} catch (IndexOutOfBoundsException e) {
			}

			try {
				banned += (matrix[row + 1][column] + ",");
			} catch (IndexOutOfBoundsException e) {
			}

			try {
				banned += (matrix[row + 1][column + 1] + ",");
			} catch (IndexOutOfBoundsException e) {
			}
		}
		int tmpCandidate;
		do {
			// Math.random() * 9 lies in [0, 9), so the candidate is 1 to 9.
			tmpCandidate = (int) (1 + Math.random() * 9);
		} while (banned.contains(tmpCandidate + ""));
		return tmpCandidate + "";
	}

	// Places the four bonus kinds DN, TN, DS and TS on four distinct random cells, one each. Every
	// other entry stays null, which applyBonus treats as no bonus. The grid needs at least four
	// cells, or the search for a free slot never ends.
	private String[] generateOperands(int size) {
		String[] operands = new String[size * size];
		int amountBonusCells = 4;

		for (int i = 0; i < amountBonusCells; i++) {
			int j = -1;
			do {
				j = (int) (Math.random() * size * size);
			} while (operands[j] != null);
			if (j != -1) {
				switch (i) {
				case 0:
					operands[j] = Utility.OPERAND_DN;
					break;
				case 1:
					operands[j] = Utility.OPERAND_TN;
					break;
				case 2:
					operands[j] = Utility.OPERAND_DS;
					break;
				case 3:
					operands[j] = Utility.OPERAND_TS;
					break;
				}
			}
		}

		return operands;
	}
	
	// Returns the digit times 2 for DN or times 3 for TN. DS and TS leave the digit as it is and
	// set the flags that scale the whole round score on success. Null or NO_BONUS returns the
	// plain digit.
	private int applyBonus(String value, String bonusType) {
		int valore = Integer.parseInt(value);
		if (bonusType != null && !bonusType.equals(Utility.NO_BONUS)) {
			if (bonusType.equals(Utility.OPERAND_DN)) {
				valore *= 2;
			}
			if (bonusType.equals(Utility.OPERAND_TN)) {
				valore *= 3;
			}
			if (bonusType.equals(Utility.OPERAND_DS)) {
				doubleScore = true;
			}
			if (bonusType.equals(Utility.OPERAND_TS)) {
				tripleScore = true;
			}
		}
		return valore;
	}

	// Random walk that sets the round's target by summing the start digit plus one digit per step
	// to an unvisited neighbour. A direction that leaves the grid or hits a visited cell is
	// replaced by the first free neighbour from findFreeNeighbor. If there is none, the walk stops
	// early, so the path can be shorter than arcs.
	private int buildPath() {
		int minArcs = 3;
		// Example: on a 4x4 grid maxArcs is 16 / 2 + 1 = 9, so arcs is 3 to 9 steps, which means 4
		// to 10 cells in the target path.
		int maxArcs = gridSize * gridSize / 2 + 1;
		Random rand = new Random();
		// choose the number of arcs to visit to build the number of the round
		int arcs = rand.nextInt((maxArcs - minArcs) + 1) + minArcs;
		// start position
		int row1 = (int) (Math.random() * gridSize);
		int col1 = (int) (Math.random() * gridSize);

		// Returned as the row-major adapter position of the start cell, for the start hint.
		int startPosition = row1 * gridSize + col1;
		int numberArcs = 0;
		int sum = Integer.parseInt(gridValues[row1][col1]);
		boolean[][] visited = new boolean[gridSize][gridSize];
		visited[row1][col1] = true;
		while (true) {
			int row2 = row1, col2 = col1;

			try {
				int direction = (int) (Math.random() * 8) + 1;
				switch (direction) {
				case 1:
					// NORTH EAST
					row2 -= 1;
					col2 += 1;
					break;
				case 2:
					// EAST
					row2 -= 0;
					col2 += 1;
					break;
				case 3:
					// SOUTH EAST
					row2 += 1;
					col2 += 1;
					break;
				case 4:
					// SOUTH
					row2 += 1;
					col2 -= 0;
					break;
				case 5:
					// SOUTH WEST
					row2 += 1;
					col2 -= 1;
					break;
				case 6:
					// WEST
					row2 -= 0;
					col2 -= 1;
					break;
				case 7:
					// NORTH WEST
					row2 -= 1;
					col2 -= 1;
					break;
				case 8:
					// NORTH
					row2 -= 1;
					col2 -= 0;
					break;
				}

				// An out-of-range row2 or col2 throws here and is caught by the outer catch.
				if (!visited[row2][col2]) {
					try {
						sum += Integer.parseInt(gridValues[row2][col2]);
						numberArcs++;
						visited[row2][col2] = true;
						row1 = row2;
						col1 = col2;
					} catch (Exception e) {
						// leave the path unchanged and try another direction
					}
				} else {
					int[] freeCell = findFreeNeighbor(visited, row1, col1);
					if (freeCell[0] != Utility.CONST_INVALID_DIRECTION
							|| freeCell[1] != Utility.CONST_INVALID_DIRECTION) {
						sum += Integer
								.parseInt(gridValues[freeCell[0]][freeCell[1]]);
						numberArcs++;
						visited[freeCell[0]][freeCell[1]] = true;
						row1 = freeCell[0];
						col1 = freeCell[1];
					} else {
						break;
					}
				}
			} catch (IndexOutOfBoundsException e) {
				int[] freeCell = findFreeNeighbor(visited, row1, col1);
				if (freeCell[0] != Utility.CONST_INVALID_DIRECTION
						|| freeCell[1] != Utility.CONST_INVALID_DIRECTION) {
					sum += Integer
							.parseInt(gridValues[freeCell[0]][freeCell[1]]);
					numberArcs++;
					visited[freeCell[0]][freeCell[1]] = true;
					row1 = freeCell[0];
					col1 = freeCell[1];
				} else {
					break;
				}
			}
			if (numberArcs == arcs) {
				break;
			}
		}
		// The touch handler reads the target back from this label and compares against tolerance.
		sumView.setText(sum + "");
		tolerance = Utility.calculateTolerance(sum);
		if (Utility.getBooleanPref(StandaloneGameActivity.this,
				Utility.PREF_ENABLE_SHOW_TOLERANCE, true)) {
			Toast toast = Toast.makeText(getApplicationContext(),
					String.format(
							StandaloneGameActivity.this.getString(R.string.lbl_tolerance),
							tolerance), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
		return startPosition;
	}

	// Returns the first unvisited neighbour in a fixed scan order. Both entries stay
	// CONST_INVALID_DIRECTION when every neighbour is visited or off the grid.
	private int[] findFreeNeighbor(boolean[][] visited, int row, int col) {
		int[] result = new int[2];
		result[0] = Utility.CONST_INVALID_DIRECTION;
		result[1] = Utility.CONST_INVALID_DIRECTION;
		try {
			if (!visited[row - 1][col - 1]) {
				// NORTH WEST
				result[0] = row - 1;
				result[1] = col - 1;
				return result;
			}
		} catch (IndexOutOfBoundsException e) {
		}

		try {
			if (!visited[row - 1][col]) {
				// NORTH
				result[0] = row - 1;
				result[1] = col;
				return result;
			}
		} catch (IndexOutOfBoundsException e) {
		}

		try {
			if (!visited[row - 1][col + 1]) {
				// NORTH EAST
				result[0] = row - 1;
				result[1] = col + 1;
				return result;
			}
		} catch (IndexOutOfBoundsException e) {
		}

		try {
			if (!visited[row][col - 1]) {
				// WEST
				result[0] = row;
				result[1] = col - 1;
				return result;
			}
		} catch (IndexOutOfBoundsException e) {
		}

		try {
			if (!visited[row][col + 1]) {
				// EAST
				result[0] = row;
				result[1] = col + 1;
				return result;
			}
		} catch (IndexOutOfBoundsException e) {
		}

		try {
			if (!visited[row + 1][col - 1]) {
				// SOUTH WEST
				result[0] = row + 1;
				result[1] = col - 1;
				return result;
			}
		} catch (IndexOutOfBoundsException e) {
		}

		try {
			if (!visited[row + 1][col]) {
				// SOUTH
				result[0] = row + 1;
				result[1] = col;
				return result;
			}
		} catch (IndexOutOfBoundsException e) {
		}

		try {
			if (!visited[row + 1][col + 1]) {
				// SOUTH EAST
				result[0] = row + 1;
				result[1] = col + 1;
				return result;
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return result;
	}

	@SuppressLint("DefaultLocale")
	public class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// onTick is not called at zero, so the final time is set here.
			timeView.setText("0:00");
			if (Utility.getBooleanPref(StandaloneGameActivity.this,
					Utility.PREF_ENABLE_APP_SOUND, true)) {
				soundPool.play(soundIds.get(4), 1, 1, 0, 0, 1);
			}
			dialog = Utility.createChooseOptionDialog(StandaloneGameActivity.this, "", totalScore + " "
					+ StandaloneGameActivity.this.getString(R.string.pts).toUpperCase(), "",
					"");
			
			TextView view = (TextView) dialog
					.findViewById(R.id.dialog_choose_option_message);
			view.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			// The dialog cannot be dismissed with back or an outside tap; its only visible button
			// closes it and finishes the activity.
			dialog.setCancelable(false);
			Button detailsButton = (Button) dialog
					.findViewById(R.id.dialog_choose_option_right);
			detailsButton.setVisibility(View.GONE);
			TextView title = (TextView) dialog
					.findViewById(R.id.dialog_choose_option_title);
			title.setText(StandaloneGameActivity.this.getString(R.string.total_score).toUpperCase());
			Button closeButton = (Button) dialog
					.findViewById(R.id.dialog_choose_option_left);
			closeButton.setText(StandaloneGameActivity.this
					.getString(R.string.lbl_close).toUpperCase());
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					dialog.dismiss();
					StandaloneGameActivity.this.finish();
				}
			});

			if (dialog != null) {
				dialog.show();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Pause, resume and the back-press dialog each start a fresh timer from this value.
			remainingMillis = millisUntilFinished;
			String text = Utility.getRemainingTime(millisUntilFinished);
			timeView.setText(text);
		}
	}

	// Shows "+N" at once on the UI thread, waits two seconds off it, then fades the label out over
	// 400 ms and hides it.
	private void showPartialPoints(final int partialPoints) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				partialPointsView.setText("+" + partialPoints);
				partialPointsView.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(400);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						partialPointsView.setText("");
						partialPointsView.setVisibility(View.INVISIBLE);
					}
				});
				partialPointsView.startAnimation(fadeOut);
			}

		}.execute();
	}

	@Override
	public void onBackPressed() {
		// Back never finishes directly. The countdown is stopped, or the end dialog closed, and a
		// yes/no dialog asks whether to end the round. Yes finishes the activity; no restarts the
		// countdown from the last tick, if one happened.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		} else {
			if (timer != null) {
				timer.cancel();
			}
		}
		final Dialog alertDialog = Utility.createChooseOptionDialog(StandaloneGameActivity.this, getString(R.string.dialog_alert_title),
				getString(R.string.dialog_alert_end_round),
				getString(R.string.dialog_alert_yes),
				getString(R.string.dialog_alert_no));
		Button leftButton = (Button) alertDialog
				.findViewById(R.id.dialog_choose_option_left);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
				StandaloneGameActivity.this.finish();
			}
		});
		Button rightButton = (Button) alertDialog
				.findViewById(R.id.dialog_choose_option_right);
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
				if (timer != null) {
					if (remainingMillis != 0)
						startTimer(remainingMillis);
				}
			}

		});
		alertDialog.show();
	}

	@Override
	protected void onPause() {
		if (timer != null) {
			// Before the first tick there is no saved time to resume from, so the timer is left
			// running.
			if (remainingMillis != 0) {
				timer.cancel();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// remainingMillis is 0 until the first tick, so the first resume after onCreate always
		// builds the first round. Later resumes keep the grid and, until the countdown has ended
		// (its total dialog is set), restart the timer from the last tick's value, dropping any
		// half-made path.
		if (timer == null || remainingMillis == 0) {
			newRound();
		} else if (dialog == null) {
			startTimer(remainingMillis);
			resetSelection();
		}
	}

	@Override
	protected void onDestroy() {
		// soundPool is null when sound was off at creation.
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}

}
