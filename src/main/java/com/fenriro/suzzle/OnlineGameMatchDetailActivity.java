/*
 * Shows the detail of one online match and lets the player start the next round or abandon it.
 * Whenever the screen resumes or the refresh item is chosen, loadMatchData sends the login and
 * session id to the match-data servlet. postCallMatchData then fills the avatars, nicknames,
 * per-round score list, running total and buttons from the returned rounds. The Play button calls
 * playRound, and postCallPlayRound opens OnlineGameActivity with the boards it received. The
 * Abandon button asks for confirmation, then abandonRound posts -1 points for currentRound and
 * postCallAbandonRound notifies a human opponent before closing. Each request also starts a
 * timeout runnable that cancels the task and reports a timeout status to the matching post-call
 * method.
 */
package com.fenriro.suzzle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.suzzle.connection.AbandonTurnTask;
import com.fenriro.suzzle.connection.GetChessboardsForRoundTask;
import com.fenriro.suzzle.connection.MatchDataTask;
import com.fenriro.suzzle.datastore.BaseResponseData;
import com.fenriro.suzzle.datastore.MatchData;
import com.fenriro.suzzle.datastore.MatchResponseData;
import com.fenriro.suzzle.datastore.PlayResponseData;
import com.fenriro.suzzle.datastore.Round;
import com.fenriro.suzzle.datastore.TakeTurnData;
import com.fenriro.suzzle.datastore.TakeTurnResponseData;
import com.fenriro.suzzle.imageloader.ScaricaImmaginiTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Dettaglio per partite online
 *
 */
public class OnlineGameMatchDetailActivity extends ActionBarActivity {

	public static String TAG = "OnlineGameMatchDetailActivity";

	/**
	 * Login of the local user; sent with the match-data and abandon requests and compared with
	 * currentPlayer to decide which side shows the turn label.
	 */
	private String login;
	/**
	 * Login of player 2 as received in the match data, with any "facebook_" prefix removed;
	 * forwarded to OnlineGameActivity when a round is started.
	 */
	private String opponentLogin;
	private String sessionId;
	/**
	 * Login of the player whose turn it is, taken from the match data; null until the first
	 * successful load, and dereferenced while building the round list.
	 */
	private String currentPlayer;
	/**
	 * Number of rounds in the last loaded match (1 when there are none yet); abandonRound sends it
	 * as the round being given up.
	 */
	private int currentRound = 1;
    /**
     * Grid size value read from the launching intent and only passed on, to OnlineGameActivity and
     * in the opponent notification.
     */
    private String gridCardinality;

	private ListView matchDetailListView;
	private ImageView leftOpponentIcon;
    private ImageView rightOpponentIcon;
    private TextView matchPointsText;
    private Button abandonButton;
    private Button playButton;
    private TextView leftOpponentNameText;
    private TextView rightOpponentNameText;
    
	/**
	 * Application object, fetched again in loadMatchData before its bypass flag is reset.
	 */
	private SuzzleApp app = null;

