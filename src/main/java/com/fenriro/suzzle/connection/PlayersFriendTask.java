/*
 * Fetches a player's friend list on a background thread while a loading dialog is shown. The
 * result goes to PlayersActivity.postCallListFriends together with the login given to the
 * constructor. Request failures are reported as a connection-error response rather than an
 * exception.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.PlayersActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.PlayerFriendsResponseData;

import java.util.List;

/**
 * Description : Task to fetch the list of friends
 */
public class PlayersFriendTask extends
		AsyncTask<Object, Void, PlayerFriendsResponseData> {

	private PlayersActivity activity = null;
	/**
	 * Only passed back to postCallListFriends; the request itself comes from the execute
	 * arguments.
	 */
	private String login = null;
	private ProgressDialog progressDialog = null;

	public PlayersFriendTask(PlayersActivity activity, String login) {
		this.activity = activity;
		this.login = login;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.dialog_loading));
	}

	@Override
	protected PlayerFriendsResponseData doInBackground(Object... params) {
		PlayerFriendsResponseData postData = null;

		try {
			postData = (PlayerFriendsResponseData) GenericHttpClient
					.getPostData((String) params[0],
							(List) params[1],
							PlayerFriendsResponseData.class, this.activity);
		} catch (Exception e) {
			// Any exception, including a missing or mistyped execute argument, ends up here. The
			// activity receives STATUS_HTTP_CONNECTION_ERROR and the exception's message, which
			// may be null.
			postData = new PlayerFriendsResponseData();
			postData.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}

		return postData;
	}

	@Override
	protected void onPostExecute(PlayerFriendsResponseData result) {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		activity.postCallListFriends(result, this.login);
	}

	/**
	 * Allows the dialog to be closed when onPostExecute will not run, such as after cancel. The
	 * null check covers calls made before onPreExecute has created the dialog.
	 */
	public void removeProgressDialog() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}
}
