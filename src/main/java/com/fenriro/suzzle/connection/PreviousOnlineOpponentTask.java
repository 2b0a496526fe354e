/*
 * Loads the list of previous online opponents on a background thread, with a loading dialog shown
 * until the reply arrives. doInBackground posts the request string and parameter List taken from
 * the first two execute arguments. onPostExecute dismisses the dialog and passes the result to
 * PlayersActivity. No request context is kept, so the callback receives only the result.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.PlayersActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.PreviousOnlineOpponentsResponseData;

import java.util.List;

/**
 * Description : Task to fetch list of previous played opponent
 */
public class PreviousOnlineOpponentTask extends
		AsyncTask<Object, Void, PreviousOnlineOpponentsResponseData> {

	private PlayersActivity activity = null;
	private ProgressDialog progressDialog = null;

	public PreviousOnlineOpponentTask(PlayersActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.dialog_loading));
	}

	@Override
	protected PreviousOnlineOpponentsResponseData doInBackground(
			Object... params) {
		PreviousOnlineOpponentsResponseData postData = null;
		try {
			postData = (PreviousOnlineOpponentsResponseData) GenericHttpClient
					.getPostData((String) params[0],
							(List) params[1],
							PreviousOnlineOpponentsResponseData.class,
							this.activity);
		} catch (Exception e) {
			// Any exception while posting or casting becomes a response marked
			// STATUS_HTTP_CONNECTION_ERROR with the exception's message, so none escapes the
			// background thread.
			postData = new PreviousOnlineOpponentsResponseData();
			postData.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}

		return postData;
	}

	@Override
	protected void onPostExecute(PreviousOnlineOpponentsResponseData result) {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		activity.postCallListPreviousOnlineOpponents(result);
	}

	/**
	 * Dismisses the dialog from outside the task, for cases where onPostExecute does not run. The
	 * field is null until onPreExecute has run.
	 */
	public void removeProgressDialog() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}

}
