/*
 * Asks for a random opponent on a background thread while a loading dialog is shown. The reply, or
 * a connection-error response built from any exception, is handed to
 * PlayOnlineActivity.postCallGetRandomOpponent with the grid size given to the constructor.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.PlayOnlineActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.RandomOpponentResponseData;

import java.util.List;

/**
 * Description : Task to request a random opponent
 */
public class RandomOpponentTask extends
		AsyncTask<Object, Void, RandomOpponentResponseData> {

	private PlayOnlineActivity activity = null;
	private ProgressDialog progressDialog = null;
	/**
	 * The 0 default is always replaced by the constructor. The value is not sent by this class and
	 * only travels back to the callback.
	 */
	private int gridCardinality = 0;

	public RandomOpponentTask(PlayOnlineActivity activity, int gridCardinality) {
		this.activity = activity;
		this.gridCardinality = gridCardinality;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.dialog_loading));
	}

	@Override
	protected RandomOpponentResponseData doInBackground(Object... params) {
		RandomOpponentResponseData postData = null;
		try {
			postData = (RandomOpponentResponseData) GenericHttpClient
					.getPostData((String) params[0],
							(List) params[1],
							RandomOpponentResponseData.class, this.activity);
		} catch (Exception e) {
			// Covers network failures as well as bad execute arguments. The message copied from
			// the exception may be null.
			postData = new RandomOpponentResponseData();
			postData.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}
		return postData;
	}

	@Override
	protected void onPostExecute(RandomOpponentResponseData result) {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		activity.postCallGetRandomOpponent(result, this.gridCardinality);
	}

	/**
	 * Closes the dialog when the task ends without onPostExecute, for example after cancel. The
	 * dialog is null before onPreExecute runs.
	 */
	public void removeProgressDialog() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}

}
