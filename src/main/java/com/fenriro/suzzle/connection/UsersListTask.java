/*
 * Searches for users on a background thread while a loading dialog blocks the screen. The request
 * string and parameter List come from the first two execute arguments. onPostExecute dismisses the
 * dialog and calls PlayersActivity.postCallSuzzleUserList with the result and the search text.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.PlayersActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.UsersListResponseData;

import java.util.List;

/**
 * Description : Task to search the list of users
 */
public class UsersListTask extends
		AsyncTask<Object, Void, UsersListResponseData> {

	private PlayersActivity activity = null;
	/**
	 * The search text is not used to build the request; it is only passed back to the callback
	 * next to the result.
	 */
	private String searchQuery = null;
	private ProgressDialog progressDialog = null;

	public UsersListTask(PlayersActivity activity, String searchQuery) {
		this.activity = activity;
		this.searchQuery = searchQuery;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.dialog_loading));
	}

	@Override
	protected UsersListResponseData doInBackground(Object... params) {
		UsersListResponseData postData = null;

		try {
			postData = (UsersListResponseData) GenericHttpClient.getPostData(
					(String) params[0], (List) params[1],
					UsersListResponseData.class, this.activity);
		} catch (Exception e) {
			// Turns any exception into STATUS_HTTP_CONNECTION_ERROR with the exception's message,
			// which may be null, so the activity always gets a reply object on failure.
			postData = new UsersListResponseData();
			postData.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}

		return postData;
	}

	@Override
	protected void onPostExecute(UsersListResponseData result) {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		activity.postCallSuzzleUserList(result, this.searchQuery);
	}

	/**
	 * Lets the activity dismiss the dialog itself when onPostExecute will not run, such as after
	 * cancel. The field is null before onPreExecute.
	 */
	public void removeProgressDialog() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}
}
