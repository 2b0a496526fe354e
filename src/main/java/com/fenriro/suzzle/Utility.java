/*
 * Holds the app's shared constants and static helpers. The constants cover server endpoint URLs,
 * message and status codes, preference keys, intent keys and game options. The helpers read and
 * write default shared preferences, build and show dialogs, format countdown time, check
 * connectivity and send analytics events. Notifications are sent by checking connectivity, packing
 * name/value pairs and handing them to SendNotificationTask, which posts them in the background
 * through GenericHttpClient. The bitmap helpers decode images down to roughly IMAGE_TARGET_WIDTH
 * by IMAGE_TARGET_HEIGHT before a profile picture is Base64-encoded.
 */
package com.fenriro.suzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenriro.suzzle.connection.GenericHttpClient;
import com.fenriro.suzzle.datastore.BaseResponseData;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Suppresses lint for two patterns below: inflating the dialog layout with a null parent, and
 * calling toUpperCase() without an explicit Locale on titles and button labels.
 */
@SuppressLint({ "InflateParams", "DefaultLocale" })
public final class Utility {

	// Server
	// Indirizzo del server: la proprieta' di sistema suzzle.server (es. http://127.0.0.1:18089) se impostata
	public static final String SERVER_BASE_PREFIX_URL = System.getProperty("suzzle.server", "https://games.example");
	// Computed once, when the class is initialised, from the prefix read through
	// System.getProperty. Changing the property later does not change any of the derived URLs.
	public static final String SERVER_BASE_URL = SERVER_BASE_PREFIX_URL + "/suzzle/";
	public static final String SERVER_HTTP_PREFIX_URL = SERVER_BASE_PREFIX_URL;
	
	// Each servlet URL is the base URL plus a fixed path segment. For example,
	// REGISTER_SERVLET_URL is the prefix followed by "/suzzle/register".
	public static final String REGISTER_SERVLET_URL = SERVER_BASE_URL + "register";
	public static final String USERS_LIST_SERVLET_URL = SERVER_BASE_URL + "users";
	public static final String PREVIOUS_OPPONENT_SERVLET_URL = SERVER_BASE_URL + "opponents";
	public static final String ONLINE_OPPONENT_SERVLET_URL = SERVER_BASE_URL + "online";
	public static final String RANDOM_OPPONENT_SERVLET_URL = SERVER_BASE_URL + "random";
	public static final String PLAY_SERVLET_URL = SERVER_BASE_URL + "play";
	public static final String SEND_NOTIFICATION_SERVLET_URL = SERVER_BASE_URL + "sendmessage";
	public static final String FRIENDS_LIST_SERVLET_URL = SERVER_BASE_URL + "friends";
	public static final String ACCESS_SERVLET_URL = SERVER_BASE_URL + "access";
	public static final String MATCHES_LIST_SERVLET_URL = SERVER_BASE_URL + "matches";
	public static final String MATCH_DATA_SERVLET_URL = SERVER_BASE_URL + "matchdata";
	public static final String TAKE_TURN_SERVLET_URL = SERVER_BASE_URL + "taketurn";
	public static final String STANDING_SERVLET_URL = SERVER_BASE_URL + "standing";
	public static final String FRIEND_STATUS_SERVLET_URL = SERVER_BASE_URL + "friendstatus";	
	
	//Facebook
	public static final String FACEBOOK_ICON_URL = "https://graph.facebook.com/v2.0/%1$s/picture?type=normal";	
	// Holds a %1$s placeholder, so it must be filled with String.format before use, the same as
	// the Graph icon URL above.
	public static final String SUZZLE_PROFILE_IMAGE_URL = SERVER_BASE_PREFIX_URL + "/suzzlegame/profile_imgs/%1$s";
	public static final String FACEBOOK_ICON_SUZZLE_URL = SERVER_BASE_PREFIX_URL + "/suzzlegame/suzzle.jpg";
	public static final String FACEBOOK_ICON_SUZZLE_DOWNLOAD_LINK = "https://play.google.com/store/apps/details?id=com.fenriro.suzzle";

