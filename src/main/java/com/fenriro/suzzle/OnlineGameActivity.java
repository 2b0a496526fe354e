/*
 * Plays one round of an online match on a square grid of numbers. The player drags across adjacent
 * cells so their values add up to a target, within a tolerance, before a countdown ends. Boards
 * arrive as a JSON array in the launching intent; onResume loads the first, and each accepted path
 * or Forward press runs advanceTurn and then nextChessboard to move on. Touch handling builds a
 * raw sum and a bonus-weighted score in shared fields, which resetSelection and nextChessboard
 * clear. When the board quota or the timer runs out, MyCountDownTimer.onFinish shows the total,
 * and closing it posts the score through sendTakeTurn; postCallTakeTurn may then notify the
 * opponent before it finishes the activity.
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
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenriro.suzzle.GridNumberAdapter.RecordHolder;
import com.fenriro.suzzle.connection.TakeTurnTask;
import com.fenriro.suzzle.datastore.BaseResponseData;
import com.fenriro.suzzle.datastore.TakeTurnData;
import com.fenriro.suzzle.datastore.TakeTurnResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps all game state in fields, and the touch listener, timer callbacks and dialog
 * buttons created in onCreate all read and change them.
 */
@SuppressLint({ "SimpleDateFormat", "UseSparseArrays", "ClickableViewAccessibility" })
public class OnlineGameActivity extends Activity {

