/*
 * Shows one list of players, chosen by the launching intent's list mode: the user's Suzzle
 * friends, their Facebook friends, or their previous or online opponents. From that list the user
 * can search, add, accept, reject, delete, and invite people to play. Each server action follows
 * the same steps: check connectivity, build name/value parameters, start a connection task, and
 * arm a timeout runnable that cancels the task and hands a synthetic timeout result to the
 * matching public postCall method. That method then either builds a new PlayersListAdapter or
 * shows an error. Facebook data comes from a two-request Graph batch started in onCreate, whose
 * callbacks fill facebookFriends and facebookFriendsMap before the Facebook header and list are
 * drawn, while the adapter turns each row's status into an action button whose handlers call back
 * into this activity.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenriro.suzzle.connection.InviteToPlayTask;
import com.fenriro.suzzle.connection.PlayersFriendChangeStatusTask;
import com.fenriro.suzzle.connection.PlayersFriendTask;
import com.fenriro.suzzle.connection.PreviousOnlineOpponentTask;
import com.fenriro.suzzle.connection.UsersListTask;
import com.fenriro.suzzle.datastore.BaseResponseData;
import com.fenriro.suzzle.datastore.ChangeStatusFriendResponseData;
import com.fenriro.suzzle.datastore.Friend;
import com.fenriro.suzzle.datastore.Opponent;
import com.fenriro.suzzle.datastore.PlayResponseData;
import com.fenriro.suzzle.datastore.PlayerFriendsResponseData;
import com.fenriro.suzzle.datastore.PreviousOnlineOpponentsResponseData;
import com.fenriro.suzzle.datastore.User;
import com.fenriro.suzzle.datastore.UsersListResponseData;
import com.fenriro.suzzle.imageloader.ScaricaImmaginiTask;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DefaultLocale covers the toUpperCase and toLowerCase calls made without an explicit Locale, and
 * InflateParams covers inflating players_row with a null parent inside the adapter.
 */
@SuppressLint({ "DefaultLocale", "InflateParams" })
public class PlayersActivity extends ActionBarActivity {
	
	// Log tag used by every Log call in the activity, its callbacks and its timeout runnables.
	public static String TAG = "PlayersActivity";
	
	// Built in onCreate with a null status callback, so session changes raise no callback here;
	// every later lifecycle method forwards to it, so it must exist before onResume runs.
	private UiLifecycleHelper uiHelper;
	// Login of the current user, read from the intent. It is sent as the login parameter of the
	// friend, opponent and play requests, and compared case-insensitively with search results to
	// leave the user themself out.
	private String login = null;
	// Read from preferences rather than the intent; passed as the sender name in each
	// Utility.doSendNotification call.
	private String nickname = null;
	// Selects which list is shown and what search and refresh do. It defaults to
	// FRIEND_LIST_SUZZLE when the intent lacks the extra, and keeps its initial 0 when getIntent
	// returns null.
	private int listMode = 0;
	// Friends from the last successful listFriends response. searchUsers reads it to leave out
	// people already on the list, and postChangeStatusFriend blanks a deleted entry's login in
	// place.
	private ArrayList<Friend> friendList = null;
	// Invitable Facebook friends, one Graph JSON object each with id, name and picture; only
	// searchFacebookFriends reads it, so these people never appear before a search.
	private List<JSONObject> facebookFriends = null;
	private ListView listView = null;
	private Button searchButton = null;
	private EditText searchField = null;
	private TextView titleView = null;
	// Adapter currently set on listView, or null after a list was cleared; every reload replaces
	// it with a new instance instead of updating the old one.
	private PlayersListAdapter adapter = null;
	// Facebook id to display name for friends returned by the my-friends request. Being a
	// Hashtable, it cannot hold a null id or name.
	private Hashtable<String, String> facebookFriendsMap = null;
	
	// Sets up the Facebook session and lifecycle helper before anything reads the session, then
	// reads the intent, wires the search button and starts the first load for listMode.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.players_activity);
		
		// lancio a vuoto per abilitare eventi facebook
		 Session facebookSession = Session.getActiveSession();
    	// Only when no session is active: reuse one saved in the instance state if there is one,
    	// otherwise create a fresh one, and make it the active session for the rest of the
    	// activity.
    	if (facebookSession == null) {
    		if (savedInstanceState != null) {
    			facebookSession = Session.restoreSession(this, null, null, savedInstanceState);
    		}
    		if (facebookSession == null) {
    			facebookSession = new Session(this);
    		}
        	Session.setActiveSession(facebookSession);
        	
        	// A session that found a cached token is opened for read straight away with no
        	// callback; sessions in any other state are left unopened.
        	if(facebookSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
        		facebookSession.openForRead(new Session.OpenRequest(this).setCallback(null));
        	}
		}
		
