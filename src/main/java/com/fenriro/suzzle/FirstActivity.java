/*
 * Runs the app's entry screen. It registers the device for GCM push messages, restores or opens a
 * Facebook session and shows a splash image, then a background LoadTask hands over to
 * setupMainLayout, which builds the menu: child, training and online play buttons, Suzzle and
 * Facebook account buttons and an optional banner. Account state lives in string preferences
 * (username, password, nickname, Facebook flag, image name). The login, registration, logout and
 * Facebook callbacks write them through saveCredentials, and updateSuzzleButton,
 * updateFacebookButton and updatePlayOnlineButtonEnabled read them back to redraw the buttons.
 * Each network action starts a connection task together with a timeout runnable, which feeds a
 * timeout status into the same public post handler that receives normal results. The button fields
 * stay null until setupMainLayout assigns them, and updateFacebookButton is the updater that
 * guards against that.
 */
package com.fenriro.suzzle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenriro.advlib.AdvUtility;
import com.fenriro.suzzle.connection.ChangeSuzzlePasswordTask;
import com.fenriro.suzzle.connection.ChangeSuzzleProfileImageTask;
import com.fenriro.suzzle.connection.CheckSuzzleUserTask;
import com.fenriro.suzzle.connection.RegisterTask;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.BaseResponseData;
import com.fenriro.suzzle.datastore.RegistrationResponseData;
import com.fenriro.suzzle.imageloader.FileSuDisco;
import com.fenriro.suzzle.imageloader.ScaricaImmaginiTask;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Callback.EmptyCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Suppresses lint for the locale-less toUpperCase/toLowerCase calls and for layouts inflated with
 * a null parent, both of which happen in the dialogs below.
 */
@SuppressLint({"DefaultLocale", "InflateParams"})
public class FirstActivity extends ActionBarActivity {

    // Sender id passed to gcm.register in registerGcmInBackground; the id that comes back is
    // stored together with the current versionCode.
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Both account buttons are looked up in setupMainLayout and stay null while the splash is
    // shown; updateFacebookButton checks for null because sessionCallback can call it earlier.
    private LinearLayout facebookSessionButton;
    private LinearLayout suzzleSessionButton;
    // Resolution tag forwarded to every game activity through INTENT_RESOLUTION and used to pick
    // the banner. It keeps "NORMAL" unless ads are on and AdvUtility.getScreenData returns data in
    // onCreate.
    private String resolution = "NORMAL";
    // Shared by splash and banner: set when a remote splash URL is chosen or the banner image
    // loads, cleared when the splash image fails. While true, onResume logs a banner show event
    // instead of resuming the AdView.
    private boolean bannerLoaded = false;
    // Non-null only when the banner view from AdvUtility is an AdView; onPause, onResume and
    // onDestroy forward lifecycle calls to it in that case.
    private AdView adView = null;
    // Enabled by updatePlayOnlineButtonEnabled only while some username is stored, whether Suzzle
    // or Facebook.
    private LinearLayout playOnlineButton = null;
    // One instance is used for session restore, open and login requests and is also added in
    // onStart and removed in onStop; removal only works because it is the same object.
    private Session.StatusCallback sessionCallback      = new SessionCallback();
    private Context appContext                          = null;
    private GoogleCloudMessaging gcm                    = null;
    // Empty when no valid stored id exists, then overwritten by the background GCM registration.
    // It is read whenever a push_token or INTENT_USER_REGID is built, so a request made before
    // registration finishes carries no token.
    private String registrationId                       = null;
    // Absolute path of the fixed camera output file, set by createImageFile and read back when the
    // camera returns with request code 1.
    private String profileImagePath                     = null;

    //riferimento all'imageview usata nella dialog per la scelta dell'immagine di profilo
    private ImageView profileImageView                  = null;

    // Application object that remembers whether the user declined the friends permission;
    // ensureFriendsPermission reads it and sets it.
    private SuzzleApp suzzleApp                         = null;

    // Static so other activities can reach the disk cache that LoadTask creates and empties; it is
    // null until that task's background step has run.
    public static FileSuDisco s_fileSuDisco = null;

    private final String logTag = "FirstActivity";

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: GCM and Facebook setup run first, then the splash layout is set, the
        // launch extras are turned into an optional PlayOnline intent, and LoadTask finally swaps
        // in the menu.
        super.onCreate(savedInstanceState);

        //salvo il context applicativo (non quello dell'activity) per poterlo usare in background durante la registrazione GCM
        appContext = getApplicationContext();