	public static String TAG = "OnlineGameActivity";
	// Sound ids are keyed 1 to 5: 1 plays for each selected cell, 2 for an exact sum, 3 for a
	// failed or cancelled path, 4 when the round ends and 5 for a sum accepted within tolerance.
	// Like soundPool, this map stays null when app sound is off, and every play call checks that
	// preference first.
	private HashMap<Integer, Integer> soundIds;
 	private GridView gridView;
	private GridNumberAdapter gridAdapter;
	private TextView timeView;
	private TextView sumView;
	private TextView scoreView;
	private TextView partialSumView;
	private TextView partialPointsView;
	private SoundPool soundPool;
	private CountDownTimer countDownTimer;
	// Adapter position of the last cell added to the current path, or -1 when no drag is in
	// progress; ACTION_MOVE only adds a cell adjacent to it.
	private int selectedPosition = -1;
	private boolean touching = false;
	// Set when a gesture begins outside every cell, so an ACTION_UP outside the cells then clears
	// the path without the error sound.
	private boolean touchStarted = false;
	// Side length of the square grid, so a board holds gridSize * gridSize cells; it comes from
	// the intent, else from preferences.
	private int gridSize = 4;
	// Row-major copy of the last parsed board, rebuilt by each parseChessboard call.
	private String[][] grid = null;
	// Bonus-weighted value of the selected cells, with double and triple number bonuses applied;
	// it becomes the base of the points awarded.
	private int roundSum = 0;
	// Plain sum of the selected cell values; only this is compared with the target.
	private int currentSum = 0;
	public int numeroCelleSelezionate = 0;
	private long totalScore = 0;
	// Set by a cell with the OPERAND_DS or OPERAND_TS bonus in the current path; they multiply the
	// points on success and are cleared by each reset or new board.
	private boolean doubleScore = false;
	private boolean tripleScore = false;
	private int roundNumber = 0;
	// Allowed distance between the path sum and the target, recomputed from each board's target by
	// Utility.calculateTolerance.
	private int tolerance = 0;
	// Multiplying by 1000L keeps the product in long arithmetic.
	private final long roundTimeMillis = (Utility.COUNTDOWN_SECONDS_ROUND_ONLINE) * 1000L;
	private final long tickInterval = 1000;
	// Milliseconds left as of the last tick. It is 0 before the timer starts and after it
	// finishes, which is how onPause, onResume and the back dialog decide whether a timer can be
	// restarted.
	private long remainingTime = 0;
	private Dialog dialog = null;
	private String sessionId = null;
	private String login = null;
	// Boards for the round, as received in the intent; each element holds target, start_position
	// and a data string with the cells, and the first also holds chessboard_per_round.
	private JSONArray chessboards = new JSONArray();
	// Index of the board on screen; it stays -1 until onResume loads the first board through
	// advanceTurn.
	private int chessboardIndex = -1;
	// Counts boards taken this round, starting at 1; advanceTurn ends the round when this reaches
	// chessboardsPerRound + 1.
	private int turnCount = 1;
	private int chessboardsPerRound = 0;
	// Playback rate of the cell tap sound: 0.5 at the start of a gesture, raised by 0.2 per
	// dragged cell up to 2, so longer paths sound higher.
	private float soundRate = 0.5f;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_activity);
		// Carica I suoni della partita
		if (Utility.getBooleanPref(this, Utility.PREF_ENABLE_APP_SOUND, true)) {
			// With a single stream, starting a sound stops the one still playing.
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundIds = new HashMap<Integer, Integer>();
			soundIds.put(1, soundPool.load(this, R.raw.knock, 1));
			soundIds.put(2, soundPool.load(this, R.raw.tada, 1));
			soundIds.put(3, soundPool.load(this, R.raw.error, 1));
			soundIds.put(4, soundPool.load(this, R.raw.end, 1));
			soundIds.put(5, soundPool.load(this, R.raw.applause, 1));
		}
		Intent intent = getIntent();
		if (intent != null) {
			sessionId = intent.getStringExtra(Utility.INTENT_MATCH_SESSION_ID);
			// Integer.parseInt throws on a null or non-numeric extra, and the catch falls back to
			// the side width saved in preferences or to the default size.
			try {
				gridSize = Integer.parseInt(intent
						.getStringExtra(Utility.INTENT_MATCH_GRID_CARDINALITY));
			} catch (Exception e) {
				String size = Utility.getStringPref(this,
						Utility.PREF_SIDE_WIDTH, ""
								+ Utility.GRID_CARDINALITY_DEFAULT_SIZE);
				gridSize = Integer.parseInt(size);
			}
			// Without a session id, login, round number and boards stay unset.
			if (sessionId != null) {
				login = intent.getStringExtra(Utility.INTENT_USER_LOGIN);
				roundNumber = intent.getIntExtra(
						Utility.INTENT_MATCH_DETAIL_ROUND_NUMBER, 1);
				String chessboards = intent
						.getStringExtra(Utility.INTENT_MATCH_CHESSBOARDS);
				if (chessboards != null) {
					// A malformed or empty board list shows an error dialog whose only button
					// finishes the activity.
					try {
						loadChessboards(chessboards);
					} catch (Exception e) {
						Log.d(TAG, "onCreate() " + e.toString());
						final Dialog errorDialog = Utility
								.createChooseOptionDialog(this,
										getString(R.string.dialog_alert_title),
										getString(R.string.msg_error_chessboards),
										getString(R.string.lbl_close), "");
						Button btnClose = (Button) errorDialog
								.findViewById(R.id.dialog_choose_option_left);
						btnClose.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								errorDialog.dismiss();
								OnlineGameActivity.this.finish();
							}

						});
						Button btnClose2 = (Button) errorDialog
								.findViewById(R.id.dialog_choose_option_right);
						btnClose2.setVisibility(View.GONE);
						errorDialog.show();
					}
				}
			}
		}
		gridView = (GridView) findViewById(R.id.gridViewNumbers);
		gridView.setNumColumns(gridSize);
		gridAdapter = new GridNumberAdapter(this);
		gridView.setAdapter(gridAdapter);
		// One listener handles the whole drag. DOWN starts a path on a cell, MOVE extends it to
		// adjacent unselected cells, UP checks the sum against the target, and CANCEL or lifting
		// outside the cells drops the path. It always returns true, so the grid consumes every
		// event.
		gridView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int action = event.getActionMasked();
				int pointedPosition = -1;
				int xPos = -1;
				int yPos = -1;
				switch (action) { // get masked (not specific to a pointer)
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					xPos = (int) event.getX();
					yPos = (int) event.getY();
					GridView g = (GridView) view;
					// pointToPosition gives the adapter position under the finger, or
					// INVALID_POSITION in gaps and outside the grid.
					pointedPosition = g.pointToPosition(xPos, yPos);
					if (pointedPosition != GridView.INVALID_POSITION) {
						// Stops parent views from taking over the gesture, so a drag across cells
						// is not turned into scrolling.
						view.getParent().requestDisallowInterceptTouchEvent(
								true);
						// The child index is taken to equal the adapter position.
						RelativeLayout layout = (RelativeLayout) g
								.getChildAt(pointedPosition);
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							touching = true;
							touchStarted = false;
							// Raw screen coordinates are used because isTouchInsideCell compares
							// them with getLocationOnScreen.
							if ((layout != null)
									&& isTouchInsideCell(
											(int) event.getRawX(),
											(int) event.getRawY(), layout)) {
								
								RecordHolder holder = (RecordHolder) layout
										.getTag();
								TextView textCell = holder.textButton;
								boolean alreadySelected = textCell.isSelected();
								// DOWN does not check adjacency, so any unselected cell can start
								// the path; a tap on a selected cell changes nothing.
								if (!alreadySelected) {
									if (Utility.getBooleanPref(
											OnlineGameActivity.this,
											Utility.PREF_ENABLE_APP_SOUND, true)) {
										soundPool.play(soundIds.get(1), 1, 1,
												0, 0, soundRate);
									}
									selectedPosition = pointedPosition;
									String number = ""
											+ textCell.getText();
									currentSum += Integer.parseInt(number);
                                    if (partialSumView.getVisibility() == View.VISIBLE) {
									    partialSumView.setText(""
											+ currentSum);
                                    }
									// applyBonus may also set doubleScore or tripleScore as a side
									// effect.
									roundSum += applyBonus(
											number, holder.bonusType);
									numeroCelleSelezionate++;
									setCellSelected(holder, true);
								}
							}
							return true;
						case MotionEvent.ACTION_UP:
							touching = false;
							selectedPosition = -1;
							// Se la somma corrisponde registra i punti
							int sum = Integer.parseInt(""
									+ sumView.getText());
							int difference = Math.abs(sum - currentSum);
							// Example: cells 3 with a double-number bonus, 5 and 4 against target
							// 12 give currentSum 12 and roundSum 6 + 5 + 4 = 15. The difference is
							// 0, so the points are 15 + 12 / 2 = 21.
							if (difference <= tolerance) {
								if (Utility.getBooleanPref(
										OnlineGameActivity.this,
										Utility.PREF_ENABLE_APP_SOUND, true)) {
									if (difference == 0) {
										soundPool.play(soundIds.get(2), 1, 1, 0,
												0, 1);
									} else {
										soundPool.play(soundIds.get(5), 1, 1, 0,
												0, 1);
									}
								}
								// selezioni totali
								long partialPoints = roundSum;
								String message = getString(R.string.lbl_score)
										+ " " + partialPoints;
								//	Osservo se devo raddoppiare
								if (doubleScore) {
									partialPoints = partialPoints * 2;
									message += " x 2 (DS)";
								}
								//	Osservo se devo triplicare il punteggio
								if (tripleScore) {
									partialPoints = partialPoints * 3;
									message += " x 3 (TS)";
								}
								//	Calcola i punti
								if (difference == 0) {
									partialPoints += sum / 2;
									message += " + 50%";
								} else {
									partialPoints -= tolerance;
									message += " - " + tolerance;
								}
								//	Se devo applicare l'aiuto partenza cifra
								if (Utility.getBooleanPref(OnlineGameActivity.this, Utility.PREF_HELP_START_NUMBER, false)) {
									partialPoints = (long) (partialPoints * 0.9);
									message += " - 10%";
								}
								//	Se devo applicare l'aiuto somma parziale
								if (Utility.getBooleanPref(OnlineGameActivity.this, Utility.PREF_HELP_SHOW_PARTIAL_SUM, false)) {
									partialPoints = (long) (partialPoints * 0.2);
									message += " - 80%";
								}
								// The total keeps the long value; only the floating label gets the
								// int cast.
								totalScore += partialPoints;
								showPartialPoints((int) partialPoints);
								Toast toast = Toast.makeText(
										getApplicationContext(), message,
										Toast.LENGTH_LONG);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
								toast.show();
								scoreView.setText("" + totalScore);
								// advanceTurn runs first because it may end the round by calling
								// the timer's onFinish; nextChessboard then loads the board at
								// whatever index advanceTurn left.
								advanceTurn();
								nextChessboard();
							} else {
								if (Utility.getBooleanPref(
										OnlineGameActivity.this,
										Utility.PREF_ENABLE_APP_SOUND, true)) {
									soundPool.play(soundIds.get(3), 1, 1, 0, 0,
											1);
								}
								// Outside tolerance, the path is dropped, the score is unchanged
								// and the board stays.
								resetSelection();
							}
							// The rate resets so the first tap of the next gesture plays at the
							// base pitch.
							soundRate = 0.5f;
							return true;
						case MotionEvent.ACTION_MOVE:
							// Moving within the last cell fires repeatedly, and comparing
							// positions skips those events.
							if (selectedPosition != pointedPosition) {
								if ((layout != null)
										&& isTouchInsideCell(
												(int) event.getRawX(),
												(int) event.getRawY(), layout)) {

									RecordHolder holder = (RecordHolder) layout
											.getTag();
									TextView textCell = holder.textButton;
									boolean alreadySelected = textCell
											.isSelected();
									// A cell joins only if it is unselected and adjacent to
									// selectedPosition, so a path cannot reuse a cell or jump
									// across the grid.
									if (!alreadySelected
											&& isAdjacent(selectedPosition,
													pointedPosition)) {
										if (Utility.getBooleanPref(
												OnlineGameActivity.this,
												Utility.PREF_ENABLE_APP_SOUND, true)) {
											// Example: after eight dragged cells the rate would be
											// 0.5 + 1.6 = 2.1, and it is held at 2.
											soundRate += 0.2f;
                                            if (soundRate > 2f) {
                                                soundRate = 2f;
                                            }
											soundPool.play(soundIds.get(1), 1, 1,
													0, 0, soundRate);
										}

										selectedPosition = pointedPosition;
										setCellSelected(holder, true);
										String number = ""
												+ textCell.getText();
										currentSum += Integer.parseInt(number);
										if (partialSumView.getVisibility() == View.VISIBLE) {
											partialSumView.setText("" + currentSum);
										}
										roundSum += applyBonus(
												number, holder.bonusType);
										numeroCelleSelezionate++;
									}
								}
							}
							return true;
						}
					} else {
						// It's outside a cell of the gridview
						if (touching) {
							touching = false;		
						}
						if (action == MotionEvent.ACTION_DOWN) {
							touchStarted = true;
						}
						// Lifting outside any cell always discards the path; the error sound plays
						// unless the gesture also began outside.
						if (action == MotionEvent.ACTION_UP) {
							if (!touchStarted) {
								if (Utility.getBooleanPref(
										OnlineGameActivity.this,
										Utility.PREF_ENABLE_APP_SOUND, true)) {
									soundPool.play(soundIds.get(3), 1, 1, 0, 0,
											1);
								}
							}
							soundRate = 0.5f;
							resetSelection();
						}
					}
					break;
				// A cancelled gesture counts as a failed path and plays the error sound.
				case MotionEvent.ACTION_CANCEL:
					touching = false;
					if (Utility.getBooleanPref(
							OnlineGameActivity.this,
							Utility.PREF_ENABLE_APP_SOUND, true)) {
						soundPool.play(soundIds.get(3), 1, 1, 0, 0,
								1);
					}
					soundRate = 0.5f;
					resetSelection();
					break;
				}
				return true;
			}
		});
		sumView = (TextView) findViewById(R.id.textViewSum);
		scoreView = (TextView) findViewById(R.id.textScore);
		partialSumView = (TextView) findViewById(R.id.textViewPartialSum);
		partialPointsView = (TextView) findViewById(R.id.textViewPartialPoints);
        // The partial sum is shown only when the partial-sum help is on. Every later update checks
        // its visibility, so while it is GONE its text never changes.
        if (Utility.getBooleanPref(this, Utility.PREF_HELP_SHOW_PARTIAL_SUM, false)) {
            partialSumView.setVisibility(View.VISIBLE);
        } else {
		    partialSumView.setVisibility(View.GONE);
        }
		
		Button btnForward = (Button) findViewById(R.id.btn_forward);
		// Forward skips the current board without points. It uses the same advance path as a
		// solved board, so it counts against the round quota.
		btnForward.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				advanceTurn();
				nextChessboard();
			}
			
		});

		timeView = (TextView) findViewById(R.id.textTime);
		// Shows the full round time until the first tick.
		timeView.setText(Utility.getRemainingTime(roundTimeMillis));

		String infoRound = String.format(
				getString(R.string.lbl_resume_match), "" + roundNumber);	
		// The timer does not run until the player presses start; chessboardsPerRound has already
		// been read from the intent here. Only the left button is used, and the right one is
		// hidden.
		final Dialog startDialog = Utility
						.createChooseOptionDialog(this,
								infoRound,
								String.format(
										getString(R.string.dialog_alert_start_match),
										chessboardsPerRound),
								getString(R.string.lbl_button_start_match), "");
		Button btnStart = (Button) startDialog
						.findViewById(R.id.dialog_choose_option_left);
		btnStart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startDialog.dismiss();
				startTimer(roundTimeMillis);
			}
			
		});
		Button btnClose2 = (Button) startDialog
				.findViewById(R.id.dialog_choose_option_right);
		btnClose2.setVisibility(View.GONE);
		startDialog.show();
	}

	// Counts the round down in one-second ticks, copying the time left into remainingTime and
	// timeView. advanceTurn also calls onFinish directly after cancel, so it ends the round
	// whether time ran out or the board quota was reached.
	@SuppressLint("DefaultLocale")
	public class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// remainingTime 0 marks the round as over, so onResume and the back dialog will not
			// restart the timer.
			timeView.setText("0:00");
			remainingTime = 0;
			if (Utility.getBooleanPref(OnlineGameActivity.this,
					Utility.PREF_ENABLE_APP_SOUND, true)) {
				soundPool.play(soundIds.get(4), 1, 1, 0, 0, 1);
			}
			final Dialog endDialog = Utility
					.createChooseOptionDialog(OnlineGameActivity.this,
							"",
							"" + totalScore + " " + getString(R.string.pts).toUpperCase(),
							"", "");

			final TextView text = (TextView) endDialog
					.findViewById(R.id.dialog_choose_option_message);
			text.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			// The dialog cannot be cancelled, so the score leaves only through the close button.
			endDialog.setCancelable(false);
			Button btnClose2 = (Button) endDialog
					.findViewById(R.id.dialog_choose_option_right);
			btnClose2.setVisibility(View.GONE);
			TextView titleView = (TextView) endDialog
					.findViewById(R.id.dialog_choose_option_title);
			titleView.setText(getString(R.string.total_score).toUpperCase());
			Button btnClose = (Button) endDialog
					.findViewById(R.id.dialog_choose_option_left);
			btnClose.setText(getString(R.string.lbl_close).toUpperCase());
			btnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					endDialog.dismiss();
					// Sends the accumulated total; on a successful reply postCallTakeTurn finishes
					// the activity.
					sendTakeTurn(totalScore);
				}
			});
			if (endDialog != null) {
				endDialog.show();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			remainingTime = millisUntilFinished;
			timeView.setText(Utility.getRemainingTime(millisUntilFinished));

		}

	}	
	
	// Selection state is set on both the image and the text of a cell; the touch handler reads
	// isSelected on the text.
	private void setCellSelected(RecordHolder rh, boolean selected) {
		rh.imgButton.setSelected(selected);
		rh.textButton.setSelected(selected);
	}

	// Converts both positions to grid coordinates and asks isNeighbour whether they touch,
	// diagonals included.
	private boolean isAdjacent(int position1, int position2) {
		int[] rowAndColumn = positionToCoords(position1);
		int firstCellRow = rowAndColumn[0];
		int firstCellColumn = rowAndColumn[1];
		rowAndColumn = positionToCoords(position2);
		int secondCellRow = rowAndColumn[0];
		int secondCellColumn = rowAndColumn[1];
		return isNeighbour(firstCellRow, firstCellColumn, secondCellRow,
				secondCellColumn);
	}

	// The row is position / gridSize, and the second value is position % gridSize minus one. Both
	// cells go through the same shift, so the differences that isNeighbour checks are unaffected
	// by it.
	private int[] positionToCoords(int position) {
		int[] cellCoordinates = new int[2];
		cellCoordinates[0] = position / gridSize;
		cellCoordinates[1] = position % gridSize - 1;
		return cellCoordinates;
	}

	// True for the eight cells around the first, diagonals included; a cell is not its own
	// neighbour. Example: on a 4-wide grid, positions 5 and 10 map to rows 1 and 2 with second
	// values 0 and 1, so they touch.
	private boolean isNeighbour(int firstCellR, int firstCellC, int secondCellR,
			int secondCellC) {
		return ((secondCellR == (firstCellR - 1)) && (secondCellC == (firstCellC - 1)))
				|| ((secondCellR == (firstCellR - 1)) && (secondCellC == firstCellC))
				|| ((secondCellR == (firstCellR - 1)) && (secondCellC == (firstCellC + 1)))
				|| ((secondCellR == firstCellR) && (secondCellC == (firstCellC - 1)))
				|| ((secondCellR == firstCellR) && (secondCellC == firstCellC + 1))
				|| ((secondCellR == (firstCellR + 1)) && (secondCellC == (firstCellC - 1)))
				|| ((secondCellR == firstCellR + 1) && (secondCellC == firstCellC))
				|| ((secondCellR == (firstCellR + 1)) && (secondCellC == (firstCellC + 1)));
	}

	// The touch counts unless it falls in one of the cell's corners
	private boolean isTouchInsideCell(int rawX, int rawY, View layout) {
		// Each of the four ORed pairs rules out one corner square DELTA_PIXEL_CELL_SELECTION wide.
		// A point fails only if it lies within that margin on both axes, for example inside both
		// the left and the top margin for the top-left corner; the edges between corners still
		// count.
		int[] layoutLocation = new int[2];
		layout.getLocationOnScreen(layoutLocation);
		int minX = layoutLocation[0];
		int minY = layoutLocation[1];
		int width = layout.getMeasuredWidth();
		int height = layout.getMeasuredHeight();
		return (((rawX > minX + Utility.DELTA_PIXEL_CELL_SELECTION) || (rawY > minY
				+ Utility.DELTA_PIXEL_CELL_SELECTION))
				&& ((rawX < minX + width
						- Utility.DELTA_PIXEL_CELL_SELECTION) || (rawY > minY
						+ Utility.DELTA_PIXEL_CELL_SELECTION))
				&& ((rawX > minX + Utility.DELTA_PIXEL_CELL_SELECTION) || (rawY < minY
						+ height - Utility.DELTA_PIXEL_CELL_SELECTION)) && ((rawX < minX
				+ width - Utility.DELTA_PIXEL_CELL_SELECTION) || (rawY < minY
				+ height - Utility.DELTA_PIXEL_CELL_SELECTION)));
	}

	// Clears the highlight on every child view, then the sums, cell count and bonus flags, for a
	// fresh attempt on the same board.
	private void resetSelection() {
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View v = gridView.getChildAt(i);
			if (v != null) {
				RecordHolder rh = (RecordHolder) v.getTag();
				setCellSelected(rh, false);
			}
		}
		roundSum = 0;
		numeroCelleSelezionate = 0;
		currentSum = 0;
		doubleScore = false;
		tripleScore = false;
        if (partialSumView.getVisibility() == View.VISIBLE) {
		    partialSumView.setText("0");
        }
	}

	// If parseChessboard returns null, because the index is past the last board or the data is
	// malformed, the highlights are cleared but the previous numbers, target and sums stay.
	private void nextChessboard() {
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View v = gridView.getChildAt(i);
			if (v != null) {
				RecordHolder rh = (RecordHolder) v.getTag();
				setCellSelected(rh, false);
			}
		}
		Object[] result = parseChessboard();
		if (result != null) {
			// result holds numbers, bonus types, target and start position, in that order.
			gridAdapter.setNumbers((String[]) result[0], (String[]) result[1]);
			int target = (Integer) result[2];
			sumView.setText("" + target);
			// The tolerance follows the new target, so it is set before any UP can be scored on
			// this board.
			tolerance = Utility.calculateTolerance(target);
			if (Utility.getBooleanPref(this,
					Utility.PREF_ENABLE_SHOW_TOLERANCE, true)) {
				Toast toast = Toast.makeText(
						getApplicationContext(),
						String.format(
								getString(R.string.lbl_tolerance),
								tolerance),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
			// The start cell is marked only when that help is enabled, and the help costs 10% of
			// each score.
			if (Utility.getBooleanPref(this, Utility.PREF_HELP_START_NUMBER, false)) {
				gridAdapter.setPosizioneCifraPartenza((Integer) result[3]);
			}
			gridAdapter.notifyDataSetChanged();
			// Same reset as resetSelection, so leftover sums never carry over onto the new board.
			roundSum = 0;
			numeroCelleSelezionate = 0;
			currentSum = 0;
			doubleScore = false;
			tripleScore = false;
            if (partialSumView.getVisibility() == View.VISIBLE) {
			    partialSumView.setText("0");
            }
		}
	}

	private void startTimer(long count) {
		// A new timer is built on each call from the given time, which is how pause and the back
		// dialog resume the countdown.
		countDownTimer = new MyCountDownTimer(count, tickInterval);
		countDownTimer.start();
	}

	// Returns the cell's points: the value doubled for OPERAND_DN or tripled for OPERAND_TN.
	// OPERAND_DS and OPERAND_TS keep the value and set the flags that are applied at scoring, and
	// null or NO_BONUS gives the plain value. Example: a 4 with OPERAND_TN gives 12.
	private int applyBonus(String number, String bonusType) {
		int points = Integer.parseInt(number);
		if ((bonusType != null) && (!bonusType.equals(Utility.NO_BONUS))) {
			if (bonusType.equals(Utility.OPERAND_DN)) {
				points = points * 2;
			}
			if (bonusType.equals(Utility.OPERAND_TN)) {
				points = points * 3;
			}
			if (bonusType.equals(Utility.OPERAND_DS)) {
				doubleScore = true;
			}
			if (bonusType.equals(Utility.OPERAND_TS)) {
				tripleScore = true;
			}
		}
		return points;
	}

	// Pauses the countdown and asks whether to end the round. Yes sends -1, which postCallTakeTurn
	// treats as abandoning; no restarts the timer from the time left at the last tick.
	@Override
	public void onBackPressed() {
		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		} else if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		final Dialog endRoundDialog = Utility
				.createChooseOptionDialog(OnlineGameActivity.this,
						getString(R.string.dialog_alert_title),
						getString(R.string.dialog_alert_end_round),
						getString(R.string.dialog_alert_yes),
						getString(R.string.dialog_alert_no));
		Button btnClose = (Button) endRoundDialog
				.findViewById(R.id.dialog_choose_option_left);
		btnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				endRoundDialog.dismiss();
				sendTakeTurn(-1);
			}

		});
		Button btnNo = (Button) endRoundDialog
				.findViewById(R.id.dialog_choose_option_right);
		btnNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				endRoundDialog.dismiss();
				// Before the first tick, or after the round ended, remainingTime is 0 and nothing
				// restarts.
				if ((countDownTimer != null) && (remainingTime != 0)) {
					startTimer(remainingTime);
				}
			}

		});
		endRoundDialog.show();

	}

	@Override
	protected void onPause() {
		// Cancelling keeps remainingTime from the last tick, so onResume can rebuild the timer
		// from there.
		if ((countDownTimer != null) && (remainingTime != 0)) {
			countDownTimer.cancel();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning mid-round restarts from the saved time and drops any half-built path. The
		// first resume, with no timer and no board yet, loads board 0 instead.
		if ((countDownTimer != null) && (remainingTime != 0)) {
			startTimer(remainingTime);
			resetSelection();
		} else if (chessboardIndex < 0) {
			advanceTurn();
			nextChessboard();
		}
	}

	@Override
	protected void onDestroy() {
		// soundPool exists only when sound was enabled in onCreate.
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}

	// Stores the array and reads chessboard_per_round from its first element. An empty array or a
	// missing key throws JSONException to onCreate, which shows the error dialog.
	private void loadChessboards(String chessboards) throws JSONException {
		try {
			this.chessboards = new JSONArray(chessboards);
			JSONObject chessboard = this.chessboards.getJSONObject(0);
			chessboardsPerRound = chessboard
					.getInt("chessboard_per_round");
		} catch (JSONException e) {
			throw e;
		}
	}

	// Builds the board at chessboardIndex, reading cells row by row, so cell (i, j) lands at i *
	// gridSize + j. Any JSON error returns null, including an index outside the array or fewer
	// than gridSize * gridSize cells.
	private Object[] parseChessboard() {
		Object[] result = new Object[4];
		int dimension = gridSize * gridSize;
		String[] numbers = new String[dimension];
		String[] bonus = new String[dimension];
		grid = new String[gridSize][gridSize];
		try {
			JSONObject chessboard = (JSONObject) chessboards
					.get(chessboardIndex);

			int target = chessboard.getInt("target");
			int start_position = chessboard.getInt("start_position");
			int positionCount = 0;
			for (int i = 0; i < gridSize; i++) {
				for (int j = 0; j < gridSize; j++) {
					// data holds the cells as a JSON string and is parsed again for each cell.
					JSONArray data = new JSONArray(
							chessboard.getString("data"));
					JSONObject data_n = data.getJSONObject(positionCount);
					grid[i][j] = data_n.getString("number");
					// Both a null and the text null mean no bonus.
					if ((data_n.getString("bonus") == null)
							|| (data_n.getString("bonus").equals("null"))) {
						bonus[positionCount] = null;
					} else {
						bonus[positionCount] = data_n
								.getString("bonus");
					}
					numbers[positionCount] = grid[i][j];
					positionCount++;
				}
			}
			result[0] = numbers;
			result[1] = bonus;
			result[2] = target;
			result[3] = start_position;
		} catch (Exception e) {
			Log.d(TAG, "getNumbersFromArray() - " + e.toString());
			result = null;
		}
		return result;
	}

	// Ends the round when the index already points past the last board or when turnCount reaches
	// chessboardsPerRound + 1; otherwise it moves to the next board. Example with
	// chessboardsPerRound 3: onResume moves to board 0 with turnCount 2, two solves reach board 2
	// with turnCount 4, and the third solve finds 4 % 4 == 0 and ends the round, so three boards
	// are played.
	private void advanceTurn() {
		if ((chessboardIndex == chessboards.length())
				|| (turnCount % (chessboardsPerRound + 1) == 0)) {
			if (countDownTimer != null) {
				// The timer is cancelled before onFinish is called directly. turnCount returns to
				// 1 while chessboardIndex stays where it is.
				countDownTimer.cancel();
				countDownTimer.onFinish();
			}
			turnCount = 1;
		} else {
			chessboardIndex++;
			turnCount++;
		}
	}

	// Shows "+points" at once, waits two seconds on a background thread, then fades the label out
	// over 400 ms and hides it. Only onPreExecute and onPostExecute touch the view, since those
	// run on the UI thread.
	private void showPartialPoints(final int points) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				partialPointsView.setText("+" + points);
				partialPointsView.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0f);
				anim.setDuration(400L);
				anim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						partialPointsView.setText("");
						partialPointsView.setVisibility(View.INVISIBLE);
					}

				});
				partialPointsView.startAnimation(anim);
			}

		}.execute();
	}

	// Posts login, session id, round number (rn) and round points (rp) to the take-turn servlet.
	// On a device with no connection it only shows a message and stays on this screen.
	private void sendTakeTurn(final long points) {
		if (!Utility.isConnectedToInternet(this)) {
			Utility.showMessage(
					this,
					getString(R.string.dialog_alert_title),
					String.format(
							getString(R.string.dialog_no_connection),
							getString(R.string.app_name)));
		} else {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("login", login));
			nameValuePairs.add(new BasicNameValuePair("sessionid", sessionId));
			nameValuePairs.add(new BasicNameValuePair("rn", ""
					+ roundNumber));
			nameValuePairs.add(new BasicNameValuePair("rp", ""
					+ points));
			TakeTurnTask task = new TakeTurnTask(this, points);
			task.execute(Utility.TAKE_TURN_SERVLET_URL, nameValuePairs);
			// The runnable given to Utility.runOnTimeout cancels the task and passes a
			// connection-timeout status to postCallTakeTurn.
			Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "doTakeTurn() - timeout");
					task.cancel(true);
					TakeTurnResponseData response = new TakeTurnResponseData();
					response.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
					postCallTakeTurn(response,points);
				}
			});
		}

	}

	// A missing or failed reply shows its message and returns without finishing, so the player
	// stays on this screen. On success, against a human opponent, it sends a notification whose
	// action code depends on the points and the round, and it finishes the activity in every
	// success case.
	public void postCallTakeTurn(TakeTurnResponseData response, long points) {
		String status = null;
		if (response == null || !response.getStatus().equals(BaseResponseData.STATUS_OK)) {
			Utility.showMessage(this, getString(R.string.dialog_alert_title), response == null ? null : response.getMessage(), true);
			return;
		}
		TakeTurnData turnData = response.getTakeTurnData();
		if ((turnData != null)
				&& !turnData.getLoginOpponent().equals("computer")) {
			// Each param is a key#value pair: opponent login, session, grid size and the action.
			String[] params = new String[4];
			params[0] = Utility.EXTRA_LOGIN + "#" + turnData.getLoginOpponent();
			params[1] = Utility.EXTRA_SESSION_ID + "#" + sessionId;
			params[2] = Utility.EXTRA_GRID_CARDINALITY + "#" + gridSize;
			// points of -1 come from abandoning through back and send am. Otherwise, the final
			// round with an opponent status of null or F sends em with the nickname, and any other
			// round sends ct without it.
			if (points != -1) {
				if (roundNumber == Utility.MAX_ROUND_ONLINE
						&& (turnData.getStatusOpponent() == null || turnData.getStatusOpponent().equals("F"))) {
					status = "em";
					params[3] = Utility.EXTRA_ACTION + "#" + status;
					Utility.doSendNotification(
							turnData.getLoginOpponent(),
							status,
							Utility.getStringPref(this,
									Utility.PREF_NICKNAME, null), this, params);
				} else {
					status = "ct";
					params[3] = Utility.EXTRA_ACTION + "#" + status;
					Utility.doSendNotification(
							turnData.getLoginOpponent(),
							status,
							null, this, params);
				}
			} else {
				status = "am";
				params[3] = Utility.EXTRA_ACTION + "#" + status;
				Utility.doSendNotification(turnData.getLoginOpponent(),
						status,
						Utility.getStringPref(this,
								Utility.PREF_NICKNAME, null), this, params);
			}
		}
		finish();
	}
}