	// Messages code
	public static final String MESSAGE_CODE_INVITE_TO_PLAY = "ip";
	public static final String MESSAGE_CODE_ACCEPT_TO_PLAY = "ap";
	public static final String MESSAGE_CODE_DECLINE_TO_PLAY = "dp";
	public static final String MESSAGE_CODE_CHANGE_TURN = "ct";
	public static final String MESSAGE_CODE_END_MATCH = "em";
	public static final String MESSAGE_CODE_ABANDON_MATCH = "am";
	public static final String MESSAGE_CODE_REQUEST_FRIENDSHIP = "rf";
	public static final String MESSAGE_CODE_ACCEPT_FRIENDSHIP = "af";
	public static final String MESSAGE_CODE_DECLINE_FRIENDSHIP = "df";
	public static final String MESSAGE_CODE_ACCEPT_TO_PLAY_RANDOM_USER = "ru";
	
	//friend list
	public static final int FRIEND_LIST_SUZZLE = 0;
	public static final int FRIEND_LIST_FACEBOOK = 1;
	public static final int PREVIOUS_OPPONENT_LIST = 2;
	public static final int ONLINE_OPPONENT_LIST = 3;
	
	public static final String ACTION_INVITE = "I";
	public static final String ACTION_FINISH = "F";
	public static final String ACTION_REMOVE = "R";
	public static final String ACTION_QUIT = "Q";
	public static final String ACTION_PLAY = "P";
	public static final String ACTION_GET_CHESSBOARDS = "G";

	public static final String FRIEND_STATUS_INVITE = "I";
	public static final String FRIEND_STATUS_ACCEPT = "A";
	public static final String FRIEND_STATUS_REFUSE = "R";
	public static final String FRIEND_STATUS_DELETE = "D";
	
	public static final String STATUS_ONLINE = "1"; 
	public static final String STATUS_OFFLINE = "0";
	
	public static final String COMPUTER_LOGIN = "computer";

	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String IS_FACEBOOK_USER = "1";
	public static final String NOT_FACEBOOK_USER = "0";

	// Not final, so these timeouts can be reassigned at runtime; the registration one is longer
	// than the general one.
	public static long HTTP_REQUEST_TIMEOUT = 5 * 1000;
	public static long HTTP_REQUEST_TIMEOUT_REGISTRATION = 7 * 1000;
	// Target size read by getPhotoFile and decodeUri when choosing how much to downsample a
	// profile image.
	public final static int IMAGE_TARGET_WIDTH = 70;
	public final static int IMAGE_TARGET_HEIGHT = 70;
	// Log tag used by doSendNotification and SendNotificationTask.
	public static String TAG = "Utility";

	// Mosse bonus
	public static String NO_BONUS = "NOB"; 
	public static String OPERAND_DN = "DN";
	public static String OPERAND_TN = "TN";
	public static String OPERAND_DS = "DS";
	public static String OPERAND_TS = "TS";	

	// Opzioni di gioco
	public static int MAX_ROUND_ONLINE = 2;		
	public static int COUNTDOWN_SECONDS_ROUND_ONLINE = 120;
	public static int COUNTDOWN_SECONDS_STANDALONE = 120;
	public static int GRID_CARDINALITY_CHILD_MODE = 3;
	public static int GRID_CARDINALITY_DEFAULT_SIZE = 4;

	public static int DELTA_PIXEL_CELL_SELECTION = 30;

	public static int CONST_INVALID_DIRECTION = -100;

	public static String PREF_ENABLE_NOTIFICATIONS = "pref_enable_notifications";
	public static String PREF_ENABLE_NOTIFICATIONS_SOUND = "pref_enable_notifications_sound";
	public static String PREF_ENABLE_APP_SOUND = "pref_enable_app_sound";
	public static String PREF_ENABLE_SHOW_TOLERANCE = "pref_enable_show_tolerance";
	public static String PREF_SIDE_WIDTH = "pref_side_width";
	public static String PREF_HELP_START_NUMBER = "pref_help_start_number";
	public static String PREF_HELP_SHOW_PARTIAL_SUM = "pref_help_show_partial_sum";
	public static String PREF_CHANGELOG_VERSION_VIEWED = "changelog_preference";	
	public static String PREF_PERSONAL_BEST = "pref_personal_best_list";
	public static String PREF_PERSONAL_BEST_DATE = "pref_personal_best_date_list";	
	public static String PREF_PERSONAL_DONT_SHOW = "pref_personal_dont_show";