    /**
     * Reads the session from the intent and binds the views, but does not load data; onResume,
     * which runs after onCreate, makes the first request. A notification launch is recognised by a
     * non-null EXTRA_ACTION and uses the EXTRA_* keys, while an in-app launch uses the
     * INTENT_MATCH_* keys, so both senders must use their own key set.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (SuzzleApp) getApplication();
		setContentView(R.layout.game_activity_resume);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            String gcmAction = extras.getString(Utility.EXTRA_ACTION);
            if (gcmAction != null) {
                // Caso gcm
                login = extras.getString(Utility.EXTRA_LOGIN);
                sessionId = extras.getString(Utility.EXTRA_SESSION_ID);
                gridCardinality = extras.getString(Utility.EXTRA_GRID_CARDINALITY);
                Log.d(TAG, "OnlineGameMatchDetailActivity - onCreate()::Action <" + gcmAction + "> - login <" + login + "> - sessionid <" + sessionId + "> - gridCardinality <" + gridCardinality + ">");
            } else {
                login = intent.getStringExtra(Utility.INTENT_MATCH_DETAIL_LOGIN);
                sessionId = intent.getStringExtra(Utility.INTENT_MATCH_DETAIL_SESSION_ID);
                gridCardinality = intent.getStringExtra(Utility.INTENT_MATCH_GRID_CARDINALITY);
            }
        }

		// These lookups must follow setContentView, because findViewById searches the layout that
		// call inflated.
		this.matchDetailListView = (ListView) findViewById(R.id.match_detail_list_view);
		this.leftOpponentIcon = (ImageView) findViewById(R.id.img_left_opponent_icon);
        this.rightOpponentIcon = (ImageView) findViewById(R.id.img_right_opponent_icon);
        this.matchPointsText = (TextView) findViewById(R.id.text_match_points);
        this.leftOpponentNameText = (TextView) findViewById(R.id.textLeftOpponentName);
        this.rightOpponentNameText = (TextView) findViewById(R.id.textRightOpponentName);

        this.abandonButton = (Button) findViewById(R.id.btn_resume_match_abandon);
        this.playButton = (Button) findViewById(R.id.btn_resume_match_play);
	}

    /**
     * When the activity is brought back by a new intent that carries EXTRA_ACTION, the session
     * fields are replaced. Android calls onResume afterwards, so the newly named match is the one
     * that gets loaded. An intent without that extra leaves the current session unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            String gcmAction = extras.getString(Utility.EXTRA_ACTION);
            if (gcmAction != null) {
                // Caso gcm
                login = extras.getString(Utility.EXTRA_LOGIN);
                sessionId = extras.getString(Utility.EXTRA_SESSION_ID);
                gridCardinality = extras.getString(Utility.EXTRA_GRID_CARDINALITY);
                Log.d(TAG, "OnlineGameMatchDetailActivity - onNewIntent()::Action <" + gcmAction + "> - login <" + login + "> - sessionid <" + sessionId + "> - gridCardinality <" + gridCardinality + ">");
            }
        }
    }

    /**
     * Reloads on every return to the foreground, including coming back from OnlineGameActivity, so
     * scores and turn state reflect the latest server data.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadMatchData(this.sessionId);
    }

	@Override
	public void onBackPressed() {

        finish();
    }

    /**
     * Builds a two-button dialog in which the left button means yes. Only that button triggers
     * abandonRound, and it dismisses the dialog before the request starts. The right button just
     * closes the dialog.
     */
    private void showAbandonConfirmDialog() {
        final Dialog dialog = Utility.createChooseOptionDialog(this, getString(R.string.dialog_alert_title), getString(R.string.dialog_alert_end_round),
                getString(R.string.dialog_alert_yes), getString(R.string.dialog_alert_no));

        Button ok = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                abandonRound();
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.play_online_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

		// GcmIntentService.clear is called before the reload is requested; the item is reported as
		// handled by returning true.
		case R.id.action_refresh:
            GcmIntentService.clear(this);
			loadMatchData(sessionId);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	/**
	 * Sends the login and the given session id to MATCH_DATA_SERVLET_URL through a MatchDataTask
	 * built with this activity. With no connection it only shows the no-connection message and
	 * starts no task.
	 */
	private void loadMatchData(String sessionid) {
		Log.d(TAG, "doMatchData() - sessionid=<" + sessionid + ">");
		if (!Utility.isConnectedToInternet(this)) {
			Utility.showMessage(this, getString(R.string.dialog_alert_title),
					String.format(getString(R.string.dialog_no_connection),
							getString(R.string.app_name)));
		} else {
			app = (SuzzleApp) getApplication();
			if (app != null) {
				Log.d(TAG, "doMatchData() - application.isBypassPlayonline()=<"
						+ app.isBypassPlayonline() + ">");
				// The application bypass flag is logged and then set to false on every load
				// attempt that passes the connectivity check.
				app.setBypassPlayonline(false);
			}

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("login", this.login));
			parameters.add(new BasicNameValuePair("sessionid", sessionid));

			MatchDataTask task = new MatchDataTask(this);
			task.execute(Utility.MATCH_DATA_SERVLET_URL, parameters);
			// After HTTP_REQUEST_TIMEOUT the runnable cancels the task, removes its progress
			// dialog and passes a fake response with the timeout status to postCallMatchData. That
			// response makes the error branch show the timeout message.
			Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "doMatchData() - timeout");
					task.cancel(true);
					// Rimozione progress dialog
					task.removeProgressDialog();

					MatchResponseData data = new MatchResponseData();
					data.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);

