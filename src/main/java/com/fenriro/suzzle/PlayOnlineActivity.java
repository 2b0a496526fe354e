/*
 * Builds the online-play menu: five option rows that open player lists or a grid-size dialog, and
 * a list of the user's current matches loaded from a server. onCreate and onNewIntent take
 * credentials from the launching intent, unless its action is neither null nor "ru"; in that case
 * they forward at once to the match detail screen and set the application's bypass flag. While
 * that flag is set, the online-status calls and the match-list load are skipped. Each network call
 * builds name/value pairs, executes a task and arms Utility.runOnTimeout, whose runnable cancels
 * the task and passes a synthetic timeout response to the same public post... method that handles
 * the reply. Those post methods enable, disable or hide the option rows and show alerts, and
 * MatchesListAdapter turns each MatchStatus, copied into a MatchInfo, into a row whose button
 * depends on the caller and opponent status strings.
 */
package com.fenriro.suzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenriro.suzzle.connection.ChangeStatusUserTask;
import com.fenriro.suzzle.connection.MatchesListTask;
import com.fenriro.suzzle.connection.PlayTask;
import com.fenriro.suzzle.connection.RandomOpponentTask;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.BaseResponseData;
import com.fenriro.suzzle.datastore.MatchStatus;
import com.fenriro.suzzle.datastore.MatchesListResponseData;
import com.fenriro.suzzle.datastore.PlayResponseData;
import com.fenriro.suzzle.datastore.RandomOpponentResponseData;
import com.fenriro.suzzle.imageloader.ScaricaImmaginiTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity que describe le opzioni per giocare online
 * 
 */
@SuppressLint({ "InflateParams", "DefaultLocale" })
public class PlayOnlineActivity extends ActionBarActivity {
	
	// Option rows shared with postChangeStatusUser and postCallMatchesList, which enable or
	// disable them; after a reply only one of the Suzzle and Facebook rows stays visible, chosen
	// by the login prefix.
	private LinearLayout suzzleOpponentsOption;
	private LinearLayout facebookOpponentsOption;
	private LinearLayout prevOpponentsOption;
	private LinearLayout onlineOpponentsOption;
	private LinearLayout randomOpponentOption;
	// Shows matchesAdapter, or has a null adapter after an empty or failed match-list reply.
	private ListView matchesListView = null;
	private MatchesListAdapter matchesAdapter = null;
	// Rebuilt on every successful match-list reply that has entries, and handed to a new
	// MatchesListAdapter; an empty reply leaves the previous array here but detaches it from the
	// list.
	private MatchInfo[] matchInfos = null;	
	// The bypass flag lives on the application object, so it outlives this activity; onResume and
	// onDestroy read it from a freshly fetched application instance.
	private SuzzleApp app = null;	
	// The "facebook_" prefix picks the Facebook row and Facebook friend list over the Suzzle ones;
	// when login is null, every option row except the random-opponent one ignores taps.
	private String login;
	private String nickname; 
	// password, pushToken and facebookFlag are set only on the main-screen launch path; a
	// notification launch leaves them as they were, which is null on a first create.
	private String password;
	private String pushToken;
	private String facebookFlag;
	
	private final String TAG = "PlayOnlineActivity";
	
	// Order matters: setContentView must run before any findViewById, and the intent is read
	// before the click handlers are installed because they read login when tapped. The online
	// status is sent last, so the rows exist when postChangeStatusUser toggles them.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SuzzleApp) getApplication();
		setContentView(R.layout.play_online_activity);
			
		matchesListView = (ListView) findViewById(R.id.lv_prev_match);
		Intent mIntent = getIntent();
		
		if(mIntent!=null){
			Bundle extras = mIntent.getExtras();
			// A null action or "ru" counts as a launch from the main screen; any other value is
			// handled as a notification launch and forwarded to the match detail screen.
			String action = extras.getString(Utility.EXTRA_ACTION);
			
			if(action==null || action.equals("ru")) {
				//Chiamata da activity principale
				app.setBypassPlayonline(false);
				login = mIntent.getStringExtra(Utility.INTENT_USER_LOGIN);
				// Unlike the other credentials, the nickname comes from preferences and not from
				// the intent.
				nickname = Utility.getStringPref(PlayOnlineActivity.this, Utility.PREF_NICKNAME, null);
				password = mIntent.getStringExtra(Utility.INTENT_USER_PASSWORD);
				pushToken = mIntent.getStringExtra(Utility.INTENT_USER_REGID);
				facebookFlag = mIntent.getStringExtra(Utility.INTENT_USER_ISFACEBOOK);
			} else {
				//Apertura da notifica gcm
				app.setBypassPlayonline(true);
				
				// The forwarded extras use the EXTRA_* keys, while openMatchDetail uses the
				// INTENT_MATCH_* keys for the same kind of data.
				Intent matchDetailIntent = new Intent(this, OnlineGameMatchDetailActivity.class);
				
				login = extras.getString(Utility.EXTRA_LOGIN);
				String sessionid = extras.getString(Utility.EXTRA_SESSION_ID);
				String gridCardinality = extras.getString(Utility.EXTRA_GRID_CARDINALITY);
				
				matchDetailIntent.putExtra(Utility.EXTRA_ACTION, action);
				matchDetailIntent.putExtra(Utility.EXTRA_LOGIN, login);
				matchDetailIntent.putExtra(Utility.EXTRA_SESSION_ID, sessionid);
				matchDetailIntent.putExtra(Utility.EXTRA_GRID_CARDINALITY, gridCardinality);
				
				Log.d(this.TAG,"PlayOnlineActivity " + " - onCreate()::Action <"+action+"> - login <"+login+"> - sessionid <" + sessionid + "> - gridCardinality <"+gridCardinality+">");					
				// onCreate does not return here: it still sets up every option row below, so this
				// activity sits beneath the match detail screen fully built.
				this.startActivity(matchDetailIntent);
			}
		}
		
		//Opzione per scegliere un avversario tra gli utenti Suzzle
		suzzleOpponentsOption = (LinearLayout) findViewById(R.id.btnPlayOnlineSuzzleOpponents);
		// Each option row repeats the same child ids (btn_option_icon, btn_option_title,
		// btn_option_subtitle), so each lookup is scoped to its own row and not to the whole
		// window.
		ImageView suzzleOpponentsOptionIcon = (ImageView)suzzleOpponentsOption.findViewById(R.id.btn_option_icon);
		suzzleOpponentsOptionIcon.setImageResource(R.drawable.ic_launcher);
		TextView suzzleOpponentsOptionTitle = (TextView)suzzleOpponentsOption.findViewById(R.id.btn_option_title);
		suzzleOpponentsOptionTitle.setText(R.string.lbl_play_online_suzzle_opponents);
		TextView suzzleOpponentsOptionSubtitle = (TextView)suzzleOpponentsOption.findViewById(R.id.btn_option_subtitle);
		suzzleOpponentsOptionSubtitle.setText(R.string.lbl_play_online_suzzle_opponents_summary);		
		
