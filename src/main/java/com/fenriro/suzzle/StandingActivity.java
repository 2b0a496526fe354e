package com.fenriro.suzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.suzzle.connection.StandingTask;
import com.fenriro.suzzle.datastore.BaseResponseData;
import com.fenriro.suzzle.datastore.StandingPosition;
import com.fenriro.suzzle.datastore.StandingResponseData;
import com.fenriro.suzzle.imageloader.ScaricaImmaginiTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity di gestione della classifica per una determinata griglia.
 */
public class StandingActivity extends Activity {
    public static String TAG = "StandingActivity"; // classe di appartenenza

    private ListView standingListView = null;  // classifica dei giocatori
    private StandingListAdapter adapter = null;  // adattatore della classifica
    private int gridCardinality = Utility.GRID_CARDINALITY_DEFAULT_SIZE;  // cardinalita della griglia
    private String userLogin = null;  // login dell'utente

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standing_activity);

        Intent intent = getIntent();
        if (intent != null) {
            // The default of 4 holds only when there is no intent. parseInt throws if the extra is
            // missing or not numeric.
            gridCardinality = Integer.parseInt(intent.getStringExtra(Utility.INTENT_MATCH_GRID_CARDINALITY));
            userLogin = intent.getStringExtra(Utility.INTENT_USER_LOGIN);
        }

        standingListView = (ListView) findViewById(R.id.lv_standing);
        TextView title = (TextView) findViewById(R.id.tv_standing);
        // The title shows the grid size the standing belongs to.
        title.setText(String.format(getString(R.string.lbl_standing), gridCardinality));

        // recupero la classifica dal server
        doGetStanding();
    }

    /**
     * Richiedo la classifica dal server.
     */
    private void doGetStanding() {
        // This runs only from onCreate, so the standing is loaded once per activity instance.
        Log.d(TAG, "doGetStanding() - gridCardinality=" + gridCardinality);

        if (!Utility.isConnectedToInternet(StandingActivity.this)) {
            Utility.showMessage(StandingActivity.this,
                    getString(R.string.dialog_alert_title),
                    String.format(getString(R.string.dialog_no_connection), getString(R.string.app_name)));
        } else {

            // preparo i dati da passare al service
            List<NameValuePair> dataBasic = new ArrayList<NameValuePair>();
            // The server receives the grid size as text under "gc", plus the user's login.
            dataBasic.add(new BasicNameValuePair("gc", "" + gridCardinality));
            dataBasic.add(new BasicNameValuePair("login", userLogin));

            StandingTask task = new StandingTask(StandingActivity.this, gridCardinality);
            task.execute(Utility.STANDING_SERVLET_URL, dataBasic);
            // attendo la risposta dal server per al massimo HTTP_REQUEST_TIMEOUT millisecondi, senza bloccare l'interfaccia
            Utility.runOnTimeout(task, Utility.HTTP_REQUEST_TIMEOUT, new Runnable() {
                @Override
                public void run() {
                    // Only a task still running after the timeout ends up here.
                    Log.d(TAG, "doGetStanding() - timeout");
                    // The task is cancelled and its progress dialog removed first, so nothing is left
                    // on screen when the error message appears.
                    task.cancel(true);
                    task.removeProgressDialog();

                    // preparo un oggetto che contiene l'errore
                    StandingResponseData response = new StandingResponseData();
                    // The timeout goes through the normal result path, so the user sees the timeout
                    // message.
                    response.setStatus(BaseResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR);
                    postCallGetStanding(response, gridCardinality);
                }
            });
        }
    }

    /**
     * Metodo richiamato dopo aver richiesto la classifica al server.
     *
     * @param response server's response
     * @param gridCardinality grid cardinality
     */
    public void postCallGetStanding(StandingResponseData response, int gridCardinality) {
        // controllo se il risultato e' positivo
        if (response != null && response.getStatus().equals(StandingResponseData.STATUS_OK)) {
            Log.d(TAG, "postCallListFriends() - classifica griglia <" + gridCardinality + "> ottenuta con successo!");

            // A null or empty list from the server empties the view rather than keeping an older
            // list.
            if (response.getStandingList() != null && response.getStandingList().size() > 0) {
                // The four arrays are filled in parallel, so index i in each refers to the same
                // standing position.
                ArrayList<StandingPosition> standingList = response.getStandingList();
                String[] usernameArray = new String[standingList.size()];
                String[] nicknameArray = new String[standingList.size()];
                String[] imageArray = new String[standingList.size()];
                long[] pointArray = new long[standingList.size()];
                for (int i = 0; i < standingList.size(); i++) {
                    usernameArray[i] = standingList.get(i).getLogin();
                    nicknameArray[i] = standingList.get(i).getNickname();
                    imageArray[i] = standingList.get(i).getImage();
                    pointArray[i] = standingList.get(i).getPoints();
                }

                // userPosition is 1-based and the adapter wants a row index, so "3" highlights row
                // 2. A value outside 1..size highlights no row.
                adapter = new StandingListAdapter(this, usernameArray, nicknameArray, imageArray, pointArray, Integer.parseInt(response.getUserPosition())-1);
                standingListView.setAdapter(adapter);

            } else {
                // non ho elementi, cancello eventualmente la lista
                if (adapter != null) {
                    // A null adapter clears the ListView. This only happens when a list was shown
                    // before.
                    adapter = null;
                    standingListView.setAdapter(adapter);
                }
            }

        } else {
            // messaggio di default
            String msgError = getString(R.string.msg_server_error);

            // controllo se il messaggio di errore e' stato causato da una scadenza di rete
            if (response != null && response.getStatus().equals(StandingResponseData.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR)) {
                msgError = getString(R.string.msg_server_timeout);
            }

            // controllo se il messaggio di errore e' stata causato dai parametri di connessione
            if (response != null && response.getStatus().equals(StandingResponseData.STATUS_HTTP_CONNECTION_ERROR)) {
                // When the connection parameters fail, the server's own message is shown instead
                // of the generic text.
                msgError = response.getMessage();
            }

            Utility.showMessage(
                    StandingActivity.this,
                    getString(R.string.dialog_alert_title),
                    msgError);
        }
    }

    /**
     * Adattatore della classifica.
     */
    public class StandingListAdapter extends ArrayAdapter<String> {

        private final Activity context;

        private String[] usernames = null;
        private String[] nicknames = null;

        private String[] images = null;
        private long[] points = null;

        private int selectedPosition = -1;

        /**
         * The list length comes from the username array. The other arrays are read at the same
         * position, so they must be at least as long, and nicknames and points may be null.
         */
        public StandingListAdapter(Activity context, String[] usernames, String[] nicknames, String[] arrImages, long[] arrPoints, int selectedPosition) {
            super(context, R.layout.players_row, usernames);
            this.context = context;
            this.usernames = usernames;
            this.images = arrImages;
            this.nicknames = nicknames;
            this.points = arrPoints;
            this.selectedPosition = selectedPosition;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // inizializzo la vista se non e' riciclata
            if (view == null && usernames != null) {
                // A new row is inflated only when none is recycled. A recycled row keeps its
                // ViewHolder in the tag.
                LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(R.layout.standing_row, null);
                // configuro la viewHolder
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.nicknameView = (TextView) view.findViewById(R.id.standing_nickname_player);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.standing_icon_player);
                viewHolder.pointsView = (TextView) view.findViewById(R.id.standing_points_player);
                viewHolder.textColors = viewHolder.nicknameView.getTextColors();
                view.setTag(viewHolder);
            }

            // recupero la viewHolder
            ViewHolder holder = (ViewHolder) view.getTag();

            // nickname del giocatore
            if (nicknames != null && nicknames[position] != null) {
                holder.nicknameView.setText(nicknames[position]);
            } else {
                holder.nicknameView.setText("");
            }
            // punti associati al giocatore
            if (points != null && points[position] != 0) {
                holder.pointsView.setText(points[position] + "");
            } else {
                // Zero points show as a dash, the same as when there are no points at all.
                holder.pointsView.setText("-");
            }

            // controllo il tipo di utente (facebook o normaleplayer)
            String username = usernames[position];
            // utente facebook
            if (username.startsWith("facebook_")) {
                // The part of the login after the prefix is used as the user id in the picture
                // URL.
                String userIdFacebook = username.substring("facebook_".length());
                String url = String.format(Utility.FACEBOOK_ICON_URL, userIdFacebook);
                // setto prima l'immagine di default
                holder.iconView.setImageResource(R.drawable.unknown);
                // A recycled row gets its tag overwritten here, so the tag always holds the URL of
                // the row's current player.
                holder.iconView.setTag(url);
                // scarico l'immagine asincronamente
                ScaricaImmaginiTask downloader = new ScaricaImmaginiTask(holder.iconView);
                downloader.execute(url);

            } else {
                // player normale
                // verifico se esiste la foto del giocatore
                if (images[position] != null) {
                    String url = String.format(Utility.SUZZLE_PROFILE_IMAGE_URL, images[position]);
                    // setto prima l'immagine di default
                    holder.iconView.setImageResource(R.drawable.unknown);
                    holder.iconView.setTag(url);
                    // scarico l'immagine asincronamente
                    ScaricaImmaginiTask downloader = new ScaricaImmaginiTask(holder.iconView);
                    downloader.execute(url);
                } else {
                    // Without an image name the row shows only the default icon and starts no
                    // download.
                    holder.iconView.setImageResource(R.drawable.unknown);
                }
            }

            // Only the current user's row gets the highlighted background and white text.
            if (selectedPosition == position) {
                view.setBackgroundResource(R.drawable.standing_selected_background);
                holder.nicknameView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.pointsView.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                // a recycled row may come from the highlighted one
                view.setBackgroundResource(0);
                holder.nicknameView.setTextColor(holder.textColors);
                holder.pointsView.setTextColor(holder.textColors);
            }

            return view;
        }

        /**
         * Classe di supporto che contiene i riferimenti alle view del riquadro.
         */
        class ViewHolder {
            public TextView nicknameView;
            public TextView pointsView;
            public ImageView iconView;
            public ColorStateList textColors;
        }
    }

}