	public static String PREF_USERNAME = "pref_username";
	public static String PREF_PASSWORD = "pref_password";
	public static String PREF_NICKNAME = "pref_nickname";		
	public static String PREF_SUZZLE_IMAGE = "pref_suzzle_image";
	// Read by isFacebookAccount, which compares the stored string against NOT_FACEBOOK_USER.
	public static String PREF_IS_FACEBOOK = "pref_isfacebook";
	public static String PREF_MATCH_ACTION = "pref_match_action";
	public static String PREF_MATCH_SESSION_ID = "pref_match_session_id";	
	public static String PREF_MATCH_LOGIN = "pref_match_login";
	public static String PREF_MATCH_TIME_START_SESSION = "pref_match_time_start_session";
	public static String PREF_MATCH_TIME_END_SESSION = "pref_match_time_end_session";
	public static String PREF_MATCH_POINTS = "pref_match_points";
	public static String PREF_MATCH_GRID_CARDINALITY = "pref_match_grid_cardinality";

	public static String PREFS_NAME = "Suzzle";

	public static String INTENT_RESOLUTION = "resolution";
	public static String INTENT_CHILD_MODE = "child_mode";
	public static String INTENT_USER_LOGIN = "login";
	public static String INTENT_USER_PASSWORD = "password";
	public static String INTENT_USER_REGID = "regid";
	public static String INTENT_USER_ISFACEBOOK = "isfacebook";
	public static String INTENT_FRIEND_LIST = "friend_list";
	public static String INTENT_MATCH_SESSION_ID = "match_session_id";
	public static String INTENT_MATCH_CHESSBOARDS = "match_chessboards";
	public static String INTENT_MATCH_GRID_CARDINALITY = "match_grid_cardinality";
	public static String INTENT_MATCH_DETAIL_SESSION_ID = "session_id";
	public static String INTENT_MATCH_DETAIL_LOGIN = "login";
	public static String INTENT_MATCH_DETAIL_ROUND_NUMBER = "rn";
	public static String INTENT_MATCH_DETAIL_OPPONENT_LOGIN = "ol";
	public static String INTENT_MATCH_DETAIL_ACTION_PLAY = "play";
	public static String INTENT_MATCH_DETAIL_ACTION_ABANDON = "abandon";
	
	public static String EXTRA_LOGIN = "extra_login";
	public static String EXTRA_SESSION_ID = "extra_session_id";
	public static String EXTRA_GRID_CARDINALITY = "extra_match_grid_cardinality";
	public static String EXTRA_ACTION = "extra_action";	

	public static String DEVICE_LANGUAGE_ITA = "ita";

	public static final String SESSION_CLOSED = "SESSION_CLOSED";

	// Reads from the app's default SharedPreferences, not from a file named by PREFS_NAME. Returns
	// defValue when the key is absent.
	public static boolean getBooleanPref(Context context, String key,
			boolean defValue) {

		boolean returnValue;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		returnValue = prefs.getBoolean(key, defValue);

		return returnValue;
	}

	// Writes through an editor on the default SharedPreferences.
	public static void setBooleanPref(Context context, String key,
			boolean value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putBoolean(key, value);

		// commit() writes synchronously on the calling thread; its boolean success result is
		// ignored.
		prefsEditor.commit();
	}

	// Returns defValue when the key is absent. isFacebookAccount passes null here so it can detect
	// a missing value.
	public static String getStringPref(Context context, String key,
			String defValue) {

		String returnValue;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		returnValue = prefs.getString(key, defValue);

		return returnValue;
	}

	// Same synchronous commit as setBooleanPref, but stores a String.
	public static void setStringPref(Context context, String key,
			String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putString(key, value);

		prefsEditor.commit();
	}
	
	// Returns the default locale's three-letter ISO language code, such as "ita" for an Italian
	// locale.
	public static String getDeviceLanguage() {
		String deviceLanguage = Utility.DEVICE_LANGUAGE_ITA;
		
		// The preset DEVICE_LANGUAGE_ITA survives only when getISO3Language throws, for example
		// when the locale has no three-letter code.
		try {
			deviceLanguage = java.util.Locale.getDefault().getISO3Language();
		} catch(Exception e) {}
		
		return deviceLanguage;
	}