		suzzleOpponentsOption.setOnClickListener(new OnClickListener() {
        	
        	@Override 
			public void onClick(View v) {
						
				// Only non-Facebook logins open the Suzzle friend list; a "facebook_" login makes
				// this tap do nothing.
				if(login!=null && !login.startsWith("facebook_")){
					Intent playOpponentIntent = new Intent(PlayOnlineActivity.this, PlayersActivity.class);
					
					if(login!=null){
						playOpponentIntent.putExtra(Utility.INTENT_USER_LOGIN, login);
						playOpponentIntent.putExtra(Utility.INTENT_FRIEND_LIST, Utility.FRIEND_LIST_SUZZLE);
						
					}			
			
					startActivity(playOpponentIntent);				
				}
			}
		});
		
		//Opzione popup per scegliere un avversario da facebook
		facebookOpponentsOption = (LinearLayout) findViewById(R.id.btnPlayOnlineFacebookOpponents);
		ImageView facebookOpponentsOptionIcon = (ImageView)facebookOpponentsOption.findViewById(R.id.btn_option_icon);
		facebookOpponentsOptionIcon.setImageResource(R.drawable.fb);
		TextView facebookOpponentsOptionTitle = (TextView)facebookOpponentsOption.findViewById(R.id.btn_option_title);
		facebookOpponentsOptionTitle.setText(R.string.lbl_play_online_facebook_opponents);
		TextView facebookOpponentsOptionSubtitle = (TextView)facebookOpponentsOption.findViewById(R.id.btn_option_subtitle);
		facebookOpponentsOptionSubtitle.setText(R.string.lbl_play_online_facebook_opponents_summary);		
		
		facebookOpponentsOption.setOnClickListener(new OnClickListener() {
        	
        	@Override 
			public void onClick(View v) {
							
				// The mirror of the Suzzle row: only a "facebook_" login opens the Facebook friend
				// list.
				if(login!=null && login.startsWith("facebook_")){
					Intent playOpponentIntent = new Intent(PlayOnlineActivity.this, PlayersActivity.class);
					
					if(login!=null){
						playOpponentIntent.putExtra(Utility.INTENT_USER_LOGIN, login);
						playOpponentIntent.putExtra(Utility.INTENT_FRIEND_LIST, Utility.FRIEND_LIST_FACEBOOK);
						
					}			
			
					startActivity(playOpponentIntent);				
				}
			}
		});
		
		//Opzione popup per scegliere un avversario tra i precedenti 
		prevOpponentsOption = (LinearLayout) findViewById(R.id.btnPlayOnlinePrevOpponents);
		ImageView prevOpponentsOptionIcon = (ImageView)prevOpponentsOption.findViewById(R.id.btn_option_icon);
		prevOpponentsOptionIcon.setImageResource(R.drawable.imageview_prevopponents_background);
		TextView prevOpponentsOptionTitle = (TextView)prevOpponentsOption.findViewById(R.id.btn_option_title);
		prevOpponentsOptionTitle.setText(R.string.lbl_play_online_prev_opponents);
		TextView prevOpponentsOptionSubtitle = (TextView)prevOpponentsOption.findViewById(R.id.btn_option_subtitle);
		prevOpponentsOptionSubtitle.setText(R.string.lbl_play_online_prev_opponents_summary);		
		
		prevOpponentsOption.setOnClickListener(new OnClickListener() {
        	
        	@Override 
			public void onClick(View v) {
						
				// Any non-null login, Facebook or not, can open the previous-opponents list.
				if(login!=null){
					Intent playPrevOpponentIntent = new Intent(PlayOnlineActivity.this, PlayersActivity.class);
					
					if(login!=null){
						playPrevOpponentIntent.putExtra(Utility.INTENT_USER_LOGIN, login);
						playPrevOpponentIntent.putExtra(Utility.INTENT_FRIEND_LIST, Utility.PREVIOUS_OPPONENT_LIST);						
					}			
					
					startActivity(playPrevOpponentIntent);				
				}
			}
		});
		
		//Opzione per scegliere un avversario tra i giocatori online
		onlineOpponentsOption = (LinearLayout) findViewById(R.id.btnPlayOnlineOnlineOpponents);
		((ImageView)onlineOpponentsOption.findViewById(R.id.btn_option_icon)).setImageResource(R.drawable.imageview_playonline_background);
		((TextView)onlineOpponentsOption.findViewById(R.id.btn_option_title)).setText(R.string.lbl_play_online_online_opponents);
		((TextView)onlineOpponentsOption.findViewById(R.id.btn_option_subtitle)).setText(R.string.lbl_play_online_online_opponents_summary);
		
		onlineOpponentsOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the previous option, but asks PlayersActivity for
				// ONLINE_OPPONENT_LIST.
				if(login!=null){
					Intent playOnlineOpponentIntent = new Intent(PlayOnlineActivity.this, PlayersActivity.class);
					playOnlineOpponentIntent.putExtra(Utility.INTENT_USER_LOGIN, login);
					playOnlineOpponentIntent.putExtra(Utility.INTENT_FRIEND_LIST, Utility.ONLINE_OPPONENT_LIST);
					startActivity(playOnlineOpponentIntent);
				}
			}
		});
		
		//Opzione popup per scegliere un avversario casuale 
		randomOpponentOption = (LinearLayout) findViewById(R.id.btnPlayOnlineRandomOpponent);
		ImageView randomOpponentOptionIcon = (ImageView)randomOpponentOption.findViewById(R.id.btn_option_icon);
		randomOpponentOptionIcon.setImageResource(R.drawable.imageview_randomopponent_background);
		TextView randomOpponentOptionTitle = (TextView)randomOpponentOption.findViewById(R.id.btn_option_title);
		randomOpponentOptionTitle.setText(R.string.lbl_play_online_random_opponent);
		TextView randomOpponentOptionSubtitle = (TextView)randomOpponentOption.findViewById(R.id.btn_option_subtitle);
		randomOpponentOptionSubtitle.setText(R.string.lbl_play_online_random_opponent_summary);				
		
		// This row has no login check: it always opens the grid-size dialog, and
		// requestRandomOpponent sends whatever login holds.
		randomOpponentOption.setOnClickListener(new OnClickListener() {
        	
        	@Override 
			public void onClick(View v) {
							
				// The dialog is built on each tap and closes only through an item choice or the
				// close button.
				final Dialog dialog = new Dialog(PlayOnlineActivity.this, R.style.CustomDialog);
				dialog.setContentView(R.layout.dialog_listview);
				
				// A transparent window background leaves only the layout's own background visible.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
				// The dialog width comes from the activity's visible display frame: a 1080 px wide
				// frame gives (int)(1080 * 0.90) = 972 px.
				Rect displayRectangle = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
				
				RelativeLayout lyContainer = (RelativeLayout)dialog.findViewById(R.id.ly_dialog_listview);
				ViewGroup.LayoutParams layoutParams = lyContainer.getLayoutParams();
				layoutParams.width = (int) (displayRectangle.width() * 0.90f);
				// 320 dp is converted to pixels for the current density, for example 640 px at
				// density 2.0.
				layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						320, getResources().getDisplayMetrics());
				
				TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_listview_title);
				dialogTitle.setText(getString(R.string.dialog_choose_grid_cardinality_title).toUpperCase());
				
				ListView listView = (ListView) dialog.findViewById(R.id.dialog_listview_content);
				// List positions map to grid sizes in the switch below, so the order of
				// settings_side_width_array must match it.
				String[] sideWidthArray = getResources().getStringArray(R.array.settings_side_width_array);
				listView.setAdapter(new ArrayAdapter<String>(PlayOnlineActivity.this, android.R.layout.simple_list_item_1, sideWidthArray));
				listView.setTextFilterEnabled(true);
				listView.setOnItemClickListener(new OnItemClickListener() {
				    @Override
				    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				    	
				    	// The dialog is dismissed before the request, so it is already gone when
				    	// any alert or toast from the request appears.
				    	dialog.dismiss();
				    			    	
				    	// Position 0 gives 3, 1 gives 4 and 2 gives 5; any higher position keeps
				    	// GRID_CARDINALITY_DEFAULT_SIZE.
				    	int gridCardinality = Utility.GRID_CARDINALITY_DEFAULT_SIZE;
				    	
				    	switch (position) {
				    	case 0:
				    		gridCardinality = 3;
				    		break;
				    	case 1:
				    		gridCardinality = 4;
				    		break;
				    	case 2:
				    		gridCardinality = 5;
				    		break;		    		
				    	}										
				    		
						requestRandomOpponent(gridCardinality);						
				    }
				});
				
				Button close = (Button) dialog.findViewById(R.id.dialog_listview_close);
				close.setText(getString(R.string.lbl_close).toUpperCase());
				close.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {					
						dialog.dismiss();
					}
				});

				dialog.show();
						
			}
		});
		
        // Sends online "1" only on the main-screen path; the reply enables the option rows through
        // postChangeStatusUser.
        if(!app.isBypassPlayonline()) setOnlineStatus("1");		
	}	
	
	// Runs when an existing instance receives a new intent. Unlike onCreate it checks the extras
	// for null, and on the main-screen path it sends the online status directly, because the flag
	// it tests was just cleared. The notification path forwards to the match detail screen and
	// sends no status.
	@Override
	protected void onNewIntent(Intent intent) { 
	    super.onNewIntent(intent);	
	    Bundle extras = intent.getExtras();
   		if(extras!=null){   			
   			String action = extras.getString(Utility.EXTRA_ACTION);
   			
   			if(action==null || action.equals("ru")) {
   				//Chiamata da activity principale
   				app.setBypassPlayonline(false);   				
   				login = intent.getStringExtra(Utility.INTENT_USER_LOGIN);
   				nickname = Utility.getStringPref(PlayOnlineActivity.this, Utility.PREF_NICKNAME, null);
   				password = intent.getStringExtra(Utility.INTENT_USER_PASSWORD);
   				pushToken = intent.getStringExtra(Utility.INTENT_USER_REGID);
   				facebookFlag = intent.getStringExtra(Utility.INTENT_USER_ISFACEBOOK);
   				// onCreate is not run again for a new intent, so the online status has to be
   				// refreshed here for the new credentials.
   				setOnlineStatus("1");
   			} else {
   				//Apertura da notifica gcm
   				app.setBypassPlayonline(true);
   				
   				Intent matchDetailIntent = new Intent(this, OnlineGameMatchDetailActivity.class);
				
				// Only login is updated on this path; password, nickname, push token and the
				// Facebook flag keep their earlier values.
				login = extras.getString(Utility.EXTRA_LOGIN);
				String sessionid = extras.getString(Utility.EXTRA_SESSION_ID);
				String gridCardinality = extras.getString(Utility.EXTRA_GRID_CARDINALITY);
				
				matchDetailIntent.putExtra(Utility.EXTRA_ACTION, action);
				matchDetailIntent.putExtra(Utility.EXTRA_LOGIN, login);
				matchDetailIntent.putExtra(Utility.EXTRA_SESSION_ID, sessionid);
				matchDetailIntent.putExtra(Utility.EXTRA_GRID_CARDINALITY, gridCardinality);
				
				Log.d(this.TAG,"PlayOnlineActivity " + " - onNewIntent()::Action <"+action+"> - login <"+login+"> - sessionid <" + sessionid + "> - gridCardinality <"+gridCardinality+">");					
				this.startActivity(matchDetailIntent);
   			}
   		}	     
	} 
		
	// Reloads the match list every time the screen comes to the front, for example on return from
	// a match, unless the bypass flag is still set from a notification launch.
	@Override
	protected void onResume() {
		super.onResume();
		app = (SuzzleApp) getApplication();
		Log.d(TAG, "onResume()" + " - application.isBypassPlayonline()=<" + app.isBypassPlayonline() + ">");
		if(!app.isBypassPlayonline()){
			loadMatchesList();
		}
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app = (SuzzleApp) getApplication();
		// Sends "0" when the activity is destroyed; setOnlineStatus shows no message for "0", and
		// postChangeStatusUser only disables the rows.
		if(!app.isBypassPlayonline()) setOnlineStatus("0");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.play_online_activity, menu);
		return true;
	}
	
	// Only the refresh item is handled here; every other item goes to the superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		// Refresh calls GcmIntentService.clear and then loadMatchesList; it does not check the
		// bypass flag, so it reloads even after a notification launch.
		case R.id.action_refresh:
			GcmIntentService.clear(this);
			loadMatchesList();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
	
		return result;
	}
	
	/**
	 * Esegue la modifica dei servizi dell'utente (online / offline)
	 * 
	 * @param online
	 */
	private void setOnlineStatus(String online) {
		// online is the string "1" or "0". With no connection, only "1" shows an alert and no
		// request is sent. Otherwise it sends login, password, nickname, online and the Facebook
		// flag to ACCESS_SERVLET_URL, and if the request runs past HTTP_REQUEST_TIMEOUT,
		// postChangeStatusUser receives a response whose status is the timeout error.
		Log.d(TAG, "doChangeStatusUser()" + " - login=" + login + " - online=" + online);
				
		if (!Utility.isConnectedToInternet(PlayOnlineActivity.this)) {
			//come in postChangeStatusUser, solo andando online: all'uscita l'activity e' gia' distrutta
			if (online.equals("1")) {
				Utility.showMessage(PlayOnlineActivity.this, this.getString(R.string.dialog_alert_title),
						String.format(this.getString(R.string.dialog_no_connection), getString(R.string.app_name)));
			}
		} else {			
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	
        	params.add(new BasicNameValuePair("login", login));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("nickname", nickname));
        	params.add(new BasicNameValuePair("online", online));
        	params.add(new BasicNameValuePair("facebook", facebookFlag));
			
			//Aggiunge il regiserd id solo se sono attive le notifiche
			boolean pushNotificationEnabled = Utility.getBooleanPref(this, Utility.PREF_ENABLE_NOTIFICATIONS, true);
			// The notifications preference defaults to true, so when it was never saved a
			// non-null, non-empty push token is still sent.
			if (pushNotificationEnabled && pushToken!=null && !pushToken.isEmpty()) params.add(new BasicNameValuePair("push_token", pushToken));

			ChangeStatusUserTask task = new ChangeStatusUserTask(PlayOnlineActivity.this, online);    	
			task.execute(Utility.ACCESS_SERVLET_URL, params);
			
			// The timeout runnable passes the same online value, so postChangeStatusUser takes the
			// same "1" or "0" branch whether the reply came from the server or from the timeout.
			Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "doChangeStatusUser() - timeout");
			
					task.cancel(true);
				
					AccessResponseData errorResult = new AccessResponseData();        	
					errorResult.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);				
					postChangeStatusUser(errorResult, online);				
				}
			});
		}		
	}
		
	/**
	 * Esegue il post per il cambiamento di servizi dell'utente
	 * 
	 * @param responseData
	 * @param online
	 */
	public void postChangeStatusUser(AccessResponseData responseData, String online) {
				
    	// On success with "1", shows the Suzzle or Facebook row and enables the rest; on success
    	// with "0", disables every row. On failure with "1", disables every row and shows an
    	// alert; on failure with "0", it does nothing. A null response counts as a failure.
    	if(responseData!=null && responseData.getStatus().equals(AccessResponseData.STATUS_OK)){
	    	    	    
    		if(online.equals("1")){
	    		
	    		// A null login fails this test and goes to the else branch, so the Facebook row is
	    		// shown.
	    		if(login!=null && !login.startsWith("facebook_")){
		    		suzzleOpponentsOption.setEnabled(true);
					suzzleOpponentsOption.setVisibility(View.VISIBLE);
					facebookOpponentsOption.setVisibility(View.GONE);
	    		} else {
	    			facebookOpponentsOption.setEnabled(true);
	    			facebookOpponentsOption.setVisibility(View.VISIBLE);
					suzzleOpponentsOption.setVisibility(View.GONE);
	    		}

				prevOpponentsOption.setEnabled(true);
				onlineOpponentsOption.setEnabled(true);
				randomOpponentOption.setEnabled(true);
    		} else {		    	    		
    			// Going offline leaves visibility unchanged and only disables the rows.
    			suzzleOpponentsOption.setEnabled(false);
    			facebookOpponentsOption.setEnabled(false);
    			prevOpponentsOption.setEnabled(false);
    			onlineOpponentsOption.setEnabled(false);
    			randomOpponentOption.setEnabled(false);
    		}
	    	    	    
	    } else {
	    		    	    	
	    	// Failures while going offline are silent, as the existing comment in setOnlineStatus
	    	// explains.
	    	if(online.equals("1")){
		    	
	    		// Any status other than timeout or connection error, and a null response, keeps
	    		// the generic server error message; for a connection error the response's own
	    		// message is shown.
	    		String messageToDialog = this.getString(R.string.msg_server_error);
	    		
		    	if(responseData!=null && responseData.getStatus().equals(AccessResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR))
		    		messageToDialog = this.getString(R.string.msg_server_timeout);
		    		    	
		    	if(responseData!=null && responseData.getStatus().equals(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR))
		    		messageToDialog = responseData.getMessage();
	    		
		    	suzzleOpponentsOption.setEnabled(false);
    			facebookOpponentsOption.setEnabled(false);
    			prevOpponentsOption.setEnabled(false);
    			onlineOpponentsOption.setEnabled(false);
    			randomOpponentOption.setEnabled(false);
		    	
		    	Utility.showMessage(PlayOnlineActivity.this, this.getString(R.string.dialog_alert_title), messageToDialog);	    		
	    	}
	  
		}

	}
	
	/**
	 * Esegue la chiamata per ottenere la lista dei match attivi dell'utente
	 * 
	 */
	private void loadMatchesList() {
		// Sends only login to MATCHES_LIST_SERVLET_URL. With no connection it does nothing at all:
		// no alert and no change to the rows or the list.
		Log.d(TAG, "doMatchesList()" + " - login=" + login);
		
		if (Utility.isConnectedToInternet(PlayOnlineActivity.this)) {
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
			
        	params.add(new BasicNameValuePair("login", login));			

			MatchesListTask task = new MatchesListTask(PlayOnlineActivity.this);    	
			task.execute(Utility.MATCHES_LIST_SERVLET_URL, params);
			
			Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "doMatchesList() - timeout");
			
					task.cancel(true);
					// Unlike the status call, this timeout also removes the task's progress dialog
					// before reporting the timeout.
					task.removeProgressDialog();
				
					MatchesListResponseData errorResult = new MatchesListResponseData();        	
					errorResult.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);				
					postCallMatchesList(errorResult);				
				}
			});
		}	
	}
	
	/**
	 * Esegue il post della lista dei match attivi dell'utente
	 * 
	 * @param responseData
	 */
	public void postCallMatchesList(MatchesListResponseData responseData) {
				
    	// On success it re-enables the rows as postChangeStatusUser does for "1", then either
    	// rebuilds the list or clears it; on failure it disables the rows and clears the list
    	// without an alert. A null response counts as a failure.
    	if(responseData!=null && responseData.getStatus().equals(MatchesListResponseData.STATUS_OK)){
	    	    	    			    	
			Log.d(TAG, "postCallMatchesList()" + " - lista match attivi utente <" + login + "> ottenuta con successo!");
			
			if(login!=null && !login.startsWith("facebook_")){
	    		suzzleOpponentsOption.setEnabled(true);
				suzzleOpponentsOption.setVisibility(View.VISIBLE);
				facebookOpponentsOption.setVisibility(View.GONE);
    		} else {
    			facebookOpponentsOption.setEnabled(true);
    			facebookOpponentsOption.setVisibility(View.VISIBLE);
				suzzleOpponentsOption.setVisibility(View.GONE);
    		}

			prevOpponentsOption.setEnabled(true);
			onlineOpponentsOption.setEnabled(true);
			randomOpponentOption.setEnabled(true);
	    			    	
	    	// A null match list and an empty one are treated the same: the list view is cleared.
	    	if(responseData.getMatchStatus()!=null && responseData.getMatchStatus().size()>0){  
	    		ArrayList<MatchStatus> matchStatuses = responseData.getMatchStatus();
	    		// Each MatchStatus is copied field by field into a MatchInfo with the same index;
	    		// the end-of-session date is taken from getFineSessioneUtente.
	    		matchInfos = new MatchInfo[matchStatuses.size()];
		    	for (int i = 0; i < matchStatuses.size(); i++) {
		    		MatchStatus matchStatus = matchStatuses.get(i);		    			    		
		    		MatchInfo matchInfo = new MatchInfo();
		    		matchInfo.setLoginOpponent(matchStatus.getLoginOpponent());
		    		matchInfo.setImageProfileOpponent(matchStatus.getImageProfileOpponent());
		    		matchInfo.setNicknameOpponent(matchStatus.getNicknameOpponent());
		    		matchInfo.setStatusCaller(matchStatus.getStatusCaller());
		    		matchInfo.setStatusOpponent(matchStatus.getStatusOpponent());
		    		matchInfo.setSessionId(matchStatus.getSessionId());
		    		matchInfo.setGridCardinality(matchStatus.getGridCardinality());
		    		matchInfo.setEndSessionDate(matchStatus.getFineSessioneUtente());
		    		
		    		matchInfos[i] = matchInfo;
				}
		    	
		    	// A new adapter is made on every load, so rows never mix entries from an older
		    	// reply.
		    	matchesAdapter = new MatchesListAdapter(PlayOnlineActivity.this, matchInfos);        	
		    	matchesListView.setAdapter(matchesAdapter);		        	    	
	    	} else {
				// Clears the adapter only if one is set, so repeated empty replies do nothing.
				if(matchesAdapter!=null){
					matchesAdapter = null;
					matchesListView.setAdapter(null);		        	
				}
	    	}	
	    	
	    } else {
	    		    	
	    	// On failure the Suzzle/Facebook visibility is still set from the login, but that row
	    	// is disabled together with the others.
	    	if(login!=null && !login.startsWith("facebook_")){
	    		suzzleOpponentsOption.setEnabled(false);
				suzzleOpponentsOption.setVisibility(View.VISIBLE);
				facebookOpponentsOption.setVisibility(View.GONE);
    		} else {
    			facebookOpponentsOption.setEnabled(false);
    			facebookOpponentsOption.setVisibility(View.VISIBLE);
				suzzleOpponentsOption.setVisibility(View.GONE);
    		}

			prevOpponentsOption.setEnabled(false);
			onlineOpponentsOption.setEnabled(false);
			randomOpponentOption.setEnabled(false);
			
			if(matchesAdapter!=null){
				matchesAdapter = null;
				matchesListView.setAdapter(null);		        	
			}
	  
		}

	}
	
	
	/**
	 * Esegue la chiamata ai servizi online per la richiesta di gioco
	 * 
	 * @param sessionid
	 * @param action
	 * @param gridCardinality
	 * @param loginOpponent
	 */
	private void sendPlayRequest(final String sessionid, final String action, final String gridCardinality, final String loginOpponent) {
		// Sends login1 (this user), login2 (only when loginOpponent is not null), sessionid,
		// action and gc to PLAY_SERVLET_URL. The adapter sends "P" with a grid size, "Q" with gc
		// null, and "R" with gc and opponent both null, so gc can be a pair with a null value.
		// With no connection it shows the no-connection alert.
		Log.d(TAG, "doPlay()" + " - sessionid=<" + sessionid + "> - action=" + action + " - gridCardinality=" + gridCardinality + " - login=<" + login + "> - loginOpponent=<" + loginOpponent + ">");
				
		if (!Utility.isConnectedToInternet(PlayOnlineActivity.this)) {
			Utility.showMessage(PlayOnlineActivity.this, this.getString(R.string.dialog_alert_title),
					String.format(this.getString(R.string.dialog_no_connection), getString(R.string.app_name)));
		} else {		
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	
        	params.add(new BasicNameValuePair("login1", login));        	
        	if(loginOpponent!=null) params.add(new BasicNameValuePair("login2", loginOpponent));
        	params.add(new BasicNameValuePair("sessionid", sessionid));
        	params.add(new BasicNameValuePair("action", action));
			params.add(new BasicNameValuePair("gc", gridCardinality));
			
			// The task receives the same four values the timeout runnable passes to postCallPlay,
			// so both paths give postCallPlay the same arguments.
			PlayTask task = new PlayTask(PlayOnlineActivity.this, sessionid, action, gridCardinality, loginOpponent);			
			task.execute(Utility.PLAY_SERVLET_URL, params);
			
			Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "doPlay() - timeout");
			
					task.cancel(true);
					task.removeProgressDialog();
				
					PlayResponseData errorResult = new PlayResponseData();
					errorResult.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
					postCallPlay(errorResult, sessionid, action, gridCardinality, loginOpponent);				
				}
			});
		}	
	}
		
	/**
	 * Esegue il post chiamato quando l'utente sta effettuando le operazioni di gioco sul match
	 * 
	 * @param responseData
	 * @param action
	 * @param gridCardinality
	 */
	public void postCallPlay(final PlayResponseData responseData, final String sessionid, final String action, final String gridCardinality, final String loginOpponent) {
		
		// On success it branches on the action sent: "P" opens the match or reports a closed
		// session, "Q" notifies the opponent and reloads the list, and "R" only reloads the list.
		// On failure it shows an alert whose message follows the same rules as in
		// postChangeStatusUser.
		if(responseData!=null && responseData.getStatus().equals(PlayResponseData.STATUS_OK)){
			
			if(action.equals("P")){
					
				// When the returned session id is the literal "SESSION_CLOSED", the dialog below
				// is shown; any other value opens the match using the session id that was sent,
				// not the returned one.
				if(responseData.getPlayMatchData().getSessionid().equals("SESSION_CLOSED")){
	    			
	    			// Utility.createChooseOptionDialog is given an empty right label here, and
	    			// that button is hidden below, so the dialog has only a close button.
	    			final Dialog dialog = Utility.createChooseOptionDialog(PlayOnlineActivity.this, getString(R.string.dialog_alert_title), getString(R.string.dialog_alert_session_closed),
	    			getString(R.string.lbl_close), "");
	    			
					// Closing the dialog reloads the list, so the closed match's row is refreshed.
					Button optionLeft = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
		    		optionLeft.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							loadMatchesList();
						}
					});
					
					Button optionRight = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
					optionRight.setVisibility(View.GONE);
					
					dialog.show();	    			
	    		} else {		    		
	    			openMatchDetail(sessionid, gridCardinality);
	    		} 
			}
				
			// The three action checks are separate ifs, but each action equals only one letter, so
			// exactly one branch runs for "P", "Q" or "R".
			if(action.equals("Q")){						
				// Each extra is a "KEY#value" string: with loginOpponent "x", the first entry is
				// EXTRA_LOGIN + "#x". The four keys are the ones onCreate and onNewIntent read on
				// their notification path, and the action sent is "am".
				String[] extraData = new String[] {Utility.EXTRA_LOGIN + "#" + loginOpponent, 
					Utility.EXTRA_SESSION_ID + "#" + sessionid,
					Utility.EXTRA_GRID_CARDINALITY + "#" + gridCardinality,
					Utility.EXTRA_ACTION + "#am"};				
				// The opponent's login is the notification target, and this user's nickname is
				// passed along with it.
				Utility.doSendNotification(loginOpponent, "am", nickname, this, extraData);		
				loadMatchesList();
			}
			
			if(action.equals("R")){
				loadMatchesList();
			}			
						
		} else {
			
			// The alert is shown for every action; no list reload happens after a failure.
			String messageToDialog = this.getString(R.string.msg_server_error);				
			if(responseData!=null && responseData.getStatus().equals(PlayResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR))
				messageToDialog = this.getString(R.string.msg_server_timeout);
			if(responseData!=null && responseData.getStatus().equals(PlayResponseData.STATUS_HTTP_CONNECTION_ERROR))
				messageToDialog = responseData.getMessage();
						    		
			Utility.showMessage(PlayOnlineActivity.this, this.getString(R.string.dialog_alert_title), messageToDialog);	    			
				    		
		}

	}

	/**
	 * Apre l'activity per giocare il match
	 * 
	 * @param sessionid
	 * @param gridCardinality
	 */
	private void openMatchDetail(final String sessionid, final String gridCardinality) {
		// Uses the INTENT_MATCH_DETAIL_* and INTENT_MATCH_GRID_CARDINALITY keys and sends no
		// action extra, unlike the forwarding done in onCreate and onNewIntent.
		Intent matchDetailIntent = new Intent(PlayOnlineActivity.this, OnlineGameMatchDetailActivity.class);
		
		matchDetailIntent.putExtra(Utility.INTENT_MATCH_DETAIL_LOGIN, login);
		matchDetailIntent.putExtra(Utility.INTENT_MATCH_DETAIL_SESSION_ID, sessionid);
		matchDetailIntent.putExtra(Utility.INTENT_MATCH_GRID_CARDINALITY, gridCardinality);
		
		startActivity(matchDetailIntent);		
	}
	
	/**
	 * Esegue la chiamata per richiedere un avversario casuale
	 * 
	 */
	private void requestRandomOpponent(final int gridCardinality) {
		// Sends login and gc to RANDOM_OPPONENT_SERVLET_URL; with no connection it shows the
		// no-connection alert.
		Log.d(TAG, "doGetRandomOpponent()" + " - login=" + login);
		
		if (!Utility.isConnectedToInternet(PlayOnlineActivity.this)) {
			Utility.showMessage(PlayOnlineActivity.this, this.getString(R.string.dialog_alert_title),
					String.format(this.getString(R.string.dialog_no_connection), getString(R.string.app_name)));
		} else {						
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	
        	params.add(new BasicNameValuePair("login", login));
        	// The grid size is sent as its decimal string, for example 4 becomes "4".
        	params.add(new BasicNameValuePair("gc", gridCardinality+""));
			
			RandomOpponentTask task = new RandomOpponentTask(PlayOnlineActivity.this, gridCardinality);    	
			task.execute(Utility.RANDOM_OPPONENT_SERVLET_URL, params);
			
			// The timeout passes the same gridCardinality to postCallGetRandomOpponent, so the
			// timeout path calls it with the same arguments as the task.
			Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "doGetRandomOpponent() - timeout");
			
					task.cancel(true);
					task.removeProgressDialog();
				
					RandomOpponentResponseData errorResult = new RandomOpponentResponseData();        	
					errorResult.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);				
					postCallGetRandomOpponent(errorResult, gridCardinality);				
				}
			});
		}	
	}
	
	/**
	 * Esegue il post per la richiesta di ricerca di un avversario casuale
	 * 
	 * @param responseData
	 */
	public void postCallGetRandomOpponent(final RandomOpponentResponseData responseData, final int gridCardinality) {
				
    	// On success, an opponent with a login means a match was paired: a toast shows the
    	// opponent's nickname and the list reloads. Success without an opponent login only shows
    	// the waiting toast and does not reload. Failures show an alert.
    	if(responseData!=null && responseData.getStatus().equals(RandomOpponentResponseData.STATUS_OK)){
	    	    	    			    	
	    	// getRandomOpponent() can be null or have a null login on a successful reply; both
	    	// cases mean no opponent yet.
	    	if(responseData.getRandomOpponent()!=null && responseData.getRandomOpponent().getLogin()!=null){
	    		String nicknameRandomUser = responseData.getRandomOpponent().getNickname();	    		
	    		Toast toast = Toast.makeText(getApplicationContext(), String.format(getString(R.string.msg_associate_random_user), nicknameRandomUser), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();				
				loadMatchesList();
	    	} else {	    		
	    		// The toast uses the application context and bottom gravity, as in the paired
	    		// case.
	    		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_wait_random_user), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
	    	}	
	    	
	    } else {	    	
	    	
	    	String messageToDialog = this.getString(R.string.msg_server_error);
	    	if(responseData!=null && responseData.getStatus().equals(RandomOpponentResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR))
	    		messageToDialog = this.getString(R.string.msg_server_timeout);
	    	if(responseData!=null && responseData.getStatus().equals(RandomOpponentResponseData.STATUS_HTTP_CONNECTION_ERROR))
	    		messageToDialog = responseData.getMessage();
	    	// On top of the shared error cases, an already-called status gets its own message;
	    	// this check runs last, so it overrides the generic text.
	    	if(responseData!=null && responseData.getStatus().equals(RandomOpponentResponseData.STATUS_RANDOM_USER_ALREADY_CALLED))
	    		messageToDialog = getString(R.string.msg_already_asked_random_user);

	    	Utility.showMessage(PlayOnlineActivity.this, this.getString(R.string.dialog_alert_title), messageToDialog);
		
		}

	}
		
	/**
	 * Adapter per la lista dei match attivi.
	 * 
	 */
	public class MatchesListAdapter extends ArrayAdapter<MatchInfo> {
	  
		/**
		 * Values compared with the caller and opponent status strings of each MatchInfo; an
		 * opponent status of null is handled separately as a waiting row.
		 */
		public static final String STATUS_QUIT = "Q";
		public static final String STATUS_PLAY = "P";
		public static final String STATUS_FINISHED = "F";
		/**
		 * The activity is kept for its layout inflater; getView inflates matches_row itself, not
		 * the players_row resource passed to super.
		 */
		private final Activity context;
		
		/**
		 * The rows come from the array given here; postCallMatchesList makes a new adapter for
		 * each reply and never changes this array.
		 */
		public MatchesListAdapter(Activity context, MatchInfo[] matchInfoData) {
			super(context, R.layout.players_row, matchInfoData);
			this.context = context;
		}
	 
		/**
		 * Cached child views stored in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		class RowHolder {
			public TextView nicknameText;
			public TextView statusText;
			public ImageView icon;
			public Button actionButton;			
		}
		
		/**
		 * Picks the row's button from the two statuses. Opponent null: disabled wait button with a
		 * long-click that offers "R". Caller null or "P" with opponent "Q": abandoned, button
		 * sends "R". Caller "P" with opponent not "Q": Play opens the match directly. Caller null
		 * with opponent not "Q": a dialog offers accept ("P") or quit ("Q"). Caller "Q":
		 * abandoned, "R". Caller "F": finished dialog. For example, caller "P" and opponent "P"
		 * gives the Play button.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        
	        final MatchInfo info = getItem(position);
	        
			RowHolder holder = null;
			// A row is inflated only when no recycled view is given; otherwise its cached holder
			// is reused, so every field set below must be set on all paths.
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.matches_row, null);
				holder = new RowHolder();
				holder.nicknameText = (TextView) convertView.findViewById(R.id.nickname_player);
				holder.statusText = (TextView) convertView.findViewById(R.id.nickname_player_status);				
				holder.icon = (ImageView) convertView.findViewById(R.id.icon_player);
				holder.actionButton = (Button) convertView.findViewById(R.id.btn_players_row);			 
				convertView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}
			//una riga riciclata non deve mantenere il long click della partita mostrata in precedenza
			convertView.setOnLongClickListener(null);
			
			// A null nickname writes an empty string, so a recycled row never keeps the previous
			// opponent's name.
			if(info.getNicknameOpponent() != null){
				holder.nicknameText.setText(info.getNicknameOpponent());
			} else {
				holder.nicknameText.setText("");
			}
			
			//"facebook_" e' lungo 9 caratteri
			String loginOpponent = info.getLoginOpponent(); 
			if(loginOpponent.startsWith("facebook_"))
			{
				// The login without its "facebook_" prefix is formatted into FACEBOOK_ICON_URL.
				// The placeholder is set and the URL is stored as the tag before the download task
				// starts.
				String urlFacebookProfileImage = String.format(Utility.FACEBOOK_ICON_URL, loginOpponent.substring("facebook_".length()));
				holder.icon.setImageResource(R.drawable.unknown);
				holder.icon.setTag(urlFacebookProfileImage);
				new ScaricaImmaginiTask(holder.icon).execute(urlFacebookProfileImage);
			} else {
				// Non-Facebook opponents use SUZZLE_PROFILE_IMAGE_URL with the stored image name,
				// and get only the placeholder when there is none.
				if(info.getImageProfileOpponent() != null){			
					String urlImageProfileOpponent = String.format(Utility.SUZZLE_PROFILE_IMAGE_URL, info.getImageProfileOpponent());
					holder.icon.setImageResource(R.drawable.unknown);
					holder.icon.setTag(urlImageProfileOpponent);
					new ScaricaImmaginiTask(holder.icon).execute(urlImageProfileOpponent);			
				} else {
					holder.icon.setImageResource(R.drawable.unknown);
				}
			}

			
			final String statusOpponent = info.getStatusOpponent();
			final String statusCaller = info.getStatusCaller();	
			
			// Opponent status null means the opponent has no status yet; that row is handled in
			// the final else as a waiting row.
			if(statusOpponent!=null){
				// This block covers caller null and caller "P"; the caller "Q" and "F" cases
				// follow as separate checks.
				if(statusCaller==null || statusCaller.equals(STATUS_PLAY)){
					// An opponent status of "Q" takes priority, so the row is shown as abandoned
					// even if the caller is playing.
					if(statusOpponent.equals(STATUS_QUIT)){
						holder.actionButton.setText(R.string.lbl_button_matches_abandoned);
						holder.statusText.setText(R.string.lbl_button_matches_abandoned_status);						
						holder.actionButton.setEnabled(true);
						holder.actionButton.setOnClickListener(new OnClickListener() {						
							@Override
							public void onClick(View v) {																								
								sendPlayRequest(info.getSessionId(), "R", null, null);
							}
						});
					} else if(statusCaller!=null && !statusCaller.equals(STATUS_QUIT) && statusOpponent!=null && !statusOpponent.equals(STATUS_QUIT)){
						// Reached only when the caller is "P" and the opponent is not "Q": both
						// sides are active, so the button opens the match with no server call.
						holder.actionButton.setText(R.string.lbl_button_friends_play);
						holder.statusText.setText(PlayOnlineActivity.this.getString(R.string.lbl_button_matches_play_status) + " " + info.getGridCardinality());					
						holder.actionButton.setEnabled(true);
						holder.actionButton.setOnClickListener(new OnClickListener() {						
							@Override
							public void onClick(View v) {
								openMatchDetail(info.getSessionId(), info.getGridCardinality());
							}
						});
					} else {
						// Reached when the caller is null and the opponent is not "Q": the user
						// must accept or quit through a dialog.
						holder.actionButton.setText(R.string.lbl_button_matches_play);
						holder.statusText.setText(PlayOnlineActivity.this.getString(R.string.lbl_button_matches_play_status) + " " + info.getGridCardinality());					
						holder.actionButton.setEnabled(true);
						
						holder.actionButton.setOnClickListener(new OnClickListener() {						
							@Override
							public void onClick(View v) {
								
								// Same dialog setup as the random-opponent dialog in onCreate,
								// except the height is 280 dp.
								final Dialog dialog = new Dialog(PlayOnlineActivity.this, R.style.CustomDialog);
								dialog.setContentView(R.layout.dialog_listview);
								
								dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								
								Rect displayRectangle = new Rect();
								Window window = PlayOnlineActivity.this.getWindow();
								window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
								
								RelativeLayout lyContainer = (RelativeLayout)dialog.findViewById(R.id.ly_dialog_listview);
								ViewGroup.LayoutParams layoutParams = lyContainer.getLayoutParams();
								layoutParams.width = (int) (displayRectangle.width() * 0.90f);
								layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
										280, getResources().getDisplayMetrics());
								
								TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_listview_title);
								dialogTitle.setText(PlayOnlineActivity.this.getString(R.string.msg_matches_action).toUpperCase());
								
								ListView listView = (ListView) dialog.findViewById(R.id.dialog_listview_content);
								// Positions in status_decision_array map to the switch below: 0
								// accepts and 1 quits.
								String[] statusArray = PlayOnlineActivity.this.getResources().getStringArray(R.array.status_decision_array);
								listView.setAdapter(new ArrayAdapter<String>(PlayOnlineActivity.this, android.R.layout.simple_list_item_1, statusArray));
								listView.setTextFilterEnabled(true);
								listView.setOnItemClickListener(new OnItemClickListener() {
								    @Override
								    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								    	
								    	dialog.dismiss();
								    	
								    	switch (position) {
								    	case 0: 
								    		// Only when the caller has no status yet is the
								    		// opponent sent an "ap" notification before the "P"
								    		// request.
								    		if(statusCaller==null){
												Utility.doSendNotification(info.getLoginOpponent(), "ap", nickname, PlayOnlineActivity.this);
											}
											sendPlayRequest(info.getSessionId(), "P", info.getGridCardinality(), info.getLoginOpponent());
											break;									
								    	case 1:							    		
											// Quitting sends no grid size; postCallPlay then
											// notifies the opponent and reloads the list.
											sendPlayRequest(info.getSessionId(), "Q", null, info.getLoginOpponent());
											break;
									}										
								    }
								});
								
								Button close = (Button) dialog.findViewById(R.id.dialog_listview_close);
								close.setText(PlayOnlineActivity.this.getString(R.string.lbl_close).toUpperCase());
								close.setOnClickListener(new OnClickListener() {								
									@Override
									public void onClick(View v) {							
										dialog.dismiss();									
									}
								});

								dialog.show();		
							}
						});
					}
				}
				
				// Checked after the block above, which never runs for caller "Q", so this is the
				// only branch that sets the button for a caller who has quit.
				if(statusCaller!=null && statusCaller.equals(STATUS_QUIT)){						
					holder.actionButton.setText(R.string.lbl_button_matches_abandoned);
					holder.statusText.setText(R.string.lbl_button_matches_abandoned_status);					
					holder.actionButton.setEnabled(true);
					holder.actionButton.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {																
							sendPlayRequest(info.getSessionId(), "R", null, null);
						}
					});
				}
								
				// A finished match shows the end-of-session date after a short label, and the
				// button opens a dialog with three choices.
				if(statusCaller!=null && statusCaller.equals(STATUS_FINISHED)){
					holder.actionButton.setText(R.string.lbl_button_matches_played);
					holder.statusText.setText(PlayOnlineActivity.this.getString(R.string.match_data_end_session_short) + " " + info.getEndSessionDate());					
					holder.actionButton.setEnabled(true);
					holder.actionButton.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							
							final Dialog dialog = new Dialog(PlayOnlineActivity.this, R.style.CustomDialog);
							dialog.setContentView(R.layout.dialog_listview);
							
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							
							Rect displayRectangle = new Rect();
							Window window = PlayOnlineActivity.this.getWindow();
							window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
							
							RelativeLayout lyContainer = (RelativeLayout)dialog.findViewById(R.id.ly_dialog_listview);
							ViewGroup.LayoutParams layoutParams = lyContainer.getLayoutParams();
							layoutParams.width = (int) (displayRectangle.width() * 0.90f);
							layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
									320, getResources().getDisplayMetrics());
							
							TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_listview_title);
							dialogTitle.setText(PlayOnlineActivity.this.getString(R.string.msg_matches_action).toUpperCase());
							
							ListView listView = (ListView) dialog.findViewById(R.id.dialog_listview_content);
							// Positions in status_finished_array: 0 opens the standings for this
							// grid size, 1 opens the match detail without a grid size, and 2 sends
							// "R".
							String[] statusArray = PlayOnlineActivity.this.getResources().getStringArray(R.array.status_finished_array);
							listView.setAdapter(new ArrayAdapter<String>(PlayOnlineActivity.this, android.R.layout.simple_list_item_1, statusArray));
							listView.setTextFilterEnabled(true);
							listView.setOnItemClickListener(new OnItemClickListener() {
							    @Override
							    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							    	
							    	dialog.dismiss();
							    	
							    	switch (position) {
							    	case 0: 						    	
										Intent standingIntent = new Intent(PlayOnlineActivity.this, StandingActivity.class);
										standingIntent.putExtra(Utility.INTENT_MATCH_GRID_CARDINALITY, info.getGridCardinality());				
										standingIntent.putExtra(Utility.INTENT_USER_LOGIN, login);			
										startActivity(standingIntent);
										break;									
							    	case 1: 						    	
										Intent matchDetailIntent = new Intent(PlayOnlineActivity.this, OnlineGameMatchDetailActivity.class);				
										matchDetailIntent.putExtra(Utility.INTENT_MATCH_DETAIL_LOGIN, login);
										matchDetailIntent.putExtra(Utility.INTENT_MATCH_DETAIL_SESSION_ID, info.getSessionId());
										startActivity(matchDetailIntent);
										break;		
									// The last case needs no break; "R" then reloads the list
									// through postCallPlay.
									case 2:											
										sendPlayRequest(info.getSessionId(), "R", null, null);								
								}										
							    }
							});
							
							Button close = (Button) dialog.findViewById(R.id.dialog_listview_close);
							close.setText(PlayOnlineActivity.this.getString(R.string.lbl_close).toUpperCase());
							close.setOnClickListener(new OnClickListener() {								
								@Override
								public void onClick(View v) {							
									dialog.dismiss();									
								}
							});

							dialog.show();
							
						}
					});
				}				
			} else {
				// A waiting row has its button disabled, so a long press on the row is its only
				// action.
				holder.actionButton.setText(R.string.lbl_button_matches_wait);
				holder.statusText.setText(R.string.lbl_button_matches_wait_status);				
				holder.actionButton.setEnabled(false);
				
				// This listener is set only for waiting rows; the reset at the top of getView
				// keeps recycled rows from carrying it over.
				convertView.setOnLongClickListener(new OnLongClickListener() {					
					@Override
					public boolean onLongClick(View v) {						

    	    			// The left option ("yes") sends "R" for this session, and the right option
    	    			// only closes the dialog.
    	    			final Dialog dialog = Utility.createChooseOptionDialog(PlayOnlineActivity.this, getString(R.string.dialog_alert_title), getString(R.string.dialog_alert_end_round),
    	    			getString(R.string.dialog_alert_yes), getString(R.string.dialog_alert_no));
    	    			
    					Button optionLeft = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
    		    		optionLeft.setOnClickListener(new OnClickListener() {
    						
    						@Override
    						public void onClick(View v) {
    							dialog.dismiss();
								sendPlayRequest(info.getSessionId(), "R", null, null);
    						}
    					});
    		    		
    					Button optionRight = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
    					optionRight.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {
								dialog.dismiss();						
							}
						});
    					
    					dialog.show();	
    					// Returning true marks the long press as handled, so no normal click is
    					// delivered after it.
    					return true;
					}
				});
			}

			// A recycled row is returned with its holder, image tag and listeners set again for
			// this item.
			return convertView;
	    }
	}	
	
	/**
	 * Classe che descrive il match attivo
	 * 
	 */
	private class MatchInfo {
		
		/**
		 * Filled only by postCallMatchesList from one MatchStatus; every field is a String,
		 * including the grid size, which is passed on to intents and requests as text.
		 */
		private String loginOpponent;
		private String statusCaller;
		private String statusOpponent;
		private String nicknameOpponent;
		private String imageProfileOpponent;
		private String sessionId;
		private String gridCardinality;
		private String endSessionDate;

		public String getLoginOpponent() {
			return loginOpponent;
		}
		public void setLoginOpponent(String loginOpponent) {
			this.loginOpponent = loginOpponent;
		}
		public String getStatusCaller() {
			return statusCaller;
		}
		public void setStatusCaller(String statusCaller) {
			this.statusCaller = statusCaller;
		}
		public String getStatusOpponent() {
			return statusOpponent;
		}
		public void setStatusOpponent(String statusOpponent) {
			this.statusOpponent = statusOpponent;
		}
		public String getNicknameOpponent() {
			return nicknameOpponent;
		}
		public void setNicknameOpponent(String nicknameOpponent) {
			this.nicknameOpponent = nicknameOpponent;
		}
		public String getSessionId() {
			return sessionId;
		}
		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
		public String getGridCardinality() {
			return gridCardinality;
		}
		public void setGridCardinality(String gridCardinality) {
			this.gridCardinality = gridCardinality;
		}		
		public String getEndSessionDate() {
			return endSessionDate;
		}
		public void setEndSessionDate(String endSessionDate) {
			this.endSessionDate = endSessionDate;
		}		
		public String getImageProfileOpponent() {
			return imageProfileOpponent;
		}
		public void setImageProfileOpponent(String imageProfileOpponent) {
			this.imageProfileOpponent = imageProfileOpponent;
		}
	}
}
