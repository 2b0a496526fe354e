/*
 * Requests standings data on a background thread while a loading dialog is shown. The response
 * goes to StandingActivity.postCallGetStanding with the grid cardinality given to the constructor.
 * Exceptions, including bad execute arguments, become a connection-error response instead of
 * escaping.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.R;
import com.fenriro.suzzle.StandingActivity;
import com.fenriro.suzzle.datastore.StandingResponseData;

import java.util.List;

/**
 * Description: Task to perform list Standings data Request
 */
public class StandingTask extends
		AsyncTask<Object, Void, StandingResponseData> {

	private StandingActivity activity = null;
	/**
	 * The default 4 is always overwritten by the constructor. The value only travels back to
	 * postCallGetStanding and is not sent by this class.
	 */
	private int gridCardinality = 4;
	private ProgressDialog progressDialog = null;

	public StandingTask(StandingActivity activity, int gridCardinality) {
		this.activity = activity;
		this.gridCardinality = gridCardinality;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.dialog_loading));
	}

	@Override
	protected StandingResponseData doInBackground(Object... params) {
		StandingResponseData postData = null;
		try {
			postData = (StandingResponseData) GenericHttpClient.getPostData(
					(String) params[0], (List) params[1],
					StandingResponseData.class, this.activity);
		} catch (Exception e) {
			// Builds the fallback response with StandingResponseData's connection-error status and
			// the exception's message, which may be null.
			postData = new StandingResponseData();
			postData.setStatus(StandingResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}

		return postData;
	}

	@Override
	protected void onPostExecute(StandingResponseData result) {
		// The check matters only if onPostExecute could run without onPreExecute; the AsyncTask
		// order otherwise guarantees a dialog here.
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		activity.postCallGetStanding(result, this.gridCardinality);
	}

	public void removeProgressDialog() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}
}