        suzzleApp = (SuzzleApp) getApplication();

        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkGooglePlayServices()) {
            // A stored id is reused only if it was saved for the current versionCode;
            // getRegistrationId returns an empty string otherwise, so an app update forces a new
            // registration.
            gcm = GoogleCloudMessaging.getInstance(this);
            registrationId = getRegistrationId(appContext);

            // An empty id starts the asynchronous registration; registrationId stays empty until
            // that task writes the field.
            if (registrationId.isEmpty()) {
                registerGcmInBackground();
            } else {
                Log.d(logTag, "GCM - Device already registered with regID=" + registrationId);
            }

        } else {
            Log.d(logTag, "GCM - No valid Google Play Services APK found.");
        }

        //Recupero la sessione facebook attiva; se non c'è la ripristino dallo stato salvato o ne creo una nuova
        Session session = Session.getActiveSession();
        // A session is restored or built only when none is active in the process; an existing
        // active session is reused as it is.
        if (session == null) {
            if (savedInstanceState != null) {
                // Reads the bundle written by onSaveInstanceState and attaches sessionCallback.
                // restoreSession can still yield null, hence the second check that falls back to a
                // fresh session.
                session = Session.restoreSession(this, null, sessionCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }

            Session.setActiveSession(session);

            //Nel caso in cui il token salvato venga caricato, viene utilizzato per aprire la sessione
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                // Opening the cached-token session reports its state changes to sessionCallback,
                // which redraws the Facebook button once the layout exists.
                session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
            }
        }

        //se non viene visualizzata la pubblicità, oppure se non riesco ad interrogare il server per il banner,
        //visualizzo l'immagine presente in locale
        if (!Boolean.parseBoolean(getString(R.string.showAds))) {
            setContentView(R.layout.splashscreen_local);
        } else {

            String splashScreenUrl;
            String splashSize = "ORIGINAL_SMALL";
            // Index 0 holds the resolution tag and index 2 the splash size; when no data comes
            // back the defaults "NORMAL" and "ORIGINAL_SMALL" stay.
            String[] arrayDati = AdvUtility.getScreenData(this);
            if (arrayDati != null) {
                resolution = arrayDati[0];
                splashSize = arrayDati[2];
            }

            // A null URL means no remote splash is available, and the else branch below falls back
            // to the local layout.
            splashScreenUrl = AdvUtility.getSplashScreen(getString(R.string.splashURL), splashSize);

            if (splashScreenUrl != null) {

                // Set before the image has actually loaded; onError clears it again if the
                // download fails.
                bannerLoaded = true;

                setContentView(R.layout.splashscreen);
                ImageView splashScreen = (ImageView) findViewById(R.id.splash_img);

                // Picasso loads asynchronously. The success callback only logs an analytics show
                // event, while the error callback switches to the local splash.
                Picasso.with(this)
                        .load(splashScreenUrl)
                        .into(splashScreen, new EmptyCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d(logTag, "Google Analytics Splash Screen Tracking");
                                Utility.traceEventGoogleAnalytics(FirstActivity.this,
                                        getString(R.string.gaActionShow), getString(R.string.gaLabelSplash));
                            }

                            @Override
                            public void onError() {
                                bannerLoaded = false;
                                //solo se lo splash e' ancora visibile: il layout principale potrebbe essere gia' impostato
                                if (findViewById(R.id.splash_img) != null) {
                                    setContentView(R.layout.splashscreen_local);
                                }
                            }
                        });
            } else {
                setContentView(R.layout.splashscreen_local);
            }
        }

        //controllo se nell'intent di avvio sono presenti i parametri
        Intent intent = getIntent();
        // Stays null unless the launch extras contain EXTRA_ACTION; a null value makes
        // setupMainLayout only show the menu.
        Intent intentNext = null;

        //se sono presenti informazioni nell'intent di avvio, allora costruisco
        //un Intent predisposto
        if(intent != null) {

            Bundle extras = intent.getExtras();
            if (extras != null) {

                String actions = extras.getString(Utility.EXTRA_ACTION);
                //non controllo gli altri parametri, lo faccio all'interno della classe di
                //recezione

                //verifico che sia stata inserita la action, e in caso positivo, preparo
                //l'intento
                if(actions != null) {
                    //Activity vera e propria
                    intentNext = new Intent(this, PlayOnlineActivity.class);

                    // For any action other than "ru", the login, session id and grid cardinality
                    // are copied through unchecked. For "ru", the stored credentials, GCM id and
                    // resolution are sent instead, the same set startPlayOnline builds.
                    if (!actions.equals("ru")) {
                        String nick = extras.getString(Utility.EXTRA_LOGIN);
                        String sessionId = extras.getString(Utility.EXTRA_SESSION_ID);
                        String gridCardinality = extras.getString(Utility.EXTRA_GRID_CARDINALITY);

                        //creo l'action
                        intentNext.putExtra(Utility.EXTRA_ACTION, actions);
                        intentNext.putExtra(Utility.EXTRA_LOGIN, nick);
                        intentNext.putExtra(Utility.EXTRA_SESSION_ID, sessionId);
                        intentNext.putExtra(Utility.EXTRA_GRID_CARDINALITY, gridCardinality);

                        Log.d(logTag, "FirstActivity - onCreate()::Action <" + actions + "> - login <" + nick +
                                "> - sessionid <" + sessionId + "> - gridCardinality <" + gridCardinality + ">");
                    } else {
                        intentNext.putExtra(Utility.INTENT_USER_LOGIN, Utility.getStringPref(FirstActivity.this, Utility.PREF_USERNAME, null));
                        intentNext.putExtra(Utility.INTENT_USER_PASSWORD, Utility.getStringPref(FirstActivity.this, Utility.PREF_PASSWORD, null));
                        intentNext.putExtra(Utility.INTENT_USER_REGID, registrationId);
                        intentNext.putExtra(Utility.INTENT_USER_ISFACEBOOK, Utility.getStringPref(FirstActivity.this, Utility.PREF_IS_FACEBOOK, null));
                        intentNext.putExtra(Utility.INTENT_RESOLUTION, resolution);
                    }
                }
            }
        }

        //Preparo le risorse in background e poi mostro il layout principale
        new LoadTask().execute(intentNext);
    }

    // Same extras handling as onCreate, but the menu is already built, so the PlayOnline intent is
    // started at once instead of going through LoadTask. Intents without EXTRA_ACTION are ignored.
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            String actions = extras.getString(Utility.EXTRA_ACTION);

            if(actions != null) {
                //Activity vera e propria
                Intent intentNext = new Intent(this, PlayOnlineActivity.class);

                if (!actions.equals("ru")) {
                    String nick = extras.getString(Utility.EXTRA_LOGIN);
                    String sessionId = extras.getString(Utility.EXTRA_SESSION_ID);
                    String gridCardinality = extras.getString(Utility.EXTRA_GRID_CARDINALITY);

                    //creo l'action
                    intentNext.putExtra(Utility.EXTRA_ACTION, actions);
                    intentNext.putExtra(Utility.EXTRA_LOGIN, nick);
                    intentNext.putExtra(Utility.EXTRA_SESSION_ID, sessionId);
                    intentNext.putExtra(Utility.EXTRA_GRID_CARDINALITY, gridCardinality);

                    Log.d(logTag, "FirstActivity - onNewIntent()::Action <" + actions + "> - login <" + nick +
                            "> - sessionid <" + sessionId + "> - gridCardinality <" + gridCardinality + ">");
                } else {
                    intentNext.putExtra(Utility.INTENT_USER_LOGIN, Utility.getStringPref(FirstActivity.this, Utility.PREF_USERNAME, null));
                    intentNext.putExtra(Utility.INTENT_USER_PASSWORD, Utility.getStringPref(FirstActivity.this, Utility.PREF_PASSWORD, null));
                    intentNext.putExtra(Utility.INTENT_USER_REGID, registrationId);
                    intentNext.putExtra(Utility.INTENT_USER_ISFACEBOOK, Utility.getStringPref(FirstActivity.this, Utility.PREF_IS_FACEBOOK, null));
                    intentNext.putExtra(Utility.INTENT_RESOLUTION, resolution);
                }

                startActivity(intentNext);
            }
        }
    }

    /**
     * Metodo utilizzato per impostare le view fondamentali dell'applicativo
     *
     * @param intentNext intent di riferimento
     */
    @SuppressLint("CommitPrefEdits")
    private void setupMainLayout(Intent intentNext) {

        // Replaces the splash with the menu. Every button field the update methods touch is
        // assigned in this method, so updateSuzzleButton and updatePlayOnlineButtonEnabled must
        // not run before it.
        setContentView(R.layout.first_activity);

        //Gioca in modalita' bambino
        LinearLayout childOption = (LinearLayout) findViewById(R.id.btnChildMode);
        ((ImageView) childOption.findViewById(R.id.btn_option_icon)).setImageResource(R.drawable.imageview_childmode_background);
        ((TextView) childOption.findViewById(R.id.btn_option_title)).setText(R.string.settings_child_mode_title);
        ((TextView) childOption.findViewById(R.id.btn_option_subtitle)).setText(R.string.settings_child_mode_summary);
        // Child mode starts the standalone game with INTENT_CHILD_MODE true; the training button
        // below starts the same activity without that extra.
        childOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(FirstActivity.this, StandaloneGameActivity.class);
                intent.putExtra(Utility.INTENT_RESOLUTION, resolution);
                intent.putExtra(Utility.INTENT_CHILD_MODE, true);
                startActivity(intent);
            }
        });

        // Same three-view option row as the child button: icon, title and subtitle are filled into
        // the included layout's shared ids.
        LinearLayout trainingOption = (LinearLayout) findViewById(R.id.btnTrainingMode);
        ((ImageView) trainingOption.findViewById(R.id.btn_option_icon)).setImageResource(R.drawable.imageview_practice_background);
        ((TextView) trainingOption.findViewById(R.id.btn_option_title)).setText(R.string.settings_training_mode_title);
        ((TextView) trainingOption.findViewById(R.id.btn_option_subtitle)).setText(R.string.settings_training_mode_summary);
        trainingOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(FirstActivity.this, StandaloneGameActivity.class);
                intent.putExtra(Utility.INTENT_RESOLUTION, resolution);
                startActivity(intent);
            }
        });

        //Gioca online
        playOnlineButton = (LinearLayout) findViewById(R.id.btnPlayOnline);
        ((ImageView) playOnlineButton.findViewById(R.id.btn_option_icon)).setImageResource(R.drawable.imageview_playonline_background);
        ((TextView) playOnlineButton.findViewById(R.id.btn_option_title)).setText(R.string.lbl_play_online);
        ((TextView) playOnlineButton.findViewById(R.id.btn_option_subtitle)).setText(R.string.lbl_play_online_summary);
        // A Facebook account needs an open session: with none the click does nothing, and without
        // user_friends it goes through ensureFriendsPermission instead of starting at once. Suzzle
        // accounts go straight to startPlayOnline.
        playOnlineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Con un account facebook serve una sessione aperta e il permesso 'user_friends'
                if (Utility.isFacebookAccount(FirstActivity.this).equals("1")) {
                    Session session = Session.getActiveSession();
                    if (session != null && session.isOpened()) {
                        if (!session.getPermissions().contains("user_friends")) {
                            ensureFriendsPermission(session);
                            return;
                        }
                    } else {
                        return;
                    }
                }
                startPlayOnline();
            }
        });

        facebookSessionButton = (LinearLayout) findViewById(R.id.btnFacebookSession);
        setupFacebookButton();

        suzzleSessionButton = (LinearLayout) findViewById(R.id.btnSuzzleSession);
        suzzleSessionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //se c'e' gia' un utente Suzzle autenticato, vengono permesse solo le azioni utili all'aggiornamento dell'account
                if(Utility.getStringPref(FirstActivity.this, Utility.PREF_USERNAME, null) != null
                        && !Utility.getStringPref(FirstActivity.this, Utility.PREF_USERNAME, null).startsWith("facebook_")) {

                    // A Suzzle username is stored, so account management is offered. Facebook
                    // identities are stored as "facebook_<id>" by updateFacebookButton and fall
                    // through to the sign-in branch instead.
                    final Dialog dialog = new Dialog(FirstActivity.this, R.style.CustomDialog);

                    dialog.setContentView(R.layout.dialog_listview);

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    Rect appRect = new Rect();
                    Window window = getWindow();
                    View decorView = window.getDecorView();
                    decorView.getWindowVisibleDisplayFrame(appRect);

                    RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.ly_dialog_listview);
                    ViewGroup.LayoutParams params = layout.getLayoutParams();
                    // The dialog is 90% of the visible window width and 280dp tall: a 1080px-wide
                    // frame at density 2.0 gives 972px by 560px.
                    params.width = (int) (appRect.width() * 0.9f);
                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());

                    TextView title = (TextView) dialog.findViewById(R.id.dialog_listview_title);
                    title.setText(getString(R.string.msg_matches_action).toUpperCase());

                    ListView listView = (ListView) dialog
                            .findViewById(R.id.dialog_listview_content);
                    String[] accountOptions = getResources().getStringArray(
                            R.array.suzzle_logout_decision_array);
                    listView.setAdapter(new ArrayAdapter<String>(FirstActivity.this,
                            android.R.layout.simple_list_item_1, accountOptions));
                    listView.setTextFilterEnabled(true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dialog.dismiss();
                            // Position 0 opens the image change dialog, 1 the password change
                            // dialog, and 2 logs out by clearing the stored credentials.
                            switch (position) {
                                case 0:
                                    //cambio immagine di profilo
                                    showChangeImageDialog();
                                    break;

                                case 1:
                                    //cambio password
                                    showChangePasswordDialog();

                                    break;
                                case 2:
                                    //logout
                                    saveCredentials(null, null, null, "0");
                                    // The redraw reads the cleared preferences, so the button
                                    // returns to its sign-in look and online play is disabled.
                                    updateSuzzleButton();
                                    break;
                            }
                        }
                    });

                    Button btnClose = (Button) dialog.findViewById(R.id.dialog_listview_close);
                    btnClose.setText(getString(R.string.lbl_close).toUpperCase());
                    btnClose.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // No Suzzle user is stored (or the stored one is a Facebook identity): offer
                    // sign-in, registration or close.
                    final Dialog dialog = new Dialog(FirstActivity.this, R.style.CustomDialog);

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    Rect appRect = new Rect();
                    Window window = getWindow();
                    View decorView = window.getDecorView();
                    decorView.getWindowVisibleDisplayFrame(appRect);

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.dialog_signin_suzzle_account, null);
                    // The minimum width is set on the freshly inflated root before it becomes the
                    // dialog content; the dialog window itself gets no explicit size here.
                    view.setMinimumWidth((int) (appRect.width() * 0.9f));
                    dialog.setContentView(view);

                    TextView title = (TextView) dialog.findViewById(R.id.signin_suzzle_title);
                    title.setText(getString(R.string.lbl_signin_title).toUpperCase());

                    //btnLeft funge da Accedi
                    Button btnLeft = (Button) dialog.findViewById(R.id.signin_btn_dialog_left);
                    btnLeft.setText(getString(R.string.lbl_signin).toUpperCase());
                    btnLeft.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            //Chiudo la dialog per non far procedere l'utente
                            dialog.dismiss();

                            final EditText username = (EditText) dialog.findViewById(R.id.signin_suzzle_username);
                            String login = username.getText().toString().trim();

                            EditText password = (EditText) dialog.findViewById(R.id.signin_suzzle_password);
                            String passw = password.getText().toString().trim();

                            // Sends the trimmed login and password with online "0". The fields are
                            // read after dismiss, from the dialog's views, which still hold the
                            // typed text.
                            checkSuzzleUser(login, passw, "0");
                        }
                    });

                    //btnCenter funge da Registrati
                    Button btnCenter = (Button) dialog.findViewById(R.id.signin_btn_dialog_center);
                    btnCenter.setText(getString(R.string.lbl_register).toUpperCase());
                    btnCenter.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Registration opens its own dialog; this one is dismissed first so
                            // only one dialog is on screen.
                            showRegisterDialog();
                        }
                    });

                    //btnRight funge da Chiudi
                    Button btnRight = (Button) dialog.findViewById(R.id.signin_btn_dialog_right);
                    btnRight.setText(getString(R.string.lbl_close).toUpperCase());
                    btnRight.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        // Draws both account buttons from the stored state; updateSuzzleButton also sets the
        // online button's enabled state.
        updateSuzzleButton();
        updateFacebookButton();

        //Mostro il ChangeLog se la versione è cambiata, altrimenti le istruzioni
        try {
            //recupero il numero di versione
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The changelog shows once per new versionCode above 1. With a stored value of 0 and
            // versionCode 5 it shows and stores 5, so the next start shows the how-to dialog
            // instead; versionCode 1 never shows it.
            int currentVersionCode = packageInfo.versionCode;

            //cerco le preferenze dell'applicazione
            SharedPreferences localPreferences = getSharedPreferences(Utility.PREFS_NAME, MODE_PRIVATE);

            //verifico se questa versione di codice è superiore a quella che ho recuperato dalle preferenze
            if((localPreferences.getInt(Utility.PREF_CHANGELOG_VERSION_VIEWED, 0) < currentVersionCode) && (currentVersionCode > 1)) {

                //inserisco la versione corretta
                SharedPreferences.Editor editor = localPreferences.edit();
                // Stored before the dialog opens, so a restart while the changelog is visible does
                // not show it again.
                editor.putInt(Utility.PREF_CHANGELOG_VERSION_VIEWED, currentVersionCode);
                editor.commit();

                //e visualizzo il ChangeLog
                showChangeLogDialog(packageInfo.versionName);
            } else {
                //Mostro le istruzioni con la spunta 'non mostrare più'
                showHowToDialog(true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Impossibile ottenere il codice versione. Il ChangeLog non verr\ufffd mostrato!", e);
        }

        // showAds is a string resource parsed with Boolean.parseBoolean: only "true" in any letter
        // case enables ads, and any other value counts as false.
        if (Boolean.parseBoolean(getString(R.string.showAds))) {
            final LinearLayout baseLayout = (LinearLayout) findViewById(R.id.main_banner_first);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The array carries the view at index 0, the image URL at 1 and the click-through URL
            // at 2. The view is handled below either as an ImageView filled through Picasso or as
            // an AdView kept for lifecycle calls.
            final Object[] bannerDati = AdvUtility.getBannerView(this, resolution,
                    getString(R.string.bannerURL), getString(R.string.adUnitId),
                    getString(R.string.testEmulator), getString(R.string.deviceId));

            final View view = (View) bannerDati[0];
            if (view != null) {
                if (view instanceof ImageView) {
                    ImageView loader = ((ImageView) view);
                    loader.setAdjustViewBounds(true);

                    Picasso.with(this)
                            .load("" + bannerDati[1])
                            .into(loader, new EmptyCallback() {
                                @Override
                                public void onSuccess() {
                                    bannerLoaded = true;
                                    Log.d(logTag, "Google Analytics Banner Tracking");
                                    Utility.traceEventGoogleAnalytics(FirstActivity.this, getString(R.string.gaActionShow), getString(R.string.gaLabelBanner));
                                }

                                @Override
                                public void onError() {
                                    Log.d(logTag, "Error while loading banner on URL <" + bannerDati[1] + ">");
                                }
                            });

                    // A click logs an analytics click event and opens the banner's target URL in
                    // whatever app handles ACTION_VIEW.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Log.d(logTag, "Google Analytics Banner Clicked Tracking");
                            Utility.traceEventGoogleAnalytics(FirstActivity.this, getString(R.string.gaActionClick), getString(R.string.gaLabelBanner));
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + bannerDati[2]));
                            startActivity(intent);
                        }
                    });
                }
                // Only an AdView is kept in adView; an image banner needs no pause, resume or
                // destroy calls.
                if (view instanceof AdView) {
                    adView = (AdView) view;
                }
                // The view is added whatever its type, with wrap-content size, into the banner
                // container.
                baseLayout.addView(view, params);
            }
        }

        //se ricevo un Intent vuol dire che è il caso di far lanciare l'activity specifica del PlayOnline, altrimenti sono nella casistica dell'utente
        //che ha toccato l'icona partendo da zero
        if(intentNext != null) {
            // Started only after the menu is built, so pressing back from the online screen
            // returns to this menu.
            startActivity(intentNext);
        }
    }

    /**
     * Metodo usato per verificare se i campi vengono compilati correttamente
     *
     * @param login
     * @param password
     * @param nickname
     * @return true, se nessun campo è vuoto; false, se anche uno solo lo è
     */
    private boolean areCredentialsFilled(String login, String password, String nickname) {
        // Whitespace-only counts as empty, so a login of "  " gives false. The caller still sends
        // the untrimmed strings, and a null argument would throw here instead of returning false.
        return !(login.trim().equals("") || password.trim().equals("") || nickname.trim().equals(""));
    }

    /**
     * Metodo utilizzato per salvare le credenziali di accesso sui Preferences
     *
     * @param username 'username' da salvare sul preferences
     * @param password 'password' da salvare sul preferences
     * @param nickname 'nickname' da salvare sul preferences
     * @param isFacebook "1" se si è autenticati con l'account facebook, altrimenti "0"
     */
    private void saveCredentials(String username, String password, String nickname, String isFacebook) {
        // The username is stored lowercased, so "Mario" becomes "mario". Passing null for all
        // three values clears them, which is how logout and failed logins reset the account state.
        Utility.setStringPref(this, Utility.PREF_USERNAME, (username != null ? username.toLowerCase() : null));
        Utility.setStringPref(this, Utility.PREF_PASSWORD, password);
        Utility.setStringPref(this, Utility.PREF_NICKNAME, nickname);
        Utility.setStringPref(this, Utility.PREF_IS_FACEBOOK, isFacebook);
    }

    /**
     * permette di aggiornare la grafica del tasto
     */
    private void updateSuzzleButton() {

        //utente Suzzle autenticato (non facebook)
        if ((Utility.getStringPref(this, Utility.PREF_USERNAME, null) != null)
                && !Utility.isFacebookAccount(FirstActivity.this).equals("1")) {

            // Signed-in Suzzle user: the icon comes from the stored image name and the subtitle
            // shows the stored nickname. In every other case, Facebook users included, the default
            // icon and sign-in texts are shown.
            loadSuzzleProfileImage();

            ((TextView) suzzleSessionButton.findViewById(R.id.btn_option_title))
                    .setText(R.string.lbl_suzzle_login);

            ((TextView) suzzleSessionButton.findViewById(R.id.btn_option_subtitle))
                    .setText(getString(R.string.lbl_logged_user) + " " + Utility.getStringPref(this, Utility.PREF_NICKNAME, null));

        } else {
            ((ImageView) suzzleSessionButton.findViewById(R.id.btn_option_icon))
                    .setImageResource(R.drawable.ic_launcher);

            ((TextView) suzzleSessionButton.findViewById(R.id.btn_option_title))
                    .setText(R.string.lbl_suzzle_login);

            ((TextView) suzzleSessionButton.findViewById(R.id.btn_option_subtitle))
                    .setText(R.string.lbl_suzzle_login_summary);
        }

        // Runs on every redraw, so the online button always matches whether a username is stored.
        updatePlayOnlineButtonEnabled();
    }

    private void loadSuzzleProfileImage()
    {
        // With no stored image name the placeholder is shown. Otherwise the placeholder stays
        // until ScaricaImmaginiTask fills the icon from a URL built by formatting the name into
        // SUZZLE_PROFILE_IMAGE_URL and appending "?" and a random double such as "?0.4172".
        if(Utility.getStringPref(FirstActivity.this, Utility.PREF_SUZZLE_IMAGE, null) == null) {
            ((ImageView) suzzleSessionButton.findViewById(R.id.btn_option_icon))
                    .setImageResource(R.drawable.unknown);
        } else {
            //il parametro casuale evita che venga usata un'immagine in cache
            String dinamicImageUrl =
                    String.format(Utility.SUZZLE_PROFILE_IMAGE_URL, Utility.getStringPref(FirstActivity.this,
                            Utility.PREF_SUZZLE_IMAGE, null)) + "?" + Math.random();

            ((ImageView) suzzleSessionButton.findViewById(R.id.btn_option_icon))
                    .setImageResource(R.drawable.unknown);
            ((ImageView) suzzleSessionButton.findViewById(R.id.btn_option_icon)).setTag(dinamicImageUrl);

            new ScaricaImmaginiTask((ImageView) suzzleSessionButton.findViewById(R.id.btn_option_icon)).execute(dinamicImageUrl);
        }
    }

    /**
     * metodo che stampa la dialog relativa alla registrazione Suzzle
     */
    private void showRegisterDialog() {

        //Visualizzo la dialog per la registrazione di un Suzzle User ed aspetto che l'utente decida la scelta da effettuare
        final Dialog dialog = new Dialog(FirstActivity.this, R.style.CustomDialog);
        // The content set here is replaced a few lines below by a fresh inflation of the same
        // layout whose root gets a minimum width; every lookup after that goes to the second copy.
        dialog.setContentView(R.layout.dialog_create_suzzle_account);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Rect appRect = new Rect();
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(appRect);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_create_suzzle_account, null);
        view.setMinimumWidth((int) (appRect.width() * 0.9f));
        dialog.setContentView(view);

        TextView title = (TextView) dialog.findViewById(R.id.create_account_suzzle_title);
        title.setText(getString(R.string.lbl_register).toUpperCase());

        Button btnLeft = (Button) dialog.findViewById(R.id.btn_dialog_left);
        btnLeft.setText(getString(R.string.lbl_confirm).toUpperCase());
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Chiudo la dialog per non far procedere l'utente
                dialog.dismiss();

                EditText username = (EditText) dialog.findViewById(R.id.suzzle_username);
                EditText password = (EditText) dialog.findViewById(R.id.suzzle_password);
                EditText nickname = (EditText) dialog.findViewById(R.id.suzzle_nickname);

                // The raw field text is checked and sent untrimmed; registerSuzzleUser lowercases
                // only the login.
                String userS = username.getText().toString();
                String passS = password.getText().toString();
                String nickS = nickname.getText().toString();


                if (areCredentialsFilled(userS, passS, nickS))    //se i campi vengono compilati tutti correttamente
                {
                    registerSuzzleUser(userS, passS, nickS);
                } else    //Altrimenti visualizzo il messaggio d'errore
                {
                    Utility.showMessage(FirstActivity.this, getString(R.string.dialog_alert_title), getString(R.string.msg_empty_username));
                }
            }
        });

        Button btnRight = (Button) dialog.findViewById(R.id.btn_dialog_right);
        btnRight.setText(getString(R.string.lbl_close).toUpperCase());
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Shared field: camera and gallery results land in whichever dialog set it last, and
        // registerSuzzleUser encodes its drawable as the profile image.
        profileImageView = (ImageView) dialog.findViewById(R.id.icon_suzzle_profile);

        Button btnTakePic = (Button) dialog.findViewById(R.id.btn_take_picture);
        btnTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        Button btnChoosePic = (Button) dialog.findViewById(R.id.btn_choose_picture);
        btnChoosePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageGallery();
            }
        });

        dialog.show();
    }

    // Shows the current profile image with camera and gallery buttons; confirming uploads whatever
    // bitmap the preview holds at that moment.
    private void showChangeImageDialog()
    {
        //Visualizzo la dialog per il cambio dell'immagine di profilo
        final Dialog dialog = new Dialog(FirstActivity.this, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_change_image_suzzle_account);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Rect appRect = new Rect();
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(appRect);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_change_image_suzzle_account, null);
        view.setMinimumWidth((int) (appRect.width() * 0.9f));
        dialog.setContentView(view);

        TextView title = (TextView) dialog.findViewById(R.id.create_account_suzzle_title);
        title.setText(getString(R.string.lbl_choose_picture));

        Button btnLeft = (Button) dialog.findViewById(R.id.btn_dialog_left);
        btnLeft.setText(getString(R.string.lbl_button_matches_play).toUpperCase());
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Chiudo la dialog per non far procedere l'utente
                dialog.dismiss();

                // Encodes the preview's bitmap to Base64 through Utility. The cast requires the
                // preview's drawable to be a BitmapDrawable.
                String bitmapData = Utility.encodeImageToBase64(((BitmapDrawable) profileImageView.getDrawable()).getBitmap());

                changeSuzzleProfileImage(bitmapData);
            }
        });

        Button btnRight = (Button) dialog.findViewById(R.id.btn_dialog_right);
        btnRight.setText(getString(R.string.lbl_close).toUpperCase());
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Points the shared preview field at this dialog, so a later camera or gallery result
        // updates this image.
        profileImageView = (ImageView) dialog.findViewById(R.id.icon_suzzle_profile);

        //senza immagine salvata mostro 'unknown'
        if(Utility.getStringPref(FirstActivity.this, Utility.PREF_SUZZLE_IMAGE, null) == null) {
            profileImageView.setImageResource(R.drawable.unknown);
        } else {
            //il parametro casuale evita che venga usata un'immagine in cache
            String dinamicImageUrl =
                    String.format(Utility.SUZZLE_PROFILE_IMAGE_URL, Utility.getStringPref(FirstActivity.this,
                            Utility.PREF_SUZZLE_IMAGE, null)) + "?" + Math.random();

            profileImageView.setImageResource(R.drawable.unknown);
            profileImageView.setTag(dinamicImageUrl);

            // Downloads the current server image into the preview, with the same random query
            // suffix used by loadSuzzleProfileImage.
            new ScaricaImmaginiTask(profileImageView).execute(dinamicImageUrl);
        }

        Button btnTakePic = (Button) dialog.findViewById(R.id.btn_take_picture);
        btnTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        Button btnChoosePic = (Button) dialog.findViewById(R.id.btn_choose_picture);
        btnChoosePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageGallery();
            }
        });

        dialog.show();
    }

    // Asks for a new password and sends it with changeSuzzlePassword; the stored password changes
    // only after the server confirms.
    private void showChangePasswordDialog()
    {
        //Visualizzo la dialog per il cambio password
        final Dialog dialog = new Dialog(FirstActivity.this, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_change_password_suzzle_account);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Rect appRect = new Rect();
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(appRect);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_change_password_suzzle_account, null);
        view.setMinimumWidth((int) (appRect.width() * 0.9f));
        dialog.setContentView(view);

        final EditText password = (EditText) dialog.findViewById(R.id.suzzle_change_password);

        Button btnLeft = (Button) dialog.findViewById(R.id.change_password_btn_dialog_left);
        btnLeft.setText(getString(R.string.lbl_confirm).toUpperCase());
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Empty text keeps the dialog open and shows an error. Spaces alone are accepted
                // here, unlike the trimmed checks used at sign-in and registration.
                if ((password.getText() != null) && !password.getText().toString().equals("")) {

                    //Chiudo la dialog per non far procedere l'utente
                    dialog.dismiss();

                    changeSuzzlePassword(password.getText().toString());
                } else    //Altrimenti visualizzo il messaggio d'errore
                {
                    Utility.showMessage(FirstActivity.this, getString(R.string.dialog_alert_title), getString(R.string.msg_empty_password));
                }
            }
        });

        Button btnRight = (Button) dialog.findViewById(R.id.change_password_btn_dialog_right);
        btnRight.setText(getString(R.string.lbl_close).toUpperCase());
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Metodo che recupera l'immagine dalla galleria del dispositivo
     */
    private void openImageGallery() {
        // Request code 2 is matched in onActivityResult, which decodes the returned content URI
        // into the shared preview.
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.lbl_choose_picture)), 2);
    }

    /**
     * Metodo che apre l'activity per la fotocamera del dispositivo e recupera la foto scattata
     */
    private void takePicture() {

        // create intent with ACTION_IMAGE_CAPTURE action
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // controllo ci sia una activity che possa gestire la richiesta
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Nothing happens when no camera app resolves the intent. The photo is written to a
            // fixed file and read back from profileImagePath when the result arrives.
            File photoFile = null;
            try {
                photoFile = createImageFile();
                if (photoFile == null) return;
            } catch (IOException e) {
                // Error occurred while creating the File
                Utility.showMessage(this, getString(R.string.dialog_alert_title), getString(R.string.msg_error_create_photo));
                return;
            }

            // salva la foto su file
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            //launch intent
            startActivityForResult(takePictureIntent, 1);
        }
    }

    /**
     * Metodo che prepara il file per la foto
     *
     * @return il riferimento al file
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        //recupero il path della memoria esterna all'applicazione, utilizzandola per scrivere l'immagine
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        //file con nome fisso
        File image = new File(path, "suzzle_profile_image.jpg");
        //memorizzo il percorso nella variabile che servirà per recuperare l'immagine
        profileImagePath = image.getAbsolutePath();
        // Every capture reuses the same file name in the public Pictures directory, so a new photo
        // overwrites the previous one.
        Log.d(logTag, "Creata foto con path: " + image.getAbsolutePath());
        return image;
    }

    // Does nothing until a dialog has set the preview. A null bitmap, or any error while setting
    // it, shows the placeholder instead.
    private void setProfileBitmap(Bitmap imageBitmap) {
        if (profileImageView != null) {
            try {
                if (imageBitmap != null) {
                    profileImageView.setImageBitmap(imageBitmap);
                } else {
                    profileImageView.setImageResource(R.drawable.unknown);
                }
            } catch (Exception ex) {
                profileImageView.setImageResource(R.drawable.unknown);
            }
        }
    }

    /**
     * Allerta per mostrare le istruzioni 'Come Giocare'
     *
     * @param showIfCheckedBox
     */
    private void showHowToDialog(final boolean showIfCheckedBox) {
        // true (startup) respects the "don't show" preference and shows the checkbox; false (help
        // menu) always shows the dialog and never touches the preference.
        if (!showIfCheckedBox || !Utility.getBooleanPref(this, Utility.PREF_PERSONAL_DONT_SHOW, false)) {
            final Dialog dialog = new Dialog(this, R.style.CustomDialog);
            dialog.setContentView(R.layout.dialog_webview);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView title = (TextView) dialog.findViewById(R.id.dialog_webview_title);
            title.setText(R.string.lbl_howto_title);

            WebView webView = (WebView) dialog.findViewById(R.id.dialog_webview_content);
            // Only the Italian device language loads the Italian asset; every other language gets
            // the English page.
            if (!Utility.DEVICE_LANGUAGE_ITA.equals(Utility.getDeviceLanguage())) {
                webView.loadUrl("file:///android_asset/eng/howto.html");
            } else {
                webView.loadUrl("file:///android_asset/ita/howto.html");
            }

            final CheckBox cb = (CheckBox) dialog.findViewById(R.id.cb_howto);
            if (showIfCheckedBox) {
                cb.setVisibility(View.VISIBLE);
            }

            Button btnClose = (Button) dialog.findViewById(R.id.dialog_webview_close);
            btnClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (showIfCheckedBox) {
                        // Saves the checkbox state on every close, so leaving it unchecked later
                        // turns the startup dialog back on.
                        Utility.setBooleanPref(FirstActivity.this, Utility.PREF_PERSONAL_DONT_SHOW, cb.isChecked());
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Mostra le modifiche dell'applicativo
     *
     * @param version versione da mostrare
     */
    private void showChangeLogDialog(String version) {
        // Title shows the versionName passed from setupMainLayout; the page is picked by device
        // language like the how-to page.
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_webview);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title = (TextView) dialog.findViewById(R.id.dialog_webview_title);
        title.setText("ChangeLog ver. " + version);

        WebView webView = (WebView) dialog.findViewById(R.id.dialog_webview_content);
        if (!Utility.DEVICE_LANGUAGE_ITA.equals(Utility.getDeviceLanguage())) {
            webView.loadUrl("file:///android_asset/eng/changelog.html");
        } else {
            webView.loadUrl("file:///android_asset/ita/changelog.html");
        }

        Button btnClose = (Button) dialog.findViewById(R.id.dialog_webview_close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the changelog chains into the startup how-to dialog, so after an update
                // both appear in sequence.
                dialog.dismiss();
                //mostro l'howTo
                showHowToDialog(true);
            }
        });

        dialog.show();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.first_activity, menu);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true for the items handled here; any other item is passed to the superclass, whose
        // result is returned.
        boolean res = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                //Visualizzo le impostazioni per l'utente
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_help:
                showHowToDialog(false);
                break;
            case R.id.action_share:
                // Plain-text share through a chooser, using subject and body from string
                // resources.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.option_menu_share_subject));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.option_menu_share_text));
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.option_menu_share_title)));
                break;
            case R.id.action_feedback:
                final Dialog dialog = new Dialog(this, R.style.CustomDialog);
                dialog.setContentView(R.layout.dialog_feedback);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Button btnSendMail = (Button) dialog.findViewById(R.id.btnSendFeedback);
                btnSendMail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String name = ((EditText) dialog.findViewById(R.id.edtTextName)).getText().toString();
                        String body = ((EditText) dialog.findViewById(R.id.edtFeedbackBody)).getText().toString();
                        String opinion = ((Spinner) dialog.findViewById(R.id.spinFeedbackType)).getSelectedItem().toString();

                        String version = null;
                        try {
                            version = FirstActivity.this.getPackageManager().getPackageInfo(FirstActivity.this.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException ex) {
                            //Non riesco a recuperare la versione, lascio a 'null'
                        }

                        // The subject is the spinner choice plus " - Suzzle", and " ver. " plus
                        // the version name when it can be read: choice "Bug" with version name V
                        // gives "Bug - Suzzle ver. V". A non-blank name is appended to the body
                        // after a blank line.
                        String subject = opinion + " - Suzzle";
                        if (version != null) {
                            subject += " ver. " + version;
                        }

                        String messageBody = body;
                        if ((name != null) && !name.trim().equals("")) {
                            messageBody += "\n\n" + name;
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@server.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, messageBody);
                        startActivity(Intent.createChooser(intent, getString(R.string.info_send_mail)));
                    }
                });

                Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
                btnClose.setText(R.string.lbl_close);
                btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Back never finishes the activity directly: confirming kills the whole process, which
        // ends every activity and task running in it.
        final Dialog dialog = Utility.createChooseOptionDialog(this, getString(R.string.dialog_alert_title),
                getString(R.string.dialog_alert_close_app),
                getString(R.string.dialog_alert_yes), getString(R.string.dialog_alert_no));

        Button btnLeft = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //Chiudo l'applicazione
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        Button btnRight = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Rechecks Play Services on every resume, so the recovery dialog comes back while the
        // problem persists; the return value is ignored here.
        checkGooglePlayServices();

        // A loaded image banner or remote splash counts as a new show on each resume; otherwise an
        // AdView, if there is one, is resumed.
        if (bannerLoaded) {
            Log.d(logTag, "Google Analytics Banner Tracking");
            Utility.traceEventGoogleAnalytics(this, getString(R.string.gaActionShow), getString(R.string.gaLabelBanner));
        } else if (adView != null) {
            adView.resume();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The AdView is destroyed before super.onDestroy; onPause below likewise pauses it before
        // the superclass.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Mirrors onResume: only an AdView banner needs pausing.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Assumes onCreate has already set an active session. The callback is added on every start
        // and removed in onStop, so status changes reach this activity between the two.
        final Session session = Session.getActiveSession();
        session.addCallback(sessionCallback);
        final SharedPreferences prefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
        // Uses its own preferences file, separate from Utility.PREFS_NAME. Only the two buttons
        // clear isFirstRun; dismissing the dialog with back leaves it true, so the notice returns
        // on the next start.
        if (prefs.getBoolean("isFirstRun", true)) {
            new AlertDialog.Builder(this).setTitle("Cookies")
                    .setMessage(getString(R.string.cookie_message))
                    .setNeutralButton(getString(R.string.lbl_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("isFirstRun", false).commit();
                        }
                    })
                    .setPositiveButton(getString(R.string.btn_show_details), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("isFirstRun", false).commit();
                            Utility.showDisclaimer(FirstActivity.this);
                        }
                    })
                    .show();
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        final Session session = Session.getActiveSession();
        // Pairs with onStart's addCallback; the same sessionCallback instance is removed.
        session.removeCallback(sessionCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Session session = Session.getActiveSession();
        // Every result is passed to the Facebook session first, because its login and permission
        // screens return to this activity.
        session.onActivityResult(this, requestCode, resultCode, data);

        //ritorno dalla richiesta del permesso 'user_friends'
        if (requestCode == 101) {
            // After the user_friends request, online play starts whenever the session is still
            // open. resultCode is not looked at, so a refused permission also leads to online
            // play.
            final Session activeSession = Session.getActiveSession();
            if (activeSession == null || !activeSession.isOpened()) {
                return;
            }

            activeSession.onActivityResult(this, requestCode, resultCode, data);
            startPlayOnline();
        }

        //Gestione del controllo per il risultato relativo all'apposita intent per recuperare la foto dalla fotocamera
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request code 1 is the camera; the photo is read back from the file path set by
            // createImageFile.
            setProfileBitmap(Utility.getPhotoFile(profileImagePath));
        }

        //Gestione del controllo per il risultato relativo all'apposita intent per recuperare l'immagine
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                try {
                    // Request code 2 is the gallery; a failed decode shows the placeholder instead
                    // of the picked image.
                    setProfileBitmap(Utility.decodeUri(selectedImageUri, this));
                } catch (Exception ex) {
                    setProfileBitmap(null);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the session into the bundle that onCreate passes to Session.restoreSession.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    /**
     * metodo utilizzato per aggiornare lo stato del bottone di facebook
     */
    private void updateFacebookButton() {

        // Called from sessionCallback, possibly before setupMainLayout has run, hence the null
        // check.
        if (facebookSessionButton != null) {

            final Session session = Session.getActiveSession();

            //controllo se la sessione è aperta
            if (session != null && session.isOpened()) {

                //richiesta dei dati dell'utente attuale
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                    // The me-request runs asynchronously. Results for a session that has since
                    // been replaced are ignored, and the Facebook identity is stored as username
                    // "facebook_<id>", with no password and isFacebook "1".
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        //aggiorno la grafica solo se la sessione è ancora quella attiva
                        if ((session == Session.getActiveSession()) && (user != null)) {

                            String fbUserId = user.getId();
                            String fbNickName = user.getName();

                            // Users without a readable name are shown by their id instead.
                            if (fbNickName == null) {
                                fbNickName = user.getId();
                            }

                            //Modifico lo stato del tasto in 'Logged'
                            ((TextView) facebookSessionButton
                                    .findViewById(R.id.btn_option_title))
                                    .setText(R.string.lbl_facebook_login);
                            ((TextView) facebookSessionButton
                                    .findViewById(R.id.btn_option_subtitle))
                                    .setText(getString(R.string.lbl_logged_user) + " " + fbNickName);

                            //Inserisco le informazioni utente nei Preferences
                            saveCredentials("facebook_" + fbUserId, null, fbNickName, "1");

                            //Aggiorno il tasto del Suzzle corrispondente
                            updateSuzzleButton();

                            //Recupero l'immagine dell'utente
                            String fbImageUrl = String.format(Utility.FACEBOOK_ICON_URL, fbUserId);

                            ((ImageView) facebookSessionButton.findViewById(R.id.btn_option_icon))
                                    .setImageResource(R.drawable.unknown);
                            ((ImageView) facebookSessionButton.findViewById(R.id.btn_option_icon)).setTag(fbImageUrl);

                            // The icon URL is FACEBOOK_ICON_URL formatted with the user id; the
                            // placeholder is shown until the download task replaces it.
                            new ScaricaImmaginiTask((ImageView) facebookSessionButton.findViewById(R.id.btn_option_icon))
                                    .execute(fbImageUrl);
                        }
                    }
                });

                // Sent as a batch with one request. The click switches to the logout dialog right
                // away, before the request completes.
                Request.executeBatchAsync(request);

                //Imposto la procedura che visualizza il messaggio di logout
                facebookSessionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFacebookLogoutDialog();
                    }
                });
            } else {
                // Closed or missing session: the login look is restored and the online button
                // rechecked, while the stored credentials are left as they are.
                setupFacebookButton();
                updatePlayOnlineButtonEnabled();
            }
        }
    }

    /**
     * permette di impostare il comportamento del tasto 'loginFacebook'
     */
    private void setupFacebookButton() {
        ((ImageView) facebookSessionButton.findViewById(R.id.btn_option_icon))
                .setImageResource(R.drawable.fb);

        ((TextView) facebookSessionButton.findViewById(R.id.btn_option_title))
                .setText(R.string.lbl_facebook_login);

        ((TextView) facebookSessionButton.findViewById(R.id.btn_option_subtitle))
                .setText(R.string.lbl_facebook_login_summary);

        facebookSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginFacebook();
            }
        });
    }

    /**
     * metodo utilizzato per il login Facebook
     */
    private void loginFacebook() {
        // A session that is neither opened nor closed, such as a newly created one, is opened
        // directly. A closed session cannot be reopened, so openActiveSession builds a new active
        // session and may show login UI.
        Session session = Session.getActiveSession();
        // sessione né aperta né chiusa: la apro in lettura
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
        } else {
            Session.openActiveSession(this, true, sessionCallback);
        }
    }

    private void showFacebookLogoutDialog() {
        final Dialog dialog = Utility.createChooseOptionDialog(this, getString(R.string.dialog_alert_title),
                getString(R.string.msg_ask_disconnect), getString(R.string.dialog_alert_yes), getString(R.string.dialog_alert_no));

        Button btnLeft = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Closing the session clears its token; while sessionCallback is registered, the
                // state change redraws the Facebook button. The stored Facebook identity is then
                // cleared here.
                dialog.dismiss();

                closeFacebookSession();

                //Imposto i valori di default per il nickname
                saveCredentials(null, null, null, "0");

            }
        });

        Button btnRight = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     * Always returns true.
     */
    private boolean checkGooglePlayServices() {
        // 9000 is the request code passed with the error dialog; onActivityResult has no branch
        // for it.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                Log.d(logTag, "GCM - Device non supportato!");
            }
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        // An id is valid only for the versionCode it was stored with: a stored version of 4 with a
        // current version of 5 gives "", which makes onCreate register again.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.d(logTag, "GCM - Registrazione non presente!");
            return "";
        }
        // Check if app was updated; if it was, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the default when no version was stored, so a missing entry never
        // matches a real versionCode.
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.d(logTag, "GCM - Cambiata versione applicazione!");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The app's own package always exists, so NameNotFoundException is turned into a
            // RuntimeException instead of being handled.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // A preferences file named after this class, separate from Utility.PREFS_NAME, holds only
        // the GCM id and its versionCode.
        return getSharedPreferences(FirstActivity.class.getSimpleName(), MODE_PRIVATE);
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    @SuppressWarnings({"unchecked"})
    private void registerGcmInBackground() {
        // A raw AsyncTask: doInBackground runs gcm.register off the main thread and stores the id,
        // and onPostExecute only logs the outcome. The registrationId field is written from the
        // worker thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] args) {
                return doRegistration((Void[]) args);
            }

            @Override
            protected void onPostExecute(Object res) {
                logResult((String) res);
            }

            protected String doRegistration(Void... params) {
                String msg;
                try {
                    // gcm is normally set in onCreate; this fallback builds it from the
                    // application context.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(appContext);
                    }
                    // An IOException from register skips the assignment and the store below,
                    // leaving both the field and the stored id unchanged.
                    registrationId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + registrationId;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(appContext, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            protected void logResult(String msg) {
                Log.d(logTag, "GCM - registerInBackground(): " + msg);
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context  application's context.
     * @param regId       registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Pairs the id with the current versionCode, which lets getRegistrationId detect an app
        // update.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersionCode(context);
        Log.d(logTag, "GCM - Salvo il regId per l'app versione " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * metodo per chiudere la sessione facebook
     */
    private void closeFacebookSession() {
        final Session session = Session.getActiveSession();
        // Also clears the cached token, so the next start does not reopen the session from
        // CREATED_TOKEN_LOADED.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    private void updatePlayOnlineButtonEnabled() {
        // Online play needs any stored username, Suzzle or Facebook. The icon and both texts are
        // toggled as well, so the button's children also draw as disabled.
        if ((Utility.getStringPref(FirstActivity.this, Utility.PREF_USERNAME, null) == null)) {
            playOnlineButton.setEnabled(false);
            ((ImageView) playOnlineButton.findViewById(R.id.btn_option_icon)).setEnabled(false);
            ((TextView) playOnlineButton.findViewById(R.id.btn_option_title)).setEnabled(false);
            ((TextView) playOnlineButton.findViewById(R.id.btn_option_subtitle)).setEnabled(false);
        } else {
            playOnlineButton.setEnabled(true);
            ((ImageView) playOnlineButton.findViewById(R.id.btn_option_icon)).setEnabled(true);
            ((TextView) playOnlineButton.findViewById(R.id.btn_option_title)).setEnabled(true);
            ((TextView) playOnlineButton.findViewById(R.id.btn_option_subtitle)).setEnabled(true);
        }
    }

    private void startPlayOnline() {
        // PlayOnlineActivity receives the stored credentials, the current GCM id (possibly empty
        // if registration has not finished) and the resolution; Facebook users send a null
        // password.
        Intent intent = new Intent(FirstActivity.this, PlayOnlineActivity.class);
        intent.putExtra(Utility.INTENT_USER_LOGIN, Utility.getStringPref(FirstActivity.this, Utility.PREF_USERNAME, null));
        intent.putExtra(Utility.INTENT_USER_PASSWORD, Utility.getStringPref(FirstActivity.this, Utility.PREF_PASSWORD, null));
        intent.putExtra(Utility.INTENT_USER_REGID, registrationId);
        intent.putExtra(Utility.INTENT_USER_ISFACEBOOK, Utility.getStringPref(FirstActivity.this, Utility.PREF_IS_FACEBOOK, null));
        intent.putExtra(Utility.INTENT_RESOLUTION, resolution);
        startActivity(intent);
    }

    private void ensureFriendsPermission(final Session session) {
        // Once the decline is recorded in SuzzleApp, online play starts without asking again.
        // "Yes" requests the permission with code 101, and onActivityResult continues from there.
        if (suzzleApp.hasDeniedFriendPermission()) {
            startPlayOnline();
        } else {
            final Dialog dialog = Utility.createChooseOptionDialog(this, getString(R.string.with_friends_dialog_title),
                    getString(R.string.with_friends_dialog_message), getString(R.string.dialog_alert_yes), getString(R.string.dialog_alert_no));

            Button btnLeft = (Button) dialog.findViewById(R.id.dialog_choose_option_left);
            btnLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    FirstActivity.this.requestFriendsPermission(101);
                }
            });

            Button btnRight = (Button) dialog.findViewById(R.id.dialog_choose_option_right);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    FirstActivity.this.suzzleApp.setHasDeniedFriendPermission(true);
                    FirstActivity.this.startPlayOnline();
                }
            });

            dialog.show();
        }
    }

    private void requestFriendsPermission(int code) {
        // Adds user_friends to the active session's read permissions; the result comes back
        // through onActivityResult with the given request code.
        Session.NewPermissionsRequest permissionRequest
                = new Session.NewPermissionsRequest(FirstActivity.this, "user_friends")
                .setRequestCode(code);
        Session.getActiveSession().requestNewReadPermissions(permissionRequest);
    }

    /**
     * Method to check the username and password provided by the user.
     *
     * @param username username provided by the user.
     * @param password password provided by the user.
     * @param online   value sent as the 'online' parameter
     */
    private void checkSuzzleUser(String username, String password, String online) {
        // Shows a no-connection message and sends nothing when offline; otherwise the request goes
        // to ACCESS_SERVLET_URL.
        Log.d(logTag, "doCheckSuzzleUser() - login=" + username);

        //Verifica l'attuale stato della rete
        if (!Utility.isConnectedToInternet(this)) {
            //Imposto come messaggio quello relativo all'apparente mancanza di rete
            Utility.showMessage(this, getString(R.string.dialog_alert_title), String.format(getString(R.string.dialog_no_connection),
                    getString(R.string.app_name)));
        } else {
            // The login is sent as given (trimmed by the dialog, not lowercased), always with
            // facebook "0".
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("login", username));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("online", online));
            nameValuePairs.add(new BasicNameValuePair("facebook", "0"));

            // Notifications default to on. When they are off, a push_token pair with a null value
            // is sent; when they are on but no GCM id exists yet, the pair is left out.
            if (!Utility.getBooleanPref(FirstActivity.this, Utility.PREF_ENABLE_NOTIFICATIONS, true)) {
                nameValuePairs.add(new BasicNameValuePair("push_token", null));
            } else if ((registrationId != null) && !registrationId.isEmpty()) {
                nameValuePairs.add(new BasicNameValuePair("push_token", registrationId));
            }

            // The task keeps the credentials for the success handler. runOnTimeout arms a Runnable
            // that, after HTTP_REQUEST_TIMEOUT, removes the progress dialog, cancels the task and
            // reports a timeout through postCheckSuzzleUser.
            CheckSuzzleUserTask checkSuzzleUserTask = new CheckSuzzleUserTask(this, username, password);
            checkSuzzleUserTask.execute(Utility.ACCESS_SERVLET_URL, nameValuePairs);

            Utility.runOnTimeout(checkSuzzleUserTask, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "doCheckSuzzleUser() - timeout");

                    checkSuzzleUserTask.removeProgressDialog();
                    checkSuzzleUserTask.cancel(true);

                    //Segnalo il timeout
                    AccessResponseData timeoutData = new AccessResponseData();
                    timeoutData.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
                    postCheckSuzzleUser(timeoutData, username, password);
                }
            });
        }
    }

    public void postCheckSuzzleUser(AccessResponseData result, String username, String password)
    {
        // Success closes any Facebook session, stores the server's image name and saves the
        // credentials with the server's nickname, so a Suzzle login replaces a Facebook one. Any
        // failure shows a message and clears the stored credentials, signing out a previous
        // account as well.
        if ((result != null) && result.getStatus().equals(AccessResponseData.STATUS_OK)) {

            Log.d(logTag, "postCheckSuzzleUser() - controllo login utente <" + username + "> effettuata con successo!");

            //Chiudo la sessione
            closeFacebookSession();

            Utility.setStringPref(FirstActivity.this, Utility.PREF_SUZZLE_IMAGE, result.getImageFilename());

            saveCredentials(username, password, result.getNickname(), "0");

        } else {
            // Starts from the generic server error, and each recognised status replaces it; a
            // connection error shows the message carried by the response itself.
            String message = getString(R.string.msg_server_error);

            if ((result != null) && result.getStatus().equals(AccessResponseData.STATUS_LOGIN_PASSWORD_ERRATA)) {
                message = getString(R.string.msg_invalid_username_password);
            }

            if ((result != null) && result.getStatus().equals(AccessResponseData.STATUS_UTENTE_INESISTENTE)) {
                message = getString(R.string.msg_invalid_username);
            }

            if ((result != null) && result.getStatus().equals(AccessResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
                message = getString(R.string.msg_server_timeout);
            }

            if ((result != null) && result.getStatus().equals(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
                message = result.getMessage();
            }

            Utility.showMessage(FirstActivity.this, getString(R.string.dialog_alert_title), message);
            saveCredentials(null, null, null, "0");
        }

        // Redraws in both outcomes, so the menu and the online button match the saved or cleared
        // state.
        updateSuzzleButton();
    }

    /**
     * Metodo per eseguire la registrazione di un nuovo utente.
     *
     * @param username username dell'account da creare
     * @param password password dell'account da creare
     * @param nickname nickname dell'account da creare
     */
    private void registerSuzzleUser(String username, String password, String nickname) {
        // The login is lowercased before it is sent, matching the form saveCredentials stores on
        // success.
        String user = username.toLowerCase();

        Log.d(logTag, "doRegisterSuzzle() - login=" + user + " - nickname=" + nickname + " - imageProfile=" + profileImagePath);

        //Verifica l'attuale stato della rete
        if (!Utility.isConnectedToInternet(this)) {
            //Imposto come messaggio quello relativo all'apparente mancanza di rete
            Utility.showMessage(this, getString(R.string.dialog_alert_title), String.format(getString(R.string.dialog_no_connection),
                    getString(R.string.app_name)));
        } else {
            // Same request shape as the login check, plus an optional nickname and the Base64
            // image, sent to REGISTER_SERVLET_URL.
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("login", user));
            nameValuePairs.add(new BasicNameValuePair("password", password));

            if ((nickname != null) && !nickname.isEmpty()) {
                nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
            }

            // The image is whatever the shared preview holds; the cast requires its drawable to be
            // a BitmapDrawable.
            String encodedImage = Utility.encodeImageToBase64(((BitmapDrawable) profileImageView.getDrawable()).getBitmap());
            nameValuePairs.add(new BasicNameValuePair("image", encodedImage));

            nameValuePairs.add(new BasicNameValuePair("online", "0"));
            nameValuePairs.add(new BasicNameValuePair("facebook", "0"));

            if (!Utility.getBooleanPref(FirstActivity.this, Utility.PREF_ENABLE_NOTIFICATIONS, true)) {
                nameValuePairs.add(new BasicNameValuePair("push_token", null));
            } else if ((registrationId != null) && !registrationId.isEmpty()) {
                nameValuePairs.add(new BasicNameValuePair("push_token", registrationId));
            }

            // Uses the longer HTTP_REQUEST_TIMEOUT_REGISTRATION. On timeout it cancels the task,
            // removes its dialog and reports through postCallRegistrationSuzzle.
            RegisterTask registerTask = new RegisterTask(this, user, password, nickname);
            registerTask.execute(Utility.REGISTER_SERVLET_URL, nameValuePairs);

            Utility.runOnTimeout(registerTask, Utility.HTTP_REQUEST_TIMEOUT_REGISTRATION, new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "doRegisterSuzzle() - timeout");

                    registerTask.cancel(true);
                    registerTask.removeProgressDialog();

                    RegistrationResponseData timeoutData = new RegistrationResponseData();
                    timeoutData.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);

                    postCallRegistrationSuzzle(timeoutData, user, password, nickname);
                }
            });
        }
    }

    public void postCallRegistrationSuzzle(RegistrationResponseData result, String username, String password, String nickname) {
        // Success closes any Facebook session, stores the credentials and sets the image name to
        // "<login>.jpg", e.g. "mario.jpg", which loadSuzzleProfileImage formats into the URL.
        // Unlike a failed login, a failed registration leaves the stored credentials untouched.
        if ((result != null) && result.getStatus().equals(AccessResponseData.STATUS_OK)) {

            closeFacebookSession();

            saveCredentials(username, password, nickname, "0");

            //l'immagine di profilo è salvata con il nome dell'utente
            Utility.setStringPref(FirstActivity.this, Utility.PREF_SUZZLE_IMAGE, username + ".jpg");

            updateSuzzleButton();

            Log.d(logTag, "postCallRegistrationSuzzle() - creazione utente Suzzle login: <" + username + "> - nickname: <"
                            + nickname + "> effettuata con successo!");
        } else {
            String message = getString(R.string.msg_server_error);

            if ((result != null) && result.getStatus().equals(RegistrationResponseData.STATUS_UTENTE_GIA_PRESENTE)) {
                message = getString(R.string.msg_account_exists);
            }

            if ((result != null) && result.getStatus().equals(RegistrationResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
                message = getString(R.string.msg_server_timeout);
            }

            if ((result != null) && result.getStatus().equals(RegistrationResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
                message = result.getMessage();
            }

            Utility.showMessage(FirstActivity.this, getString(R.string.dialog_alert_title), message);
        }
    }

    private void changeSuzzleProfileImage(String image) {
        // Acts on the stored username; a user who is not signed in sends a null login.
        String user = Utility.getStringPref(this, Utility.PREF_USERNAME, null);

        Log.d(logTag, "doChangeProfileImageSuzzle() - login=" + user);

        //Verifica l'attuale stato della rete
        if (!Utility.isConnectedToInternet(this)) {
            //Imposto come messaggio quello relativo all'apparente mancanza di rete
            Utility.showMessage(this, getString(R.string.dialog_alert_title), String.format(getString(R.string.dialog_no_connection),
                    getString(R.string.app_name)));
        } else {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("login", user));
            nameValuePairs.add(new BasicNameValuePair("image", image));
            // Goes to the registration endpoint, flagged with cpi "1", under the longer
            // registration timeout.
            nameValuePairs.add(new BasicNameValuePair("cpi", "1"));

            ChangeSuzzleProfileImageTask changeSuzzleProfileImageTask = new ChangeSuzzleProfileImageTask(this, Utility.getStringPref(this, Utility.PREF_USERNAME, null));
            changeSuzzleProfileImageTask.execute(Utility.REGISTER_SERVLET_URL, nameValuePairs);

            Utility.runOnTimeout(changeSuzzleProfileImageTask, Utility.HTTP_REQUEST_TIMEOUT_REGISTRATION, new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "doChangeProfileImageSuzzle() - timeout");

                    changeSuzzleProfileImageTask.cancel(true);
                    changeSuzzleProfileImageTask.removeProgressDialog();

                    RegistrationResponseData timeoutData = new RegistrationResponseData();
                    timeoutData.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);

                    postChangeProfileImageSuzzle(timeoutData, user);
                }
            });
        }
    }

    public void postChangeProfileImageSuzzle(RegistrationResponseData result, String username) {
        // Success sets the image name to "<username>.jpg". The redraw then reloads the icon with a
        // fresh random query, so the new image is fetched rather than a cached one.
        if ((result != null) && result.getStatus().equals(AccessResponseData.STATUS_OK)) {

            //l'immagine di profilo è salvata con il nome dell'utente
            Utility.setStringPref(FirstActivity.this, Utility.PREF_SUZZLE_IMAGE, username + ".jpg");

            updateSuzzleButton();

            Log.d(logTag, "postChangeProfileImageSuzzle() - cambiata immagine profilo utente Suzzle login: <" + username + ">!");
        } else {
            String message = getString(R.string.msg_server_error);

            if ((result != null) && result.getStatus().equals(RegistrationResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
                message = getString(R.string.msg_server_timeout);
            }

            if ((result != null) && result.getStatus().equals(RegistrationResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
                message = result.getMessage();
            }

            Utility.showMessage(FirstActivity.this, getString(R.string.dialog_alert_title), message);
        }
    }

    private void changeSuzzlePassword(String newPassword) {
        // Acts on the stored username; offline, only the no-connection message is shown.
        String user = Utility.getStringPref(this, Utility.PREF_USERNAME, null);

        Log.d(logTag, "doChangeSuzzlePassword() - login=" + user);

        //Verifica l'attuale stato della rete
        if (!Utility.isConnectedToInternet(this)) {
            //Imposto come messaggio quello relativo all'apparente mancanza di rete
            Utility.showMessage(this, getString(R.string.dialog_alert_title), String.format(getString(R.string.dialog_no_connection),
                    getString(R.string.app_name)));
        } else {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("login", user));
            nameValuePairs.add(new BasicNameValuePair("password", newPassword));
            // Same endpoint as the image change, flagged with cpw "1", under the shorter
            // HTTP_REQUEST_TIMEOUT.
            nameValuePairs.add(new BasicNameValuePair("cpw", "1"));

            ChangeSuzzlePasswordTask changeSuzzlePasswordTask = new ChangeSuzzlePasswordTask(this, Utility.getStringPref(this, Utility.PREF_USERNAME, null), newPassword);
            changeSuzzlePasswordTask.execute(Utility.REGISTER_SERVLET_URL, nameValuePairs);

            Utility.runOnTimeout(changeSuzzlePasswordTask, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "doChangeSuzzlePassword() - timeout");

                    changeSuzzlePasswordTask.cancel(true);
                    changeSuzzlePasswordTask.removeProgressDialog();

                    RegistrationResponseData timeoutData = new RegistrationResponseData();
                    timeoutData.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);

                    postChangeSuzzlePassword(timeoutData, user, newPassword);
                }
            });
        }
    }

    public void postChangeSuzzlePassword(RegistrationResponseData result, String username, String password) {
        // The new password is stored only on success, so later PlayOnline intents use it; on
        // failure the old one stays.
        if ((result != null) && result.getStatus().equals(AccessResponseData.STATUS_OK)) {

            Log.d(logTag, "postChangeProfileImageSuzzle() - cambiata password utente Suzzle login: <" + username + ">!");

            Utility.setStringPref(FirstActivity.this, Utility.PREF_PASSWORD, password);

            Utility.showMessage(FirstActivity.this, getString(R.string.lbl_confirm), getString(R.string.msg_confirm_change_password));

        } else {
            String message = getString(R.string.msg_server_error);

            if ((result != null) && result.getStatus().equals(RegistrationResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
                message = getString(R.string.msg_server_timeout);
            }

            if ((result != null) && result.getStatus().equals(RegistrationResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
                message = result.getMessage();
            }

            Utility.showMessage(FirstActivity.this, getString(R.string.dialog_alert_title), message);
        }
    }

    // Runs between onCreate and the menu: the background step creates and empties the shared disk
    // cache and holds the splash for one second, then onPostExecute builds the menu on the UI
    // thread with the passed intent, null when there is nothing to launch.
    protected class LoadTask extends AsyncTask<Intent, Intent, Intent> {

        @Override
        protected Intent doInBackground(Intent... values) {

            // An InterruptedException only shortens the wait; the intent is returned either way.
            try {
                //Creo la variabile così da poterla utilizzare in altre activity
                //e svuoto i file salvati su disco
                s_fileSuDisco = new FileSuDisco(FirstActivity.this);
                s_fileSuDisco.cancella();

                //Attendo un secondo mostrando lo splash screen
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }

            //Passo l'intento al metodo che imposta il layout principale
            return values[0];
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Intent intent) {
            super.onPostExecute(intent);

            // Runs on the UI thread, so the views can be built here.
            setupMainLayout(intent);
        }
    }

    /**
     * Facebook session callback
     */
    private class SessionCallback implements Session.StatusCallback {
        /**
         * Every Facebook state change, including opening from a cached token and closing on
         * logout, redraws the Facebook button.
         */
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateFacebookButton();
        }
    }
}