					postCallMatchData(data);
				}
			});
		}
	}

	/**
	 * Renders a match response. The OK status with match data fills the whole screen. The OK
	 * status with null match data shows a generic server error. Any other status, or a null
	 * result, hides the result area and shows a message chosen from the status.
	 */
	public void postCallMatchData(MatchResponseData result) {

        if (result != null && result.getStatus().equals(MatchResponseData.STATUS_OK)) {

            MatchData matchData = result.getMatchData();

            if (matchData != null) {

                currentPlayer = matchData.getGiocatoreCorrente();
                String login1 = matchData.getLogin1();
                String login2 = matchData.getLogin2();
                String imageProfile1 = matchData.getImageProfile1();
                String imageProfile2 = matchData.getImageProfile2();
                String nickname1 = matchData.getNickname1();
                String nickname2 = matchData.getNickname2();

                // Caricamento immagini profilo player 1
                String facebookProfileUrl;
                String appProfileUrl;
                // Player 1's avatar comes from the Facebook icon URL when the login carries the
                // "facebook_" prefix, using the text after the prefix, or else from the app
                // profile-image URL when an image name exists. The placeholder is set first so the
                // view is never blank while the download runs.
                if (login1.startsWith("facebook_")) {
                    facebookProfileUrl = String.format(Utility.FACEBOOK_ICON_URL, login1.substring("facebook_".length()));
                    leftOpponentIcon.setImageResource(R.drawable.unknown);
                    leftOpponentIcon.setTag(facebookProfileUrl);
                    new ScaricaImmaginiTask(leftOpponentIcon).execute(facebookProfileUrl);
                } else {
                    if (imageProfile1 != null) {
                        appProfileUrl = String.format(
                                Utility.SUZZLE_PROFILE_IMAGE_URL, imageProfile1);
                        leftOpponentIcon.setImageResource(R.drawable.unknown);
                        leftOpponentIcon.setTag(appProfileUrl);
                        new ScaricaImmaginiTask(leftOpponentIcon).execute(appProfileUrl);
                    } else {
                        leftOpponentIcon.setImageResource(R.drawable.unknown);
                    }
                }

                // Caricamento immagini profilo player 2
                opponentLogin = login2;
                if (login2.startsWith("facebook_")) {
                    opponentLogin = login2.substring("facebook_".length());
                    facebookProfileUrl = String.format(Utility.FACEBOOK_ICON_URL, opponentLogin);
                    rightOpponentIcon.setImageResource(R.drawable.unknown);
                    rightOpponentIcon.setTag(facebookProfileUrl);
                    new ScaricaImmaginiTask(rightOpponentIcon).execute(facebookProfileUrl);
                } else {
                    if (imageProfile2 != null) {
                        appProfileUrl = String.format(
                                Utility.SUZZLE_PROFILE_IMAGE_URL, imageProfile2);
                        rightOpponentIcon.setImageResource(R.drawable.unknown);
                        rightOpponentIcon.setTag(appProfileUrl);
                        new ScaricaImmaginiTask(rightOpponentIcon).execute(appProfileUrl);
                    } else {
                        rightOpponentIcon.setImageResource(R.drawable.unknown);
                    }
                }

                // Impostazione nickname
                leftOpponentNameText.setText(nickname1);
                rightOpponentNameText.setText(nickname2);

                // Lista risultati di resume
                int numOfRound = 0;
                long totalLogin1 = 0;
                long totalLogin2 = 0;

                String[] pointsLogin1 = null;
                String[] pointsLogin2 = null;
                String[] roundNumbers = null;

                int i;

                ArrayList<Round> roundList = matchData.getRoundList();
                if (roundList.size() != 0) {

                    // currentRound and numOfRound both equal the number of rounds returned, so
                    // with three rounds listed an abandon request targets round 3.
                    currentRound = roundList.size();
                    numOfRound = roundList.size();
                    roundNumbers = new String[numOfRound];
                    pointsLogin1 = new String[numOfRound];
                    pointsLogin2 = new String[numOfRound];
                    // roundAbandoned becomes true if any round has "-1" for either player.
                    // lastRoundPlayed1 and lastRoundFinished are checked only at index
                    // MAX_ROUND_ONLINE - 1, the final round, and record whether player 1, and then
                    // both players, have scored there.
                    boolean lastRoundFinished = false;
                    boolean lastRoundPlayed1 = false;
                    boolean roundAbandoned = false;

                    for(i=0; i<roundList.size(); i++) {

                        // Round
                        Round round = roundList.get(i);

                        // Lista risultati (+ calcolo risultati match)
                        // Verifica se un round è stato abbandonato o se l'ultimo round è stato giocato
                        if (round.getLogin1Points() != null && round.getLogin1Points().equals("-1") || round.getLogin2Points() != null && round.getLogin2Points().equals("-1")) {
                            roundAbandoned = true;
                        }
                        else if (i == Utility.MAX_ROUND_ONLINE - 1) {

                            // Scores in the final round are checked only when neither side
                            // abandoned it; lastRoundFinished additionally needs player 2's
                            // points.
                            if (round.getLogin1Points() != null)
                                lastRoundPlayed1 = true;

                            if (lastRoundPlayed1 && round.getLogin2Points() != null) {
                                lastRoundFinished = true;
                            }
                        }

                        // Both branches fill the same two columns. They differ only in where the
                        // waiting label appears: on the left as "my turn" when the local user is
                        // the current player, otherwise on the right as "his turn". For rounds
                        // {"12","9"} and {"7",null} with the user to play, the rows become 12|9
                        // and 7|"" and the totals become 19 and 9.
                        if (currentPlayer.equals(login)) {

                            if (round.getLogin1Points() != null) {

                                if (round.getLogin1Points().equals("-1")) {
                                    pointsLogin1[i] = getString(R.string.lbl_resume_match_abandoned);
                                    totalLogin1 = -1;
                                }
                                else {
                                    // Any points value other than null or "-1" must be an integer
                                    // string, because Integer.parseInt throws
                                    // NumberFormatException otherwise.
                                    totalLogin1 += Integer.parseInt(round.getLogin1Points());
                                    pointsLogin1[i] = round.getLogin1Points();
                                }
                            } else {

                                // L'outcome del round è definito
                                if (round.getLogin2Points() != null && round.getLogin2Points().equals("-1")) {
                                    // When the other player abandoned this round, the missing
                                    // score cell is left empty instead of showing a turn label.
                                    pointsLogin1[i] = "";
                                } else {
                                    pointsLogin1[i] = getString(R.string.btn_resume_match_my_turn);
                                }
                            }

                            if (round.getLogin2Points() != null) {

                                if (round.getLogin2Points().equals("-1")) {
                                    pointsLogin2[i] = getString(R.string.lbl_resume_match_abandoned);
                                    totalLogin2 = -1;
                                }
                                else {
                                    totalLogin2 += Integer.parseInt(round.getLogin2Points());
                                    pointsLogin2[i] = round.getLogin2Points();
                                }
                            } else {
                                pointsLogin2[i] = "";
                            }
                        } else {

                            // Mirror image for the case where the opponent is the current player:
                            // a null player-2 score gets the "his turn" label, and a null player-1
                            // score is simply blank.
                            if (round.getLogin2Points() != null) {

                                if (round.getLogin2Points().equals("-1")) {
                                    pointsLogin2[i] = getString(R.string.lbl_resume_match_abandoned);
                                    totalLogin2 = -1;
                                }
                                else {
                                    totalLogin2 += Integer.parseInt(round.getLogin2Points());
                                    pointsLogin2[i] = round.getLogin2Points();
                                }
                            } else {

                                // L'outcome del round è definito
                                if (round.getLogin1Points() != null && round.getLogin1Points().equals("-1")) {
                                    pointsLogin2[i] = "";
                                } else {
                                    pointsLogin2[i] = getString(R.string.btn_resume_match_his_turn);
                                }
                            }

                            if (round.getLogin1Points() != null) {

                                if (round.getLogin1Points().equals("-1")) {
                                    pointsLogin1[i] = getString(R.string.lbl_resume_match_abandoned);
                                    totalLogin1 = -1;
                                } else {
                                    totalLogin1 += Integer.parseInt(round.getLogin1Points());
                                    pointsLogin1[i] = round.getLogin1Points();
                                }

                            } else {
                                pointsLogin1[i] = "";
                            }
                        }

                        // The round number shown is the server's value, not the list index, so
                        // gaps or a different order in the returned numbers appear as they are.
                        roundNumbers[i] = round.getRoundNumber();
                    }
                    // The count is copied into a final local so the Play click handler can use it;
                    // Play then requests the last listed round.
                    final int roundCount = roundList.size();
                    // While the final round is still unplayed by player 1 and nobody has
                    // abandoned, both buttons stay active. Play starts the round for the current
                    // player, or just closes the screen with a wait label for the other player.
                    // Otherwise the left button becomes Close and Play is hidden.
                    if (!lastRoundPlayed1 && !roundAbandoned) {
                        if (login.equals(currentPlayer)) {
                            abandonButton.setText(getString(R.string.btn_resume_match_abandon));
                            abandonButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showAbandonConfirmDialog();
                                }
                            });

                            playButton.setText(R.string.lbl_button_start_match);
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playRound(roundCount);
                                }
                            });
                        }
                        else {
                            abandonButton.setText(getString(R.string.btn_resume_match_abandon));
                            abandonButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showAbandonConfirmDialog();
                                }
                            });

                            playButton.setText(R.string.btn_resume_match_wait);
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                        }
                    }
                    else {
                        abandonButton.setText(getString(R.string.lbl_close).toUpperCase());
                        abandonButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });

                        playButton.setVisibility(View.GONE);
                    }
                    // The result toolbar, icon and text are shown only once the final round has
                    // both scores or a round has been abandoned.
                    if (!lastRoundFinished && !roundAbandoned) {
                        // Nascondo risultato match
                        findViewById(R.id.ly_resume_match_toolbar_result).setVisibility(View.GONE);
                        findViewById(R.id.resume_match_detail_icon).setVisibility(View.GONE);
                        findViewById(R.id.textMatchResult).setVisibility(View.GONE);
                    }
                    else {
                        // Visualizzazione risultato match
                        findViewById(R.id.ly_resume_match_toolbar_result).setVisibility(View.VISIBLE);
                        findViewById(R.id.resume_match_detail_icon).setVisibility(View.VISIBLE);
                        findViewById(R.id.textMatchResult).setVisibility(View.VISIBLE);

                        // The outcome is judged from player 1's total against player 2's. For
                        // example, 30 vs 30 gives a draw, 20 vs 30 a loss and 40 vs 30 a win. An
                        // abandoned player 2 (total -1) fails the first test and gives a win. An
                        // abandoned player 1 against 25 fails the inner test and gives a loss.
                        if (totalLogin1 <= totalLogin2 && totalLogin2 != -1) {
                            if (totalLogin1 >= totalLogin2 && totalLogin1 != -1) {
                                // Pareggio
                                ((ImageView) findViewById(R.id.resume_match_detail_icon)).setImageResource(R.drawable.draw);
                                ((TextView) findViewById(R.id.textMatchResult)).setText(R.string.match_tied);
                            }
                            else {
                                // Utente perdente
                                ((ImageView) findViewById(R.id.resume_match_detail_icon)).setImageResource(R.drawable.lost);
                                ((TextView) findViewById(R.id.textMatchResult)).setText(R.string.match_lost);
                            }
                        }
                        else {
                            // Utente vincente
                            ((ImageView) findViewById(R.id.resume_match_detail_icon)).setImageResource(R.drawable.won);
                            ((TextView) findViewById(R.id.textMatchResult)).setText(R.string.match_won);
                        }
                    }
                }
                else {
                    // Iniziale
                    // (partita da cominciare, mostro il round 1)
                    numOfRound = 1;
                    // With no rounds yet, a single row for round 1 is shown, carrying only the
                    // turn label on the current player's side. Play requests round 1 explicitly.
                    roundNumbers = new String[]{"1"};
                    pointsLogin1 = new String[1];
                    pointsLogin2 = new String[1];
                    currentRound = 1;

                    if (currentPlayer.equals(login)) {
                        pointsLogin1[0] = getString(R.string.btn_resume_match_my_turn);
                        pointsLogin2[0] = "";

                        abandonButton.setText(getString(R.string.btn_resume_match_abandon));
                        abandonButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAbandonConfirmDialog();
                            }
                        });

                        playButton.setText(R.string.lbl_button_start_match);
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playRound(1);
                            }
                        });
                    }
                    else {
                        pointsLogin1[0] = "";
                        pointsLogin2[0] = getString(R.string.btn_resume_match_his_turn);

                        abandonButton.setText(getString(R.string.btn_resume_match_abandon));
                        abandonButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAbandonConfirmDialog();
                            }
                        });

                        playButton.setText(R.string.btn_resume_match_wait);
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                    }

                    // Nascondo risultato match
                    findViewById(R.id.ly_resume_match_toolbar_result).setVisibility(View.GONE);
                    // A match with no rounds can have no result, so the result area is always
                    // hidden here.
                    findViewById(R.id.resume_match_detail_icon).setVisibility(View.GONE);
                    findViewById(R.id.textMatchResult).setVisibility(View.GONE);

                    // Resetting the totals makes the score line read "0 - 0" for a match that has
                    // not started.
                    totalLogin1 = 0;
                    totalLogin2 = 0;
                }
                // A new adapter is created on every load, so the list always matches the latest
                // response instead of being updated in place.
                OnlineGameMatchDetailListAdapter adapter = new OnlineGameMatchDetailListAdapter(this, pointsLogin1, pointsLogin2, roundNumbers);
                this.matchDetailListView.setAdapter(adapter);

                // Risultato parziale/finale
                String matchPoints = (totalLogin1 == -1 ? getString(R.string.lbl_resume_match_abandoned) : "" + totalLogin1) + " - ";
                // The score line joins the two totals with " - ", replacing a -1 total with the
                // abandoned label. Totals of 19 and 9 give "19 - 9".
                matchPoints += (totalLogin2 == -1 ? getString(R.string.lbl_resume_match_abandoned) : "" + totalLogin2);
                matchPointsText.setText(matchPoints);
            }
            else {
                // The OK status without a match payload is treated as a server error, and the rest
                // of the screen is left unchanged.
                Utility.showMessage(this, getString(R.string.dialog_alert_title),
                        getString(R.string.msg_server_error));
            }
        }
        else {
            // Se match non trovata per qualunque motivo
            findViewById(R.id.ly_resume_match_toolbar_result).setVisibility(View.GONE);
            // The result area is hidden so no stale outcome from an earlier load stays visible
            // next to the error.
            findViewById(R.id.resume_match_detail_icon).setVisibility(View.GONE);
            findViewById(R.id.textMatchResult).setVisibility(View.GONE);

            // The message defaults to the generic server error. The timeout status switches it to
            // the timeout text, and the connection-error status uses the message from the
            // response. The two statuses differ, so at most one override applies.
            String errorMsg = getString(R.string.msg_server_error);
            if (result != null && result.getStatus().equals(MatchResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
                errorMsg = getString(R.string.msg_server_timeout);
            }

            if (result != null && result.getStatus().equals(MatchResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
                errorMsg = result.getMessage();
            }

            Utility.showMessage(this, getString(R.string.dialog_alert_title), errorMsg, true);
        }
	}

    /**
     * List adapter with one row per round, showing the round label and the scores of the two
     * players. The three arrays are indexed by list position.
     */
    public class OnlineGameMatchDetailListAdapter extends ArrayAdapter<String> {

        private final Activity context;
        private String[] pointsLogin1;
        private String[] pointsLogin2;
        private String[] roundNumbers;

        public OnlineGameMatchDetailListAdapter(Activity context, String[] pointsLogin1, String[] pointsLogin2, String[] roundNumbers) {
            // roundNumbers is the backing array of the ArrayAdapter, so its length sets the row
            // count. pointsLogin1 and pointsLogin2 must be at least that long.
            super(context, R.layout.game_activity_resume_match_result, roundNumbers);
            this.context = context;
            this.pointsLogin1 = pointsLogin1;
            this.pointsLogin2 = pointsLogin2;
            this.roundNumbers = roundNumbers;
        }

        /**
         * Rows are recycled: a layout is inflated only when no convertView is supplied, and its
         * TextViews are cached in a ViewHolder stored as the row's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.game_activity_resume_match_result, null);

                ViewHolder vh = new ViewHolder();
                vh.leftScore = (TextView) rowView.findViewById(R.id.textLeftOpponentScore);
                vh.rightScore = (TextView) rowView.findViewById(R.id.textRightOpponentScore);
                vh.matchNumber = (TextView) rowView.findViewById(R.id.textMatchNumber);

                rowView.setTag(vh);
            }

            // A recycled row always carries a ViewHolder tag, because every row this adapter
            // creates gets one before it is returned. All three texts are overwritten, so no old
            // values stay on screen.
            ViewHolder vh = (ViewHolder) rowView.getTag();
            vh.leftScore.setText(pointsLogin1[position]);
            vh.rightScore.setText(pointsLogin2[position]);
            // The round label is the lbl_resume_match format string filled with the server round
            // number.
            vh.matchNumber.setText(String.format(getString(R.string.lbl_resume_match), roundNumbers[position]));

            return rowView;
        }

        /**
         * Caches the three row TextViews so getView avoids repeated findViewById calls on reused
         * rows.
         */
        class ViewHolder {
            public TextView matchNumber;
            public TextView leftScore;
            public TextView rightScore;
        }
    }
	/**
	 * Asks PLAY_SERVLET_URL for the boards of the given round. The round number is sent as a
	 * parameter and also given to the task, so the result can be passed on with it.
	 */
	private void playRound(int roundNumber) {
		Log.d(TAG, "doPlayRound() - sessionid=<" + sessionId
				+ "> - roundNumber=<" + roundNumber + ">");
		if (!Utility.isConnectedToInternet(this)) {
			Utility.showMessage(this, getString(R.string.dialog_alert_title),
					String.format(getString(R.string.dialog_no_connection),
							getString(R.string.app_name)));
		} else {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The action parameter "G" selects play, as the inline comment says. The round number
			// is sent as its decimal string.
			parameters.add(new BasicNameValuePair("sessionid", sessionId));
			// action = G (play)
			parameters.add(new BasicNameValuePair("action", "G"));
			parameters
					.add(new BasicNameValuePair("round", roundNumber + ""));

			GetChessboardsForRoundTask task = new GetChessboardsForRoundTask(
					this, roundNumber);
			task.execute(Utility.PLAY_SERVLET_URL, parameters);
			// On timeout the task is cancelled, its progress dialog removed, and postCallPlayRound
			// receives a timeout-status response together with the same round number.
			Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "doPlayRound() - timeout");
					task.cancel(true);
					// Rimozione progress dialog
					task.removeProgressDialog();

					PlayResponseData data = new PlayResponseData();
					data.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);

					postCallPlayRound(data, roundNumber);
				}
			});
		}
	}

	/**
	 * On the OK status, either reports a closed session or opens OnlineGameActivity. Any other
	 * status, or a null result, shows an error message chosen in the same way as for the match
	 * data.
	 */
	public void postCallPlayRound(PlayResponseData result, int roundNumber) {
		if (result != null
				&& result.getStatus().equals(PlayResponseData.STATUS_OK)) {
			
			// The server signals a closed session through the literal "SESSION_CLOSED" in the
			// returned session id. The user then only gets a Close button, which also finishes
			// this screen.
			if (result.getPlayMatchData().getSessionid().equals("SESSION_CLOSED")) {
				
				final Dialog dialog = Utility.createChooseOptionDialog(this, getString(R.string.dialog_alert_title),
						getString(R.string.dialog_alert_session_closed), getString(R.string.lbl_close), "");
				
						
						Button ok = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
						ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								finish();
							}
						});
						Button cancel = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
						// The right button is hidden because the dialog offers only one choice
						// here.
						cancel.setVisibility(View.GONE);
				
						dialog.show();
			}
			else {
			
				// The game screen receives the user, the opponent as stored by postCallMatchData,
				// the session, the grid size, the boards from the response and the round number.
				// When the user returns, onResume reloads the match.
				Intent intent = new Intent(this,
						OnlineGameActivity.class);
				
				intent.putExtra(Utility.INTENT_USER_LOGIN, login);
				intent.putExtra(Utility.INTENT_MATCH_DETAIL_OPPONENT_LOGIN,
						opponentLogin);
				intent.putExtra(Utility.INTENT_MATCH_SESSION_ID, sessionId);

                intent.putExtra(Utility.INTENT_MATCH_GRID_CARDINALITY, gridCardinality);
				// Dati matrice
				intent.putExtra(Utility.INTENT_MATCH_CHESSBOARDS,
						result.getPlayMatchData().getChessboards());
				intent.putExtra(Utility.INTENT_MATCH_DETAIL_ROUND_NUMBER,
						roundNumber);
				
				// The request code is 1. The game is started for a result rather than by replacing
				// this screen, so this activity stays on the back stack.
				startActivityForResult(intent, 1);
			}
		} else {
			// The generic message is the default, replaced by the timeout text or by the server's
			// own message for a connection error.
			String errorMsg = getString(R.string.msg_server_error);

			if (result != null
					&& result.getStatus().equals(
							PlayResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
				errorMsg = getString(R.string.msg_server_timeout);
			}
			if (result != null
					&& result.getStatus().equals(
							PlayResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
				errorMsg = result.getMessage();
			}

			Utility.showMessage(this, getString(R.string.dialog_alert_title),
					errorMsg);
		}
	}

    /**
     * Gives up the current round by posting a turn with -1 points to TAKE_TURN_SERVLET_URL. That
     * is the same value postCallMatchData shows as abandoned.
     */
    private void abandonRound() {

        if (!Utility.isConnectedToInternet(this)) {
            Utility.showMessage(this, getString(R.string.dialog_alert_title),
                    String.format(getString(R.string.dialog_no_connection),
                            getString(R.string.app_name)));
        }
        else {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("login", this.login));
            parameters.add(new BasicNameValuePair("sessionid", this.sessionId));

            // rn carries currentRound from the last load, so abandoning before any load succeeds
            // sends round 1, the field's initial value.
            parameters.add(new BasicNameValuePair("rn", "" + currentRound));
            parameters.add(new BasicNameValuePair("rp", "-1"));

            AbandonTurnTask task = new AbandonTurnTask(this);
            task.execute(Utility.TAKE_TURN_SERVLET_URL, parameters);

            // On timeout the task is cancelled and postCallAbandonRound gets a timeout-status
            // response. Unlike the other requests, no progress dialog is removed here.
            Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "doAbandonRound() - timeout");
                    task.cancel(true);

                    TakeTurnResponseData data = new TakeTurnResponseData();
                    data.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
                    postCallAbandonRound(data);
                }
            });
        }
    }

    /**
     * On failure it shows the response message, or a null message when there is no response, and
     * keeps the screen open. On success it closes the screen, after notifying the opponent when
     * turn data is present.
     */
    public void postCallAbandonRound(TakeTurnResponseData result) {

        if (result == null || !result.getStatus().equals(TakeTurnResponseData.STATUS_OK)) {
            Utility.showMessage(this, getString(R.string.dialog_alert_title), result == null ? null : result.getMessage());
            return;
        }

        // Notifica all'avversario
        TakeTurnData takeTurnData = result.getTakeTurnData();
        if (takeTurnData != null) {
            // No notification is sent when the opponent login is "computer"; any other opponent
            // gets a push.
            if (!takeTurnData.getLoginOpponent().equals("computer")) {

                // The payload is a list of "key#value" strings that give the receiving device the
                // login, session, grid size and action it needs to open this screen. The local
                // nickname preference is sent as the sender name.
                String[] dataGCM = { Utility.EXTRA_LOGIN + "#" + takeTurnData.getLoginOpponent(),
                        Utility.EXTRA_SESSION_ID + "#" + sessionId,
                        Utility.EXTRA_GRID_CARDINALITY + "#" + gridCardinality,
                        Utility.EXTRA_ACTION + "#am" };
                Utility.doSendNotification(takeTurnData.getLoginOpponent(), "am",
                        Utility.getStringPref(this, Utility.PREF_NICKNAME, null),
                        this,
                        dataGCM);
            }
        }

        // The screen closes after any successful abandon, whether or not turn data came back.
        finish();
    }
}
