/*
 * Posts a friend status change on a background thread for PlayersActivity while a loading dialog
 * blocks the screen. Any exception, including a bad cast of the two execute arguments (request
 * string, parameter List), becomes a connection-error response. The dialog is dismissed before
 * postChangeStatusFriend receives the result.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.PlayersActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.ChangeStatusFriendResponseData;

import java.util.List;

/**
 * Description : Task to perform Change Friend Status Request
 */
public class PlayersFriendChangeStatusTask extends
		AsyncTask<Object, Void, ChangeStatusFriendResponseData> {

	private PlayersActivity activity = null;
	/**
	 * friendLogin and status are not used to build the request; they are only passed back to
	 * postChangeStatusFriend next to the result.
	 */
	private String friendLogin = null;
	private String status = null;
	private ProgressDialog progressDialog = null;

	public PlayersFriendChangeStatusTask(PlayersActivity activity,
			String friendLogin, String status) {
		this.activity = activity;
		this.friendLogin = friendLogin;
		this.status = status;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.dialog_loading));
	}

	@Override
	protected ChangeStatusFriendResponseData doInBackground(Object... params) {
		ChangeStatusFriendResponseData postData = null;

		try {
			postData = (ChangeStatusFriendResponseData) GenericHttpClient
					.getPostData((String) params[0],
							(List) params[1],
							ChangeStatusFriendResponseData.class, this.activity);
		} catch (Exception e) {
			// Replaces the failed result with a fresh response marked
			// STATUS_HTTP_CONNECTION_ERROR, carrying the exception's message, which may be null.
			postData = new ChangeStatusFriendResponseData();
			postData.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}

		return postData;
	}

	@Override
	protected void onPostExecute(ChangeStatusFriendResponseData result) {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		activity.postChangeStatusFriend(result, this.friendLogin, this.status);
	}

	/**
	 * Lets the activity close the dialog itself, for example after cancelling the task, because
	 * AsyncTask then skips onPostExecute. Before execute the field is still null, hence the check.
	 */
	public void removeProgressDialog() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}
}
