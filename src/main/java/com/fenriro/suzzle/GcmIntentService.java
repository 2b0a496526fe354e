package com.fenriro.suzzle;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Gestisce una notifica arrivata dal servizio GCM
 *
 */
public class GcmIntentService extends IntentService {

	//
	// Tag for logging
	//
	public static final String TAG = "GcmIntentService";

	//
	// Identificativo da applicare alle notifiche
	//
	public static final int NOTIFICATION_ID = 1 ;

	//
	// Utility per le notifiche
	//
	private NotificationManager notificationManager ;

	/**
	 * Costruttore
	 */
	public GcmIntentService() {
		// The name labels the worker thread. onHandleIntent runs on that thread, one intent at a
		// time.
		super("GcmIntentService");		
	}

	/**
	 * Metodo che viene invocato quando arriva un messaggio
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Recupero l'intent
		Bundle extras = intent.getExtras() ;

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent) ;

		// Every path falls through to completeWakefulIntent, which must run to release the
		// receiver's wake lock. An intent without extras goes straight there.
		if (!extras.isEmpty()) {
			/*
			 * Filters the messages based on the message type
			 */
			// Send error: ignorato
			if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} 
			// Deleted messages: ignorato
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {			
			}
			// Messaggi leciti
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// messagecode selects the notification text and messagedata holds the sender shown
				// in it. Without messagecode nothing is shown.
				String receivedMessage = extras.getString("messagecode") ;
				String senderPerson = extras.getString("messagedata") ;
				if (receivedMessage!=null) {
					// Recupero l'action
					String action = extras.getString(Utility.EXTRA_ACTION) ;
					// With an action, tapping opens FirstActivity with the action, login, session
					// id and grid cardinality copied from the message. Without one, the
					// notification carries an empty intent.
					if (action!=null) {
						// Issue the notification with message and notification title
						Intent contentIntent = new Intent(this, FirstActivity.class) ;
						contentIntent.putExtra(Utility.EXTRA_ACTION, action) ;
						contentIntent.putExtra(Utility.EXTRA_LOGIN, extras.getString(Utility.EXTRA_LOGIN)) ;
						contentIntent.putExtra(Utility.EXTRA_SESSION_ID, extras.getString(Utility.EXTRA_SESSION_ID)) ;
						contentIntent.putExtra(Utility.EXTRA_GRID_CARDINALITY, extras.getString(Utility.EXTRA_GRID_CARDINALITY)) ;
						// PendingIntents are matched ignoring extras. A random action keeps a new
						// one from reusing the extras of an earlier PendingIntent with the same
						// request code.
						contentIntent.setAction("" + Math.random()) ;
						showNotification(receivedMessage,
								senderPerson,
								PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, 0)) ;
					}
					else {
						// Issue the notification with message and notification title
						showNotification(receivedMessage,
								senderPerson,
								PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT)) ;
					}
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent) ;
	}

	/**
	 * Mostra la notifica
	 * @param receivedMessage Codice del messaggio ricevuto
	 * @param senderPerson Dato associato al messaggio (nome del mittente)
	 * @param contentIntent Intent da lanciare alla selezione della notifica
	 */
	private void showNotification(String receivedMessage, String senderPerson, PendingIntent contentIntent) {

		// Recupero l'utility
		boolean enableNotification = Utility.getBooleanPref(this, Utility.PREF_ENABLE_NOTIFICATIONS, true) ;
		// Notifications are on by default. When the preference is off nothing is shown.
		if (enableNotification==false)
			return ;

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE) ;
		boolean enableNotificationSound = Utility.getBooleanPref(this, Utility.PREF_ENABLE_NOTIFICATIONS_SOUND, true) ;
		// Costruisco il messaggio in relazione a senderPerson.
		String notificationMessage = "" ;
		// Sistemo il nome con cui e' memorizzato su facebook
		if (senderPerson!=null)
			if (senderPerson.startsWith("facebook_"))
			    senderPerson = senderPerson.substring(("facebook_").length()) ;
		
		// Creo il testo della notifica
		if (receivedMessage!=null && receivedMessage.equals("rf"))
			notificationMessage = String.format(getString(R.string.msg_notification_request_friendship), senderPerson) ;
		if (receivedMessage!=null && receivedMessage.equals("af"))
			notificationMessage = String.format(getString(R.string.msg_notification_accept_friendship), senderPerson) ;
		if (receivedMessage!=null && receivedMessage.equals("df"))
			notificationMessage = String.format(getString(R.string.msg_notification_decline_friendship), senderPerson) ;
		if (receivedMessage!=null && receivedMessage.equals("ip"))
			notificationMessage = String.format(getString(R.string.msg_notification_invite_to_play), senderPerson) ;
		if (receivedMessage!=null && receivedMessage.equals("ap"))
			notificationMessage = String.format(getString(R.string.msg_notification_accept_to_play), senderPerson) ;
		if (receivedMessage!=null && receivedMessage.equals("dp"))
			notificationMessage = String.format(getString(R.string.msg_notification_decline_to_play), senderPerson) ;
		if (receivedMessage!=null && receivedMessage.equals("ru"))
			notificationMessage = String.format(getString(R.string.msg_associate_random_user), senderPerson) ;
		if (receivedMessage!=null && receivedMessage.equals("am"))
			notificationMessage = String.format(getString(R.string.msg_notification_abandon_match), senderPerson) ;
		// ct is the only code whose text leaves out the sender.
		if (receivedMessage!=null && receivedMessage.equals("ct"))
			notificationMessage = getString(R.string.btn_resume_match_my_turn) ;
		if (receivedMessage!=null && receivedMessage.equals("em"))
			notificationMessage = String.format(getString(R.string.msg_notification_end_match), senderPerson) ;

		// An unrecognised or null code leaves the text empty, so no notification is issued.
		if (!notificationMessage.equals("")) {
			// Prepare contents for notification
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_gcm)
			.setContentTitle(String.format(getString(R.string.msg_notification), getString(R.string.app_name)))
			.setTicker(String.format(getString(R.string.msg_notification), getString(R.string.app_name)))
			.setContentText(notificationMessage)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setLights(Color.CYAN, 500, 500)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(notificationMessage)) ;
			if (enableNotificationSound==true) {
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) ;
				// Times are in ms and alternate between wait and vibrate, starting with a 100 ms
				// wait. Sound and vibration stay on unless the preference disables them.
				builder.setVibrate(new long[] { 100, 200, 200, 200, 200, 200, 1000, 200, 200, 200, 1000, 200 }) ;
			}			
			// All notifications share NOTIFICATION_ID, so each new one replaces the previous one.
			builder.setContentIntent(contentIntent) ;
			// Issue notification
			notificationManager.notify(NOTIFICATION_ID, builder.build()) ;
		}
	}

	/**
	 * Permette di annullare le notifiche
	 * @param caller Activity chiamante
	 */
	public static void clear(Activity caller) {
		// Cancels every notification of this app, not only NOTIFICATION_ID.
		NotificationManager manager = (NotificationManager) caller.getSystemService(Context.NOTIFICATION_SERVICE) ;
		manager.cancelAll() ;
	}
}