        // Must be created and given onCreate here, because onResume, onPause, onSaveInstanceState
        // and onDestroy all forward to it.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null){
			login = intent.getStringExtra(Utility.INTENT_USER_LOGIN);
			nickname = Utility.getStringPref(this, Utility.PREF_NICKNAME, null);
			listMode = intent.getIntExtra(Utility.INTENT_FRIEND_LIST, Utility.FRIEND_LIST_SUZZLE);
		}
		
		listView = (ListView) findViewById(R.id.lv_players);
		searchField = (EditText) findViewById(R.id.et_players_friends_search);
		titleView = (TextView) findViewById(R.id.tv_players_friends);
		searchButton = (Button) findViewById(R.id.btn_players_friends_search);
		// The search button dispatches on listMode: a server search in Suzzle mode, a local filter
		// over already loaded data in Facebook mode; the opponent modes fall through the switch
		// without any action.
		searchButton.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View view) {
	   			// Trimming makes a key of only spaces count as empty, so it gets the insert-query
	   			// message and no search runs.
	   			String searchKey = searchField.getText().toString().trim();
	   			
	   			if (searchKey == null || searchKey.isEmpty()) {
	   				Utility.showMessage(PlayersActivity.this, getString(R.string.dialog_alert_title), getString(R.string.msg_friends_insert_query));
	   			} else {
	   				switch (listMode) {
		   			case Utility.FRIEND_LIST_SUZZLE:
		   				searchUsers();
		   				break;
		   				
		   			case Utility.FRIEND_LIST_FACEBOOK:
		   				searchFacebookFriends();
		   				break;
	   				}
	   			}
	   		}});
		
		// First load for the chosen mode: Suzzle mode sets its header and fetches friends, the
		// opponent modes fetch opponents, and Facebook mode draws nothing until the batch below
		// reports back.
		switch (listMode) {
		case Utility.FRIEND_LIST_SUZZLE:
			showAppFriendsHeader();
			break;
			
		case Utility.FRIEND_LIST_FACEBOOK:
			Session currentSession = Session.getActiveSession();
	    	// Without an opened session no Graph request is made, so no header or list is drawn
	    	// until a refresh calls showFacebookFriendsHeader over whatever map is loaded.
	    	if (currentSession != null && currentSession.isOpened()) {
	    	
	    		// Both Graph requests go into one batch so they share a single asynchronous
	    		// execution; each request keeps its own callback.
	    		RequestBatch requestBatch = new RequestBatch();
		
	    		// richiesta lista amici facebook invitabili all'applicazione
	    		Request facebookRequest = Request.newGraphPathRequest(facebookSession, "/me/invitable_friends", new Request.Callback() {
					
					@Override
					public void onCompleted(Response response) {
						// Invitable-friends callback: an error is only logged, and a result is
						// ignored if another session became active in the meantime.
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, error.toString());
						} else if (currentSession == Session.getActiveSession()) {
							
							if (response != null) {
								GraphObject responseObject = response.getGraphObject();
								// The data property is read as a JSON array; each element is
								// copied in through optJSONObject, which gives null for an entry
								// that is not a JSON object.
								JSONArray array = (JSONArray) responseObject.getProperty("data");
								
								// The list is rebuilt from scratch on each successful response, so
								// reloading never appends duplicates; nothing is drawn here.
								facebookFriends = new ArrayList<JSONObject>();
								if (array.length() > 0) {
									for (int i=0; i<array.length(); i++) {
										facebookFriends.add(array.optJSONObject(i));
									}
								}
								
							}
						}
					}
				});
	    		// Limits the invitable-friends fields to the three that searchFacebookFriends
	    		// reads: id, name and picture.
	    		Bundle facebookParams = new Bundle();
	    	    facebookParams.putString("fields", "id,name,picture");
	    	    facebookRequest.setParameters(facebookParams);
	    		requestBatch.add(facebookRequest);
	    	    
	    	    
	    		// richiesta lista amici facebook che usano già l'applicazione
	    		Request facebookFriendsListRequest = Request.newMyFriendsRequest(facebookSession, new Request.GraphUserListCallback() {
					
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						// My-friends callback; this is the callback that draws the Facebook list,
						// through showFacebookFriendsHeader.
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, error.toString());
						} else if (currentSession == Session.getActiveSession()) {
							
							if (users != null && users.size() > 0) {
								// A new map is built only when users come back. With no users, any
								// earlier map is kept and drawn again.
								facebookFriendsMap = new Hashtable<String, String>();
								
								for(int i=0; i<users.size(); i++) {
									GraphUser graphFriend = users.get(i);
									// Hashtable.put throws NullPointerException on a null id or
									// name; the catch logs it, skips that friend and lets the loop
									// go on.
									try {
										String id = graphFriend.getId();
										String nick = graphFriend.getName();
										facebookFriendsMap.put(id, nick);
									} catch (Exception e) {
										Log.d(TAG, "newMyFriendsRequest", e);
									}
								}
							}
							
							// Runs after every successful response, even an empty one, so the
							// header is always set and the list is redrawn from
							// facebookFriendsMap.
							showFacebookFriendsHeader();
						}
					}
				});
	    		// Only id and name are asked for, the two values stored per friend in
	    		// facebookFriendsMap.
	    		Bundle facebookFriendsListParams = new Bundle();
	    		facebookFriendsListParams.putString("fields", "id,name");
	    		facebookFriendsListRequest.setParameters(facebookFriendsListParams);
	     		requestBatch.add(facebookFriendsListRequest);
	     		// Nothing waits on the batch. Until its callbacks run, facebookFriends and
	     		// facebookFriendsMap stay null and a Facebook search finds nothing.
	     		requestBatch.executeAsync();
	    	}
			break;
			
		// Both opponent modes share one loader, which picks the servlet URL from listMode.
		case Utility.PREVIOUS_OPPONENT_LIST:
		case Utility.ONLINE_OPPONENT_LIST:
			listPreviousOnlineOpponents();
			break;
			
		}
		
	}
	
	// Sets the Suzzle title and background, then reloads friends; postChangeStatusFriend also
	// calls it to refresh the list after a change.
	private void showAppFriendsHeader() {
		titleView.setText(getString(R.string.lbl_friends_list) + " " + getString(R.string.app_name).toUpperCase());
		titleView.setBackgroundResource(R.drawable.options_label_background_suzzle);
		
		listFriends();
	}
	
	// Sets the Facebook title and background, then redraws from facebookFriendsMap only; no Graph
	// request is made here.
	private void showFacebookFriendsHeader() {
		titleView.setText(getString(R.string.lbl_friends_list) + " FACEBOOK");
		titleView.setBackgroundResource(R.drawable.options_label_background_facebook);
		
		showFacebookFriends();
	}
	
	// Asks before deleting a friend. The facebook_ prefix is stripped only for the message, and
	// changeFriendStatus gets the full login with status D; for example facebook_123 is shown as
	// "123" but sent as facebook_123.
	private void confirmDeleteFriend(String login) {
		String friend = login;
		if (friend.startsWith("facebook_")) {
			friend = friend.substring("facebook_".length());
		}
		
		final Dialog dialog = Utility.createChooseOptionDialog(this, 
				getString(R.string.dialog_alert_title), 
				getString(R.string.msg_friends_delete_user) + " \"" + friend + "\"?", 
				getString(R.string.dialog_alert_yes), 
				getString(R.string.dialog_alert_no));
		
		// The left button is the yes choice and the right one is no, matching the order the labels
		// were passed to createChooseOptionDialog.
		Button leftButton = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				
				changeFriendStatus(login, "D");
			}
		});
		
		Button rightButton = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	// Opens the Facebook requests dialog addressed to one friend id, with the invite caption as
	// message; the outcome is only reported by toast and the list is not changed.
	private void inviteFacebookFriend(String friendId) {
		Session facebookSession = Session.getActiveSession();
		
		Bundle facebookParams = new Bundle();
		facebookParams.putString("message", getString(R.string.msg_facebook_invite_caption));
		facebookParams.putString("to", friendId);
		
		WebDialog inviteDialog = 
			new WebDialog.RequestsDialogBuilder(this, facebookSession, facebookParams)
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// A cancel exception is reported as a cancelled invite; any other error shows
					// the no-connection text with the app name filled in.
					if (error != null) {
						if (error instanceof FacebookOperationCanceledException) {
							Toast.makeText(getApplicationContext(), 
									getString(R.string.msg_facebook_invite_canceled), 
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), 
									String.format(getString(R.string.dialog_no_connection), getString(R.string.app_name)), 
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// A completed dialog counts as a sent invite only if its values hold a
						// request id; without one it is reported as cancelled.
						final String requestId = values.getString("request");
						if (requestId != null) {
							// inviato con successo l'invito su facebook
							Toast.makeText(getApplicationContext(), 
									getString(R.string.msg_facebook_invite_performed), 
									Toast.LENGTH_SHORT).show();
						} else {
							// user clicked the "Cancel" button
							Toast.makeText(getApplicationContext(), 
									getString(R.string.msg_facebook_invite_canceled), 
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}).build();

		inviteDialog.show();
	}

	// The active session is written into the bundle so onCreate can bring it back through
	// Session.restoreSession when the activity is recreated.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Session.saveSession(Session.getActiveSession(), outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
  	  	super.onPause();
  	  	uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	// Inflates the play_online_activity menu; only its refresh item is handled below, and any
	// other item goes to the superclass.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.play_online_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		// Refresh repeats the first load for the current mode, with two differences. Suzzle mode
		// calls listFriends directly and keeps whatever title is showing, and Facebook mode
		// redraws from the already loaded map without a new Graph request.
		switch (item.getItemId()) {
			case R.id.action_refresh:
			switch (listMode) {
				case Utility.FRIEND_LIST_SUZZLE:
				listFriends();
				break;
				
				case Utility.FRIEND_LIST_FACEBOOK:
				showFacebookFriendsHeader();
				break;
				
				case Utility.PREVIOUS_OPPONENT_LIST:
				case Utility.ONLINE_OPPONENT_LIST:
				listPreviousOnlineOpponents();
				break;
			}
			// The refresh item is reported as handled even when listMode matches none of the
			// cases.
			ret = true;
			break;
			
			default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	// Fetches the current user's friend list. Without connectivity it only shows a message and
	// leaves the current list unchanged.
	private void listFriends() {
		Log.d(TAG, "doListFriends() - login=" + login);
		
		// controllo disponibilità internet
		if (!Utility.isConnectedToInternet(this)) {
			Utility.showMessage(this, 
					getString(R.string.dialog_alert_title), 
					String.format(getString(R.string.dialog_no_connection), getString(R.string.app_name)));
			return;
		}
			
		// The search text is cleared before every reload, so a refresh after a search starts with
		// an empty field.
		searchField.setText("");
			
		// parametri chiamata webservice
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("login", login));
			
		// esecuzione task asincrono
		PlayersFriendTask task = new PlayersFriendTask(PlayersActivity.this, login);
		// The task also gets login, and the timeout runnable below passes the same login to
		// postCallListFriends.
		task.execute(Utility.FRIENDS_LIST_SERVLET_URL, parameters);
			
		// When the timeout fires, the runnable cancels the task, drops its progress dialog and
		// sends a synthetic timeout result to postCallListFriends. That way a timeout ends in the
		// same error branch as a real timeout status.
		Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "doListFriends() - timeout");
			
				task.cancel(true);
				task.removeProgressDialog();
			
				PlayerFriendsResponseData result = new PlayerFriendsResponseData();
				result.setStatus(PlayerFriendsResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
				postCallListFriends(result, login);
			}
		});
	}
	
	// Turns a friend-list result into four parallel arrays for a new adapter. A null result or any
	// non-OK status shows an error, and an OK result with no friends removes the adapter.
	public void postCallListFriends(PlayerFriendsResponseData result, String login) {
		if(result != null && result.getStatus().equals(PlayerFriendsResponseData.STATUS_OK)) {
			Log.d(TAG, "postCallListFriends() - lista amici utente <" + login + "> ottenuta con successo!");
				
			if(result.getFriendList() != null && result.getFriendList().size() > 0) {
				
				// Kept as a field because searchUsers and postChangeStatusFriend use it later, not
				// only for display.
				friendList = result.getFriendList();
				String[] arrUsernames = new String[friendList.size()];
				String[] arrNicknames = new String[friendList.size()];
				String[] arrStatuses = new String[friendList.size()];
				String[] arrImageProfiles = new String[friendList.size()];

				for(int i=0; i<friendList.size(); i++) {
					arrUsernames[i] = friendList.get(i).getLogin();
					arrImageProfiles[i] = friendList.get(i).getImageProfile();
					arrNicknames[i] = friendList.get(i).getNickname();
					String status = friendList.get(i).getStatus();
					if (status == null) {
						arrStatuses[i] = null;
					} else {
						if (status.equals("I")) {arrStatuses[i] = PlayersListAdapter.STATUS_WAIT;}
						if (status.equals("A")) {arrStatuses[i] = PlayersListAdapter.STATUS_PLAY;}
						if (status.equals("R")) {arrStatuses[i] = PlayersListAdapter.STATUS_REFUSED;}
					}
				}
				
				adapter = new PlayersListAdapter(this, 
						arrUsernames, 
						arrStatuses, 
						arrNicknames, 
						arrImageProfiles);
				
				listView.setAdapter(adapter);
				
			} else {
				// Only an existing adapter is detached, so an empty result clears old rows;
				// friendList keeps its earlier contents in this case.
				if (adapter != null) {
					adapter = null;
					listView.setAdapter(adapter);
				}
			}
			
		} else {
				
			// Error text precedence: a timeout gives the timeout text, a connection error gives
			// the result's own message, and anything else, a null result included, keeps the
			// generic server error.
			String errMsg = getString(R.string.msg_server_error);
			if(result != null && result.getStatus().equals(PlayerFriendsResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
				errMsg = getString(R.string.msg_server_timeout);
			}
			if(result != null && result.getStatus().equals(PlayerFriendsResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
				errMsg = result.getMessage();
			}
			
			Utility.showMessage(PlayersActivity.this, getString(R.string.dialog_alert_title), errMsg);
		}
	}
	
	// Asks the server for users matching the trimmed search text, with the facebook parameter
	// fixed at 0.
	private void searchUsers() {
		String searchKey = searchField.getText().toString().trim();
		
		Log.d(TAG, "doUserList() - search=" + searchKey);
		
		// controllo disponibilità internet
		if (!Utility.isConnectedToInternet(this)) {
			Utility.showMessage(this, 
					getString(R.string.dialog_alert_title), 
					String.format(getString(R.string.dialog_no_connection), getString(R.string.app_name)));
			return;
		}
			
		// parametri chiamata webservice
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("search", searchKey));
		parameters.add(new BasicNameValuePair("facebook", "0"));
			
		// esecuzione task asincrono
		UsersListTask task = new UsersListTask(PlayersActivity.this, searchKey);
		// searchKey goes to the task and, on timeout, to postCallSuzzleUserList for its log line.
		task.execute(Utility.USERS_LIST_SERVLET_URL, parameters);

		Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "doUserList() - timeout");
			
				task.cancel(true);
				task.removeProgressDialog();
			
				UsersListResponseData result = new UsersListResponseData();
				result.setStatus(UsersListResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
				postCallSuzzleUserList(result, searchKey);
			}
		});
	}
	
	// Lists search results that can be added as friends. The current user and anyone already in
	// friendList are left out, and the rest are shown with status A, which the adapter draws as
	// the add button.
	public void postCallSuzzleUserList(UsersListResponseData result, String searchKey) {
		if(result != null && result.getStatus().equals(UsersListResponseData.STATUS_OK)) {
			if (searchKey != null && !searchKey.isEmpty()) {
				Log.d(TAG, "postCallUserList() - lista utenti che iniziano con <" + searchKey + "> ottenuta con successo!");
			} else {
				Log.d(TAG, "postCallUserList() - lista tutti gli utenti ottenuta con successo!");
			}
	
			if(result.getUserList() != null && result.getUserList().size() > 0) {
					
				ArrayList<User> userList = result.getUserList();
				
				String[] arrUsernames = new String[userList.size()];
				String[] arrNicknames = new String[userList.size()];
				String[] arrImages = new String[userList.size()];
				
				for (int i=0; i<userList.size(); i++) {
					arrUsernames[i] = userList.get(i).getLogin();
					arrNicknames[i] = userList.get(i).getNickname();
					arrImages[i] = userList.get(i).getImage();
				}
				
				ArrayList<String> availableUserNames = new ArrayList<String>();
				ArrayList<String> availableNickNames = new ArrayList<String>();
				ArrayList<String> availableImages = new ArrayList<String>();
				
				// With a known friend list, each result is checked against every friend, and
				// reaching j == friendList.size() means no break happened, so the user is offered.
				// Friend logins are compared exactly, while the own-login check ignores case and
				// breaks at j = 0. Example: friends [bob], results [bob, carl, Me] with login me
				// give only carl.
				if (friendList != null && friendList.size() > 0) {
					
					for (int i=0; i<arrUsernames.length; i++) {
						String searchItem = arrUsernames[i];
						String nick = arrNicknames[i];
						String imageItem = arrImages[i];
						int j = 0;
						for (j=0; j<friendList.size(); j++) {
							Friend friend = friendList.get(j);
							
							if (searchItem.equals(friend.getLogin())) {
								break;
							}
							
							if (login.toLowerCase().equals(searchItem.toLowerCase())) {
								break;
							}
						}
						
						if (j == friendList.size()) {
							availableUserNames.add(searchItem);
							availableNickNames.add(nick);
							availableImages.add(imageItem);
						}
					}
					
				} else {
					
					// With no friend list loaded, only the user's own login, compared ignoring
					// case, is filtered out.
					for (int i=0; i<arrUsernames.length; i++) {
						String searchItem = arrUsernames[i];
						String nick = arrNicknames[i];
						String imageItem = arrImages[i];
						
						if (!login.toLowerCase().equals(searchItem.toLowerCase())) {
							
							availableUserNames.add(searchItem);
							availableNickNames.add(nick);
							availableImages.add(imageItem);
						}
					}
				}
				
				// If filtering removed every result, the previous list stays on screen and only a
				// message is shown.
				if (availableUserNames.size() == 0) {
					Utility.showMessage(this, 
							getString(R.string.dialog_alert_title), 
							String.format(getString(R.string.msg_no_friends_available), getString(R.string.app_name)));
				} else {
					String[] arrUsernames2 = availableUserNames.toArray(new String[availableUserNames.size()]);
					String[] arrNickNames2 = availableNickNames.toArray(new String[availableNickNames.size()]);
					String[] imageProfiles2 = availableImages.toArray(new String[availableImages.size()]);
					
					// Every remaining user gets "A", which equals PlayersListAdapter.STATUS_ADD.
					// The server's accepted code is also A, but postCallListFriends maps it to
					// PLAY before it reaches the adapter, so the two never collide.
					String[] arrStatuses = new String[arrUsernames2.length];
					for (int i=0; i<arrUsernames2.length; i++) {
						arrStatuses[i] = "A";
					}
					
					adapter = new PlayersListAdapter(this, 
							arrUsernames2, 
							arrStatuses, 
							arrNickNames2, 
							imageProfiles2);
					
					listView.setAdapter(adapter);
				}
				
				// The title switches to the users-list label while the background stays; a refresh
				// in Suzzle mode calls listFriends, which does not set the title back, while
				// showAppFriendsHeader does.
				titleView.setText(R.string.lbl_users_list);
			} else {
					
				// An OK result with no users shows the no-friends message and keeps the previous
				// list.
				Utility.showMessage(PlayersActivity.this, 
						getString(R.string.dialog_alert_title), 
						String.format(getResources().getString(R.string.msg_no_friends_available), getString(R.string.app_name)));
					
			}
		} else {
				
			// Same error precedence as postCallListFriends: timeout text, then the connection
			// error's own message, else the generic server error.
			String errMsg = getString(R.string.msg_server_error);
			if(result != null && result.getStatus().equals(UsersListResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
				errMsg = getString(R.string.msg_server_timeout);
			}
			if(result != null && result.getStatus().equals(UsersListResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
				errMsg = result.getMessage();
			}
			
			Utility.showMessage(PlayersActivity.this, getString(R.string.dialog_alert_title), errMsg);
		}
	}
	
	// Builds the Facebook list from facebookFriendsMap alone, so only friends returned by the
	// my-friends request appear, each with status PLAY. Each gets a null image, which makes the
	// adapter use the default Facebook icon URL for that id. Invitable friends only show up
	// through searchFacebookFriends.
	private void showFacebookFriends() {
		ArrayList<Friend> facebookFriendList = new ArrayList<Friend>();

		if (facebookFriendsMap != null && facebookFriendsMap.size() > 0) {
			 
			// Hashtable iteration order is unspecified, so the rows come in no defined order.
			for (Map.Entry<String, String> item : facebookFriendsMap.entrySet()) {
				if (item.getKey() != null) {
					String id = item.getKey();
					String name = item.getValue();
					
					if (name != null) {
						Friend friend = new Friend();
						// The facebook_ prefix is what the adapter and confirmDeleteFriend test to
						// choose the icon source, strip the id for display, and skip the
						// long-press delete.
						friend.setLogin("facebook_" + id);
						friend.setNickname(name);
						friend.setStatus(PlayersListAdapter.STATUS_PLAY);
						friend.setImageProfile(null);
						
						facebookFriendList.add(friend);
					}
				}
			}
		}
		
		// An empty map clears any shown list without a message, unlike searchFacebookFriends,
		// which also shows one.
		if (facebookFriendList.size() == 0) {
			if (adapter != null) {
				adapter = null;
				listView.setAdapter(adapter);
			}
		} else {
			String[] arrUsernames = new String[facebookFriendList.size()];
			String[] arrNicknames = new String[facebookFriendList.size()];
			String[] arrStatuses = new String[facebookFriendList.size()];
			String[] arrImageProfiles = new String[facebookFriendList.size()];
			
			for (int i=0; i<facebookFriendList.size(); i++) {
				Friend f = facebookFriendList.get(i);
				arrUsernames[i] = f.getLogin();
				arrNicknames[i] = f.getNickname();
				arrStatuses[i] = f.getStatus();
				arrImageProfiles[i] = f.getImageProfile();
			}
			
			adapter = new PlayersListAdapter(this, 
					arrUsernames, 
					arrStatuses, 
					arrNicknames, 
					arrImageProfiles);
			
			listView.setAdapter(adapter);
		}
	}
	
	// Filters locally over both Facebook collections, with no request, keeping entries whose name
	// contains the key ignoring case.
	private void searchFacebookFriends() {
		String searchKey = searchField.getText().toString().trim();
		
		ArrayList<Friend> playFriendList = new ArrayList<Friend>();
		ArrayList<Friend> inviteFriendList = new ArrayList<Friend>();
		
		if (facebookFriendsMap != null && facebookFriendsMap.size() > 0) {
			for (Map.Entry<String, String> item : facebookFriendsMap.entrySet()) {
				if (item.getKey() != null) {
					String id = item.getKey();
					String name = item.getValue();
					
					// indexOf on lowercased strings matches any part of the name; for example the
					// key "mar" matches "Anna Marini".
					if (name != null && name.toLowerCase().indexOf(searchKey.toLowerCase()) != -1) {
						Friend friend = new Friend();
						friend.setLogin("facebook_" + id);
						friend.setNickname(name);
						friend.setStatus(PlayersListAdapter.STATUS_PLAY);
						friend.setImageProfile(null);
						
						playFriendList.add(friend);
					}
				}
			}
		}
		
		// Each invitable entry needs id, name and picture.data.is_silhouette. An entry missing one
		// of them, or a null element, throws inside the try, and the catch logs it and skips only
		// that entry.
		if (facebookFriends != null && facebookFriends.size() > 0) {
    		
			for(JSONObject object : facebookFriends) {
				try {
					// ricavo dati utente
					String id = object.getString("id");
					String name = object.getString("name");
					JSONObject data = object.getJSONObject("picture").getJSONObject("data");
					boolean isSilhouette = data.getBoolean("is_silhouette");
					// A silhouette picture keeps the empty string, and only a real picture stores
					// its URL.
					String picture = "";
					if (!isSilhouette) {
						picture = data.getString("url");
					}
					
					if (name != null && name.toLowerCase().indexOf(searchKey.toLowerCase()) != -1) {
						Friend friend = new Friend();
						friend.setLogin("facebook_" + id);
						friend.setNickname(name);
						friend.setImageProfile(picture);
						friend.setStatus(PlayersListAdapter.STATUS_INVITE);
						
						inviteFriendList.add(friend);
					}
					
				} catch (Exception e) {
					Log.d(TAG, "doFacebookUserList", e);
				}
			}
		}
		
		if (playFriendList.size() == 0 && inviteFriendList.size() == 0) {
			if (adapter != null) {
				adapter = null;
				listView.setAdapter(adapter);
			}
			Utility.showMessage(this, 
    				getString(R.string.dialog_alert_title), 
    				String.format(getResources().getString(R.string.msg_no_friends_available), "Facebook"));
		} else {
			
			// Play rows come first and invite rows after them; for example, 2 play and 3 invite
			// matches give arrays of 5, with the invites at indices 2 to 4.
			String[] arrUsernames = new String[playFriendList.size() + inviteFriendList.size()];
			String[] arrNicknames = new String[playFriendList.size() + inviteFriendList.size()];
			String[] arrStatuses = new String[playFriendList.size() + inviteFriendList.size()];
			String[] arrImageProfiles = new String[playFriendList.size() + inviteFriendList.size()];
			
			int i = 0;
			for (i=0; i<playFriendList.size(); i++) {
				Friend f = playFriendList.get(i);
				arrUsernames[i] = f.getLogin();
				arrNicknames[i] = f.getNickname();
				arrStatuses[i] = f.getStatus();
				arrImageProfiles[i] = f.getImageProfile();
			}
			
			// i carries on from the first loop, which left it at playFriendList.size().
			for (int j=0; j<inviteFriendList.size(); j++, i++) {
				Friend f = inviteFriendList.get(j);
				arrUsernames[i] = f.getLogin();
				arrNicknames[i] = f.getNickname();
				arrStatuses[i] = f.getStatus();
				arrImageProfiles[i] = f.getImageProfile();
			}
			
			adapter = new PlayersListAdapter(this, 
					arrUsernames, 
					arrStatuses, 
					arrNicknames, 
					arrImageProfiles);
			
			listView.setAdapter(adapter);
		}
	}
	
	private void changeFriendStatus(String usernameToChange, String statusToChange) {
		Log.d(TAG, "doChangeStatusFriend() - login <" + login 
				+ "> - friendLogin <" + usernameToChange 
				+ "> - status <" + statusToChange + ">");
			
		// controllo disponibilità internet
		if (!Utility.isConnectedToInternet(this)) {
			Utility.showMessage(this, 
					getString(R.string.dialog_alert_title),  
					String.format(getString(R.string.dialog_no_connection), getString(R.string.app_name)));
			return;
		}
		
		// parametri chiamata webservice
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("login", login));
		parameters.add(new BasicNameValuePair("loginamico", usernameToChange));
		parameters.add(new BasicNameValuePair("status", statusToChange));
		
		// esecuzione task asincrono
		PlayersFriendChangeStatusTask task = new PlayersFriendChangeStatusTask(PlayersActivity.this, usernameToChange, statusToChange);
		// The username and status also travel with the task, so postChangeStatusFriend can name
		// the friend in error messages and act on a delete.
		task.execute(Utility.FRIEND_STATUS_SERVLET_URL, parameters);
		
		Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "doChangeStatusFriend() - timeout");
			
				task.cancel(true);
				task.removeProgressDialog();
			
				ChangeStatusFriendResponseData result = new ChangeStatusFriendResponseData();
				result.setStatus(ChangeStatusFriendResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
				postChangeStatusFriend(result, usernameToChange, statusToChange);
			}
		});
	}
	
	// Reports a status change and then reloads the current friend list whatever the outcome; an OK
	// result shows no message.
	public void postChangeStatusFriend(ChangeStatusFriendResponseData result, String usernameToChange, String statusToChange) {
		// aggiornamento stato effettuato con successo
		if (result != null && result.getStatus().equals(ChangeStatusFriendResponseData.STATUS_OK)) {

		} else {
			// Each status matches at most one of the checks below, so exactly one message is
			// chosen, with the generic server error when none match.
			String errMsg = getString(R.string.msg_server_error);
			if(result != null && result.getStatus().equals(ChangeStatusFriendResponseData.STATUS_ERRORE_INSERIMENTO_LISTA_AMICI)) {
				errMsg = String.format(getResources().getString(R.string.msg_error_insert_friend_list), usernameToChange);
			}
			if(result != null && result.getStatus().equals(ChangeStatusFriendResponseData.STATUS_ERRORE_AGGIORNAMENTO_LISTA_AMICI)) {
				errMsg = String.format(getResources().getString(R.string.msg_error_update_friend_list), usernameToChange);
			}
			if(result != null && result.getStatus().equals(ChangeStatusFriendResponseData.STATUS_ERRORE_CANCELLAZIONE_LISTA_AMICI)) {
				errMsg = String.format(getResources().getString(R.string.msg_error_delete_friend_list), usernameToChange);
			}
			if(result != null && result.getStatus().equals(ChangeStatusFriendResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
				errMsg = getString(R.string.msg_server_timeout);
			}
			if(result != null && result.getStatus().equals(ChangeStatusFriendResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
				errMsg = result.getMessage();
			}

			Utility.showMessage(PlayersActivity.this, getString(R.string.dialog_alert_title), errMsg);
		}
		
		searchField.setText("");
		// After a delete, the friend's login in friendList is set to empty, so searchUsers stops
		// treating that user as a friend until the reload below replaces friendList.
		if (statusToChange.equals("D") && friendList != null) {
			for(int i=0; i<friendList.size(); i++) {
				String item = friendList.get(i).getLogin();
				if(item != null && item.equals(usernameToChange)) {
					friendList.get(i).setLogin("");
				}
			}
		}
		
		// Only the two friend modes reload here; the opponent modes are not refreshed after a
		// change.
		switch (listMode) {
		case Utility.FRIEND_LIST_SUZZLE:
			showAppFriendsHeader();
			break;
			
		case Utility.FRIEND_LIST_FACEBOOK:
			showFacebookFriendsHeader();
			break;
		}
	}
	
	// Fetches opponents for the current user from the servlet that matches listMode. It hides the
	// add-friend label and the search row so the list gets that space, but without connectivity it
	// returns before hiding them.
	private void listPreviousOnlineOpponents() {
		Log.d(TAG, "doListPreviousOnlineOpponents() - login=" + login);
			
		// controllo disponibilità internet
		if(!Utility.isConnectedToInternet(this)) {
			Utility.showMessage(this,
					getString(R.string.dialog_alert_title),
					String.format(getString(R.string.dialog_no_connection), getString(R.string.app_name)));
			return;
		}
			
		// lascio spazio alla lista avversari precedenti
		findViewById(R.id.tv_players_add_friend).setVisibility(View.GONE);
		findViewById(R.id.ll_players_friends_search).setVisibility(View.GONE);
		
		if (listMode == Utility.PREVIOUS_OPPONENT_LIST) {
			titleView.setText(R.string.lbl_previous_opponents_list);
			titleView.setBackgroundResource(R.drawable.options_label_background);
		}
		if (listMode == Utility.ONLINE_OPPONENT_LIST) {
			titleView.setText(R.string.lbl_online_opponents_list);
			titleView.setBackgroundResource(R.drawable.options_label_background);
		}
			
		// parametri chiamata webservice
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("login", login));
			
		// esecuzione task asincrono
		PreviousOnlineOpponentTask task = new PreviousOnlineOpponentTask(PlayersActivity.this);
		// At most one execute runs, chosen by which opponent mode is set; the same task object is
		// never started twice.
		if (listMode == Utility.PREVIOUS_OPPONENT_LIST) {
			task.execute(Utility.PREVIOUS_OPPONENT_SERVLET_URL, parameters);
		}
		if (listMode == Utility.ONLINE_OPPONENT_LIST) {
			task.execute(Utility.ONLINE_OPPONENT_SERVLET_URL, parameters);
		}
			
		Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "doListPreviousOnlineOpponents() - timeout");
			
				task.cancel(true);
				task.removeProgressDialog();
			
				PreviousOnlineOpponentsResponseData result = new PreviousOnlineOpponentsResponseData();
				result.setStatus(PreviousOnlineOpponentsResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
				postCallListPreviousOnlineOpponents(result);
			}
		});
	}
	
	// Each opponent becomes a row with status PLAY, so it gets the play button and, having no
	// facebook_ prefix, the long-press delete confirmation.
	public void postCallListPreviousOnlineOpponents(PreviousOnlineOpponentsResponseData result) {
		if(result != null && result.getStatus().equals(PreviousOnlineOpponentsResponseData.STATUS_OK)) {
			if (listMode == Utility.PREVIOUS_OPPONENT_LIST) {
				Log.d(TAG, "postCallListFriends() - lista avversari precedenti utente <" + login + "> ottenuta con successo!");
			}
			
			if (listMode == Utility.ONLINE_OPPONENT_LIST) {
				Log.d(TAG, "postCallListFriends() - lista avversari online utente <" + login + "> ottenuta con successo!");
			}
			
			if(result.getOpponentList() != null && result.getOpponentList().size() > 0) {
				ArrayList<Opponent> opponentList = result.getOpponentList();
				String[] arrOpponentsUsernames = new String[opponentList.size()];
				String[] arrOpponentsNicknames = new String[opponentList.size()];
				String[] arrOpponentsStatuses = new String[opponentList.size()];
				String[] arrOpponentsImageProfiles = new String[opponentList.size()];
				
				for (int i=0; i<opponentList.size(); i++) {
					Opponent opponent = opponentList.get(i);
					
					arrOpponentsUsernames[i] = opponent.getLogin();
					arrOpponentsImageProfiles[i] = opponent.getImageProfile();
					arrOpponentsNicknames[i] = opponent.getNickname();
					arrOpponentsStatuses[i] = PlayersListAdapter.STATUS_PLAY;
				}
				
				adapter = new PlayersListAdapter(this, 
						arrOpponentsUsernames, 
						arrOpponentsStatuses, 
						arrOpponentsNicknames, 
						arrOpponentsImageProfiles);
				
				listView.setAdapter(adapter);
				
			} else {
				
				// An empty opponent list shows a message for the current mode and leaves any
				// earlier list in place.
				if (listMode == Utility.PREVIOUS_OPPONENT_LIST) {
					Utility.showMessage(PlayersActivity.this, 
							getString(R.string.dialog_alert_title), 
							getString(R.string.msg_no_prev_opponents_available));
				}
				
				if (listMode == Utility.ONLINE_OPPONENT_LIST) {
					Utility.showMessage(PlayersActivity.this, 
							getString(R.string.dialog_alert_title), 
							getString(R.string.msg_no_online_opponents_available));
				}
				
			}
			
		} else {
				
			String errMsg = getString(R.string.msg_server_error);
			if(result != null && result.getStatus().equals(PreviousOnlineOpponentsResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
				errMsg = getString(R.string.msg_server_timeout);
			}
			if (result != null && result.getStatus().equals(PreviousOnlineOpponentsResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
				errMsg = result.getMessage();
			}
			
			Utility.showMessage(PlayersActivity.this, getString(R.string.dialog_alert_title), errMsg);
		}
	}
	
	// Starts a play invite in two steps: a dialog picks the grid size, and only a click on an item
	// sends the request, so closing the dialog sends nothing.
	private void inviteToPlay(String loginOpponent) {
		Log.d(TAG, "doInviteToPlay()" +
				" - login=" + login +
				" - loginOpponent=" + loginOpponent +
				" - nicknameSender=" + nickname);
		
		// controllo disponibilità internet
		if (!Utility.isConnectedToInternet(this)) {
			Utility.showMessage(this, 
					getString(R.string.dialog_alert_title),  
					String.format(getString(R.string.dialog_no_connection), getString(R.string.app_name)));
			return;
		}
			
		// dialog per scegliere la cardinalità della griglia
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		dialog.setContentView(R.layout.dialog_listview);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
		// recupero le dimensioni dello schermo in esecuzione
		Rect displayRectangle = new Rect();
		Window window = PlayersActivity.this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			
		// imposto le dimensioni della finestra di dialogo
		RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.ly_dialog_listview);
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		// The width is 90% of the visible display frame, truncated to int; for example 972 px on a
		// frame 1080 px wide.
		params.width = (int)(displayRectangle.width() * 0.9f);
		// The height is fixed at 320 dp converted to pixels by the display density; at density 2.0
		// that is 640 px.
		params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0f, PlayersActivity.this.getResources().getDisplayMetrics());
			
		// imposto titolo dialog
		TextView title = (TextView) dialog.findViewById(R.id.dialog_listview_title);
		String titleText = "";
		titleText = getString(R.string.dialog_choose_grid_cardinality_title).toUpperCase();
		title.setText(titleText);
		
		// scarico gli item nella listview
		ListView listview = (ListView) dialog.findViewById(R.id.dialog_listview_content);
		// The rows come from settings_side_width_array, and their positions are mapped to grid
		// sizes in the click handler.
		String[] values = getResources().getStringArray(R.array.settings_side_width_array);
			
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(PlayersActivity.this, android.R.layout.simple_list_item_1, values);
		listview.setAdapter(arrayAdapter);
		listview.setTextFilterEnabled(true);
			
		// ascolto l'onclick sulla scelta della cardinalità della griglia
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// ricavo la nuova cardinalità della griglia
				int gridCardinality = 4;
				// Position 0 gives 3, position 2 gives 5, and any other position, 1 included,
				// keeps the default of 4.
				switch (position) {
					case 0: gridCardinality = 3; break;
					case 2: gridCardinality = 5; break;
				}
					
				// parametri chiamata webservice
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				// login1 is the inviting user and login2 the opponent; action is fixed at I, and
				// gc carries the grid size as text, for example "5".
				parameters.add(new BasicNameValuePair("login1", login));
				parameters.add(new BasicNameValuePair("login2", loginOpponent));
				parameters.add(new BasicNameValuePair("action", "I"));
				parameters.add(new BasicNameValuePair("gc", ""+gridCardinality));
					
				// esecuzione task asincrono
				InviteToPlayTask task = new InviteToPlayTask(PlayersActivity.this, loginOpponent);
				task.execute(Utility.PLAY_SERVLET_URL, parameters);
				
				// Same timeout pattern as the other requests, but armed only once a size was
				// picked, and reporting to postCallInviteToPlay with the opponent's login.
				Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "doInviteToPlay() - timeout");
					
						task.cancel(true);
						task.removeProgressDialog();
					
						PlayResponseData result = new PlayResponseData();
						result.setStatus(PlayResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
						postCallInviteToPlay(result, loginOpponent);
					}
				});
			}
		});
			
		// ascolto l'onclick sul bottone di chiusura del dialog
		Button cancelDialogButton = (Button) dialog.findViewById(R.id.dialog_listview_close);
		cancelDialogButton.setText(getString(R.string.lbl_close).toUpperCase());
		cancelDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
			
		// mostra la finestra di dialogo
		dialog.show();
	}
	
	// On success the opponent gets a notification with the sender's nickname, and the activity
	// finishes, so this screen closes.
	public void postCallInviteToPlay(PlayResponseData result, String loginOpponent) {
		if(result != null && result.getStatus().equals(PlayResponseData.STATUS_OK)) {
			Log.d(TAG, "postCallInviteToPlay() - sessione creata con successo - sessionID <" + result.getPlayMatchData().getSessionid() + ">");
			Utility.doSendNotification(loginOpponent, "ip", nickname, this);
			finish();		
		} else {
			String errMsg = getString(R.string.msg_server_error);
			if(result != null && result.getStatus().equals(PlayResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
				errMsg = getString(R.string.msg_server_timeout);
			}
			if(result != null && result.getStatus().equals(PlayResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
				errMsg = result.getMessage();
			}
			// An already existing session gets its own message and the four-argument showMessage;
			// every other error uses the three-argument form.
			if(result != null && result.getStatus().equals(PlayResponseData.STATUS_SESSIONE_ESISTENTE)) {
				errMsg = getString(R.string.msg_session_already_present);
				Utility.showMessage(PlayersActivity.this, 
						getString(R.string.dialog_alert_title), 
						errMsg,
						true
						);
			} else {
				Utility.showMessage(PlayersActivity.this, getString(R.string.dialog_alert_title), errMsg);
			}
		}
	}
	
	// A non-static inner adapter, so its row handlers can call changeFriendStatus,
	// confirmDeleteFriend, inviteToPlay and inviteFacebookFriend on the activity. The four arrays
	// are parallel and indexed by row position.
	public class PlayersListAdapter extends ArrayAdapter<String> {
		private String[] usernames = null;
		private String[] statuses = null;
		private String[] nicknames = null;
		private String[] imageProfiles = null;
		private final Activity context;
		
		/**
		 * The row status picks the action button, and a null status means a pending incoming
		 * request. STATUS_ADD shares the value A with the server's accepted code, which is why
		 * server codes are mapped before reaching the adapter.
		 */
		public static final String STATUS_WAIT = "W";
		public static final String STATUS_PLAY = "P";
		public static final String STATUS_REFUSED = "R";
		public static final String STATUS_ADD = "A";
		public static final String STATUS_INVITE = "I";
		
		public PlayersListAdapter(Activity context, String[] usernames, String[] statuses, 
				String[] nicknames, String[] arrImageProfiles) {
			// Passing usernames to super makes the row count usernames.length, so the other three
			// arrays must be at least that long.
			super(context, R.layout.players_row, usernames);
			this.context = context;
			this.usernames = usernames;
			this.imageProfiles = arrImageProfiles;
			this.statuses = statuses;
			this.nicknames = nicknames;
		}
		
		/**
		 * Child views of one row, stored as the row's tag so a recycled row skips the findViewById
		 * lookups.
		 */
		class ViewHolder {
			public TextView nicknameView;
			public ImageView iconView;
			public Button actionButton;
	    }
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// ListView Item
			if(convertView == null && usernames != null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(R.layout.players_row, null);
				
				ViewHolder holder = new ViewHolder();
				holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname_player);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon_player);
				holder.actionButton = (Button) convertView.findViewById(R.id.btn_players_row);
	               
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// una riga riciclata non deve mantenere il long click dell'utente mostrato in precedenza
			convertView.setOnLongClickListener(null);
	        
			if(nicknames != null && nicknames[position] != null) {
				holder.nicknameView.setText(nicknames[position]);
			} else {
				holder.nicknameView.setText("");
			}
			
			// Final so every click and long-click handler below captures this row's login.
			final String username = usernames[position];
			
			if (username.startsWith("facebook_")) {
				String personId = username.substring("facebook_".length());
				
				// Facebook rows default to the icon URL formatted with the id. A stored picture,
				// set only for invitable friends, replaces it.
				String pictureUrl = String.format(Utility.FACEBOOK_ICON_URL, personId);
				if (imageProfiles[position] != null) {
					pictureUrl = imageProfiles[position];
				}
				
				// The placeholder is set and the URL stored in the tag before the download starts,
				// so a recycled view drops its old image right away.
				holder.iconView.setImageResource(R.drawable.unknown);
		 		holder.iconView.setTag(pictureUrl);
		 		new ScaricaImmaginiTask(holder.iconView).execute(pictureUrl);
			} else {
				// Suzzle rows format the stored image value into SUZZLE_PROFILE_IMAGE_URL, and a
				// null value just keeps the placeholder with no download.
				if(imageProfiles[position] != null) {
					String imgUrl = String.format(Utility.SUZZLE_PROFILE_IMAGE_URL, imageProfiles[position]);
					
					holder.iconView.setImageResource(R.drawable.unknown);
			 		holder.iconView.setTag(imgUrl);
			 		new ScaricaImmaginiTask(holder.iconView).execute(imgUrl);
				} else {
					holder.iconView.setImageResource(R.drawable.unknown);
				}
			}
			
			if(statuses != null && statuses[position] != null) {
				
				if (statuses[position].equals(STATUS_ADD)) {
					holder.actionButton.setText(R.string.lbl_button_friends_add);
					holder.actionButton.setEnabled(true);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
				   		@Override
				   		public void onClick(View view) {
				   			// performa richiesta amicizia
				   			changeFriendStatus(username, "I");
				   			
				   			// notifica di richiesta amicizia all'altro giocatore
				   			Utility.doSendNotification(username, "rf", nickname, PlayersActivity.this);
				   		}});
				} else if (statuses[position].equals(STATUS_PLAY)) {
					// Facebook rows get no long-press delete; other play rows can be removed by
					// long press, and the button starts the grid-size dialog.
					if (!username.startsWith("facebook_")) {
						//rimuovi dalla lista
						convertView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								confirmDeleteFriend(username);
								
								return true;
							}
						});
					}
					
					holder.actionButton.setText(R.string.lbl_button_friends_play);
					holder.actionButton.setEnabled(true);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
				   		@Override
				   		public void onClick(View view) {
				   			// invita l'amico a giocare
							inviteToPlay(username);
				   		}});
				} else if (statuses[position].equals(STATUS_WAIT)) {
					// A pending request can be withdrawn by long press, while its button is
					// disabled.
					convertView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							confirmDeleteFriend(username);
							
							return true;
						}
					});
					
					holder.actionButton.setText(R.string.lbl_button_friends_wait);
					holder.actionButton.setEnabled(false);
				} else if (statuses[position].equals(STATUS_INVITE)) {
					// Only facebook_ logins react to the invite click, inviting the id with the
					// prefix stripped.
					holder.actionButton.setText(R.string.lbl_button_friends_invite);
					holder.actionButton.setEnabled(true);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
				   		@Override
				   		public void onClick(View view) {
				   			if (username.startsWith("facebook_")) {
				   				// invita l'amico di facebook all'applicazione
								inviteFacebookFriend(username.substring("facebook_".length()));
				   			}
				   		}});
				} else if (statuses[position].equals(STATUS_REFUSED)) {
					// On a refused row, the button itself opens the delete confirmation.
					holder.actionButton.setText(R.string.lbl_button_friends_refused);
					holder.actionButton.setEnabled(true);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
				   		@Override
				   		public void onClick(View view) {
				   			confirmDeleteFriend(username);
				   		}});
				}
				
			} else {
				// A null status opens an accept/reject dialog built like the grid-size dialog but
				// 280 dp high.
				holder.actionButton.setText(R.string.lbl_button_friends_invited);
				holder.actionButton.setEnabled(true);
				holder.actionButton.setOnClickListener(new View.OnClickListener() {
			   		@Override
			   		public void onClick(View view) {
						// finestra di dialogo per confermare l'accettazione o il rifiuto della richiesta di amicizia
						final Dialog dialog = new Dialog(PlayersActivity.this, R.style.CustomDialog);
						dialog.setContentView(R.layout.dialog_listview);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							
						// recupero le dimensioni dello schermo in esecuzione
						Rect displayRectangle = new Rect();
						Window window = PlayersActivity.this.getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
							
						// imposto le dimensioni della finestra di dialogo
						RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.ly_dialog_listview);
						ViewGroup.LayoutParams params = layout.getLayoutParams();
						params.width = (int)(displayRectangle.width() * 0.9f);
						params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280.0f, PlayersActivity.this.getResources().getDisplayMetrics());
							
						// imposto titolo dialog
						TextView title = (TextView) dialog.findViewById(R.id.dialog_listview_title);
						String titleText = "";
						// The title names the requester, with any facebook_ prefix stripped.
						titleText = getString(R.string.msg_friends_accept_reject).toUpperCase()+" \""+
								(username.startsWith("facebook_") ? username.substring("facebook_".length()) : username)+"\"";
						title.setText(titleText);
						
						// scarico gli item nella listview
						ListView listview = (ListView) dialog.findViewById(R.id.dialog_listview_content);
						String[] values = getResources().getStringArray(R.array.accept_friend_decision_array);
							
						ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(PlayersActivity.this, android.R.layout.simple_list_item_1, values);
						listview.setAdapter(arrayAdapter);
						listview.setTextFilterEnabled(true);
							
						// ascolto l'onclick sulla scelta accetta/rifiuta
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								dialog.dismiss();
								// ricavo il nuovo stato
								String status = "";
								// Position 0 is accept and 1 is reject; any other position leaves
								// status empty, so neither branch below runs.
								switch (position) {
									case 0: status = "A"; break;
									case 1: status = "R"; break;
								}
								
								// in base allo stato preso effettuo un'azione
								if (status.equals("A")) {
									// Accept and reject each send the status change first and then
									// notify the requester with their own code.
									changeFriendStatus(username, "A");
									
									// notifica di accettazione amicizia all'altro giocatore
						   			Utility.doSendNotification(username, "af", nickname, PlayersActivity.this);
								}
								if (status.equals("R")) {
									changeFriendStatus(username, "R");
									
									// notifica di rifiuto amicizia all'altro giocatore
						   			Utility.doSendNotification(username, "df", nickname, PlayersActivity.this);
								}
							}
						});
							
						// ascolto l'onclick sul bottone di chiusura del dialog
						Button cancelDialogButton = (Button) dialog.findViewById(R.id.dialog_listview_close);
						cancelDialogButton.setText(getString(R.string.lbl_close).toUpperCase());
						cancelDialogButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
						
						// mostra la finestra di dialogo
						dialog.show();
			   		}});
			}
	        
			return convertView;
		}
		
	}
}