	// The activity's Application must be a SuzzleApp, because the cast fails otherwise. Every
	// event gets the app name as its screen name and the gaCategory string as its category.
	public static void traceEventGoogleAnalytics(Activity activity, String action, String label) {
		Tracker t = ((SuzzleApp) activity.getApplication()).getTracker(SuzzleApp.TrackerName.APP_TRACKER);
		t.setScreenName(activity.getString(R.string.app_name));
		// The event is built from the caller's action and label, then queued on the app tracker.
		t.send(new HitBuilders.EventBuilder()
                .setCategory(activity.getString(R.string.gaCategory))
                .setAction(action)
                .setLabel(label)
                .build());		
        // Pushes queued hits right away instead of waiting for the library's periodic dispatch.
        GoogleAnalytics.getInstance(activity.getBaseContext()).dispatchLocalHits();
	}

	// Shows a one-button, non-cancelable message dialog. The vararg closeActivity is tested only
	// for presence: passing any value, even false, makes the close button also finish the
	// activity. The title must be non-null because it is upper-cased.
	public static void showMessage(final Activity activity, String title, String message, final Boolean ... closeActivity) {

		// Crea un istanza di Dialog
		final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
		// Disabilita il bottone back del device
		dialog.setCancelable(false);
		// Rende il background della dialog trasparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));

		// The visible display frame of the activity's window gives the width used for the dialog's
		// minimum width: 90% of it, so a 1080 px frame yields 972 px.
		Rect displayRectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// Crea un istanza di LayoutInflater
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Utilizza l'inflater per caricare la View dal file XML
		View dialogView = inflater.inflate(R.layout.dialog_choose_option,
				null);

		// Imposta una misura minima per il layout
		dialogView.setMinimumWidth((int) (displayRectangle.width() * 0.9f));

		// Abbina alla dialog il layout XML
		dialog.setContentView(dialogView);

		// Title
		TextView titleLabel = (TextView) dialog.findViewById(R.id.dialog_choose_option_title);
		// Uses the default locale for upper-casing, which is allowed by the DefaultLocale
		// suppression on the class.
		titleLabel.setText(title.toUpperCase());

		// Message
		TextView messageLabel = (TextView) dialog.findViewById(R.id.dialog_choose_option_message);
		// A null or empty message falls back to the generic msg_server_error string, so the dialog
		// never shows an empty body.
		if(message != null && !message.equals("")) {
			messageLabel.setText(message);
		} else {
			// Se e' stato passato un messaggio di errore non specificato, visualizza il messaggio di errore generico
			messageLabel.setText(R.string.msg_server_error);
		}

		// Because setCancelable(false) disables back, this button is the only way to dismiss the
		// dialog.
		Button buttonLeft = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
		buttonLeft.setText(activity.getString(R.string.lbl_close).toUpperCase());
		buttonLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Se e' stato passato il parametro closeActivity chiude l'activity corrente
				if(closeActivity != null && closeActivity.length > 0) {
					// Finishing happens after dismiss so the dialog is not left attached to a
					// finishing activity.
					activity.finish();
				}
			}
		});

		// bottone destro non visibile
		Button buttonRight = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
		// Reuses the two-button layout as a single-button dialog by hiding the right button.
		buttonRight.setVisibility(View.GONE);

		dialog.show();
	}

	// Builds the same layout as showMessage with both buttons visible, but returns the dialog
	// unshown and with no click listeners. The caller must find the buttons by id, attach
	// listeners and call show(), or the buttons do nothing and the non-cancelable dialog cannot be
	// closed. The title and both labels must be non-null.
	public static Dialog createChooseOptionDialog(Activity activity, String title, String message, String labelButtonLeft, String labelButtonRight) {
		// Crea un istanza di Dialog
		Dialog dialog = new Dialog(activity, R.style.CustomDialog);
		// Disabilita il bottone back del device
		dialog.setCancelable(false);
		// Rende il background della dialog trasparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Rect displayRectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// Crea un istanza di LayoutInflater
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Utilizza l'inflater per caricare la View dal file XML
		View dialogView = inflater.inflate(R.layout.dialog_choose_option,
				null);

		// Imposta una misura minima per il layout
		dialogView.setMinimumWidth((int) (displayRectangle.width() * 0.9f));

		// Abbina alla dialog il layout XML
		dialog.setContentView(dialogView);

		// Title
		TextView titleLabel = (TextView) dialog.findViewById(R.id.dialog_choose_option_title);
		titleLabel.setText(title.toUpperCase());

		// Message
		TextView messageLabel = (TextView) dialog.findViewById(R.id.dialog_choose_option_message);
		// Unlike showMessage, there is no fallback here: a null or empty message leaves the
		// message area blank.
		messageLabel.setText(message);

		//  left button
		Button buttonLeft = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
		buttonLeft.setText(labelButtonLeft.toUpperCase());

		//  right button
		Button buttonRight = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
		buttonRight.setText(labelButtonRight.toUpperCase());

		// Returned without show() so the caller can wire up the buttons first.
		return dialog;
	}

	// Returns IS_FACEBOOK_USER for any stored non-null value other than NOT_FACEBOOK_USER. An
	// empty string, for example, counts as a Facebook account, while a missing key gives
	// NOT_FACEBOOK_USER.
	public static String isFacebookAccount(Context context) {
		String isFacebookUser = Utility.NOT_FACEBOOK_USER;

		// The preference is read twice: once for the null check and once for the comparison.
		if(Utility.getStringPref(context, Utility.PREF_IS_FACEBOOK, null) != null
				&& !Utility.getStringPref(context, Utility.PREF_IS_FACEBOOK, null).equals(Utility.NOT_FACEBOOK_USER) ) {

			isFacebookUser = Utility.IS_FACEBOOK_USER;
		}

		return isFacebookUser;
	}

	// Formats a millisecond count as minutes:seconds with the seconds zero-padded. For example,
	// 125000 ms gives 125 s, which is 2 min and 5 s, so the result is "2:05"; 600000 gives
	// "10:00". Minutes are not capped or padded.
	public static String getRemainingTime(long remainingTime) {

		String remainingMinutesSeconds = "";

		// Integer division drops partial seconds, so 1999 ms counts as 1 second.
		int remainingSeconds = (int) (remainingTime / 1000);
		int remainingMinutes = remainingSeconds / 60;
		remainingSeconds = (remainingSeconds % 60);

		remainingMinutesSeconds = remainingMinutes + ":";

		// Single-digit seconds get a leading zero so the string always has two digits after the
		// colon.
		if (remainingSeconds <= 9) {
			remainingMinutesSeconds += "0" + remainingSeconds;
		} else {
			remainingMinutesSeconds += remainingSeconds;
		}

		return remainingMinutesSeconds;
	}

	// Treats a connecting network as connected, so this can return true before traffic can
	// actually flow.
	public static boolean isConnectedToInternet(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, which yields false.
		if (info != null && info.isConnectedOrConnecting() ) {

			return true;
		}

		return false;
	}

	/**
	 * Se il task non e' terminato entro timeout millisecondi esegue onTimeout sul thread dell'interfaccia,
	 * che intanto resta libera
	 */
	public static void runOnTimeout(final AsyncTask<?, ?, ?> task, long timeout, final Runnable onTimeout) {
		// The handler is bound to the main looper, so onTimeout runs on the UI thread whichever
		// thread calls this.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Status is checked only once, when the delay elapses. The task is not cancelled
				// here, so it may still complete after onTimeout has run.
				if (task.getStatus() != AsyncTask.Status.FINISHED) {
					onTimeout.run();
				}
			}
		}, timeout);
	}

	// Does nothing, and reports nothing, when offline. Each extra must have the form key#value and
	// is split at its first '#', so "round#3" becomes key "round" and value "3", and "a#b#c" gives
	// value "b#c". An extra without '#' makes indexOf return -1, and substring then throws.
	public static void doSendNotification(String loginToSend, String messageCode, String messageData, Context context, String ... messageExtras) {

		String logMessage = "doSendNotification() - loginToSend <" + loginToSend + "> - messageCode <" + messageCode + "> - messageData <" + messageData + ">"; 
		
		// The connectivity check runs before any pairs are built, so no work or logging happens
		// offline.
		if (Utility.isConnectedToInternet(context)) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("login", loginToSend));
			nameValuePairs.add(new BasicNameValuePair("messagecode", messageCode)); 
			nameValuePairs.add(new BasicNameValuePair("messagedata", messageData));

			// The extras are optional; when present, each one is appended as an extra POST
			// parameter and also added to the debug log line.
			if(messageExtras != null && messageExtras.length != 0) {
				String messageExtraLogm = "";
				
				logMessage += " - messageExtras <";
				for (String messageExtra : messageExtras) {
					String messageExtraKey = messageExtra.substring(0, messageExtra.indexOf("#"));
					String messageExtraValue = messageExtra.substring(messageExtra.indexOf("#") + 1);				 
					messageExtraLogm += messageExtraKey + "#" + messageExtraValue + " - ";
					
					nameValuePairs.add(new BasicNameValuePair(messageExtraKey, messageExtraValue)); 
				}
				logMessage += messageExtraLogm + ">";
			}		
			
			// do send
			Log.d(TAG, logMessage);
			// The send happens asynchronously; the caller gets no result or error back.
			new SendNotificationTask(context).execute(Utility.SEND_NOTIFICATION_SERVLET_URL, nameValuePairs);
		}
	}

	// Posts the pairs to the URL passed as the first execute argument, with the pair list as the
	// second. The response is deserialised as BaseResponseData, and onPostExecute ignores it.
	public static class SendNotificationTask extends
	AsyncTask<Object, Void, BaseResponseData> {

		Context context;
		public SendNotificationTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
		}
	
		/**
		 * The unchecked cast relies on the second execute argument being a List of NameValuePair,
		 * as doSendNotification supplies.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected BaseResponseData doInBackground(Object... params) {

			BaseResponseData responseDataDeserialized = null;

			try {
				// Any exception from the HTTP call or from deserialisation is caught and logged,
				// and the task then yields null.
				responseDataDeserialized = (BaseResponseData) GenericHttpClient.getPostData((String) params[0], (List<NameValuePair>) params[1], BaseResponseData.class, this.context);
			} catch (Exception e) {
				Log.d(Utility.TAG, "SendNotificationTask - " + e.toString());
				responseDataDeserialized = null;
			}

			return responseDataDeserialized;
		}
	
		/**
		 * Left empty: the result, including a null from a failure, is discarded.
		 */
		@Override
		protected void onPostExecute(BaseResponseData result) {
		}
	
	}

	// Decodes in two passes. The first reads only the dimensions. The second decodes with a sample
	// size equal to the smaller of width/70 and height/70: a 700×420 photo gives min(10, 6) = 6.
	// The decoder may round the sample size down to a power of two, and values of 1 or less, which
	// happen for images under 140 px, mean no downsampling.
	public static Bitmap getPhotoFile(String localImageUri) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

		// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills in outWidth
		// and outHeight.
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localImageUri, bmpFactoryOptions);

		int photoW = bmpFactoryOptions.outWidth;
		int photoH = bmpFactoryOptions.outHeight;

		// Choosing the smaller ratio keeps both sides at or above the target after sampling.
		int scaleFactor = Math.min(photoW / Utility.IMAGE_TARGET_WIDTH,
				photoH / Utility.IMAGE_TARGET_HEIGHT);

		bmpFactoryOptions.inJustDecodeBounds = false;
		// The same options object is reused, so inJustDecodeBounds must be reset to false first or
		// the second call would again return no bitmap.
		bmpFactoryOptions.inSampleSize = scaleFactor;
		bmpFactoryOptions.inPurgeable = true;

		Bitmap profileImageBitmap = BitmapFactory.decodeFile(localImageUri,
				bmpFactoryOptions);

		return profileImageBitmap;
	}

	// Picks the largest power-of-two sample size that keeps both halves at least 70 px. For a
	// 1000×800 image, the loop halves to 500×400, 250×200 and 125×100, then stops because 62 < 70,
	// giving scale 8 and a result of about 125×100. A FileNotFoundException from opening the URI
	// propagates to the caller.
	public static Bitmap decodeUri(Uri imageUri, Context context)
			throws FileNotFoundException {

		// Decode image size
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;

		// A content stream is consumed by decoding, so the bounds pass and the pixel pass each
		// open their own stream.
		InputStream boundsStream = context.getContentResolver().openInputStream(imageUri);
		BitmapFactory.decodeStream(boundsStream, null, bmpFactoryOptions);
		try { boundsStream.close(); } catch (IOException e) { }

		// Find the correct scale value. It should be the power of 2.

		int scale = 1, photoW = bmpFactoryOptions.outWidth, photoH = bmpFactoryOptions.outHeight;
		// Halving stops as soon as either dimension would drop below its target, so an image
		// already under 140 px on a side keeps scale 1.
		while (true) {
			if (photoW / 2 < Utility.IMAGE_TARGET_WIDTH ||
					photoH / 2 < Utility.IMAGE_TARGET_HEIGHT) {
				break;
			}
			photoW /= 2;
			photoH /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options scaledBmpFactoryOptions = new BitmapFactory.Options();
		// A fresh Options object is used, so inJustDecodeBounds is false for the real decode.
		scaledBmpFactoryOptions.inSampleSize = scale;

		InputStream imageStream = context.getContentResolver().openInputStream(imageUri);
		Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, scaledBmpFactoryOptions);
		try { imageStream.close(); } catch (IOException e) { }
		return bitmap;
	}	

	// Returns null for a null bitmap; otherwise returns the bitmap as a Base64 string of its JPEG
	// encoding.
	public static String encodeImageToBase64(Bitmap profileImageBitmap) {
		String encodedImage = null;

		if (profileImageBitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// JPEG quality 30 trades visual quality for a much smaller payload.
			profileImageBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);

			// Base64.DEFAULT inserts line breaks into long output, so the string spans several
			// lines.
			encodedImage = Base64.encodeToString(baos.toByteArray(),
					Base64.DEFAULT);
		}

		return encodedImage;
	}

	// Maps a goal to a tolerance by tens. Goals below 10 (including negatives) give 1, 10–20 give
	// 2, then each further block of ten adds one, up to 71–80 giving 8. Any goal above 80 keeps
	// the initial 10, so 35 gives 4 and 95 gives 10.
	public static int calculateTolerance(int goal) {
		int tolerance = 10;

		if (goal < 10) {
			tolerance = 1;
		} else if (goal >= 10 && goal <= 20) {
			tolerance = 2;
		} else if (goal >= 21 && goal <= 30) {
			tolerance = 3;
		} else if (goal >= 31 && goal <= 40) {
			tolerance = 4;
		} else if (goal >= 41 && goal <= 50) {
			tolerance = 5;
		} else if (goal >= 51 && goal <= 60) {
			tolerance = 6;
		} else if (goal >= 61 && goal <= 70) {
			tolerance = 7;
		} else if (goal >= 71 && goal <= 80) {
			tolerance = 8;
		}

		return tolerance;
	}

	// Reads the whole asset into memory and shows it through showDialog. The asset path is fixed
	// at ita/disclaimer.txt whatever the device language, and any IOException is swallowed, so no
	// dialog appears.
	public static void showDisclaimer(Activity activity) {
		AssetManager assetManager = activity.getAssets();
		try {
			InputStream disclaimerIS = assetManager.open("ita/disclaimer.txt");
			byte[] buffer = new byte[disclaimerIS.available()];
			disclaimerIS.read(buffer);
			disclaimerIS.close();
			// The bytes are decoded as ISO-8859-1, so the asset must be stored in that encoding
			// for accented characters to display correctly.
			String disclaimer = new String(buffer, "ISO-8859-1" );
			showDialog(activity, "Disclaimer", disclaimer);
		} catch(IOException e) {}
	}

	// Builds an AlertDialog with a single close button and shows the message as 15 sp white
	// monospace text. The message sits inside a ScrollView, so long text such as the disclaimer
	// can be scrolled.
	public static void showDialog(Context context, String title, String message){

		// dialog close button
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(context.getString(R.string.lbl_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();

		// dialog content
		TextView messageTextView = new TextView(context);
		messageTextView.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		messageTextView.setText(message);
		messageTextView.setTextColor(Color.WHITE);

		// dialog title
		alertDialog.setTitle(title);

		// scrollview to show all message content
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		scrollView.addView(messageTextView);
		// setView must be called before show(); the ScrollView lets content taller than the screen
		// be scrolled instead of clipped.
		alertDialog.setView(scrollView);

		// show dialog
		alertDialog.show();
	}

}
