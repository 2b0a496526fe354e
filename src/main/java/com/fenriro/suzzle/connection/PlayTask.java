/*
 * Runs one play request on a background thread for PlayOnlineActivity. onPreExecute shows a
 * loading dialog, doInBackground posts through GenericHttpClient, and onPostExecute dismisses the
 * dialog and calls postCallPlay. The session id, action, grid cardinality and opponent login are
 * not sent by this class; they are only handed back with the result. Callers must pass the request
 * string and its parameter List as the first two execute arguments.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.PlayOnlineActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.PlayResponseData;

import java.util.List;

/**
 * Description : Task to perform Play Request
 */
public class PlayTask extends AsyncTask<Object, Void, PlayResponseData> {

	private PlayOnlineActivity activity = null;
	private ProgressDialog progressDialog = null;

	private String sessionId;
	private String action;
	private String gridCardinality;
	private String loginOpponent;

	public PlayTask(PlayOnlineActivity activity, String sessionid, String action,
					String gridCardinality, String loginOpponent) {
		this.activity = activity;
		this.sessionId = sessionid;
		this.action = action;
		this.gridCardinality = gridCardinality;
		this.loginOpponent = loginOpponent;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.dialog_loading));
	}

	@Override
	protected PlayResponseData doInBackground(Object... params) {
		PlayResponseData postData = null;
		try {
			// The casts sit inside the try, so fewer than two execute arguments or wrong argument
			// types also end in the connection-error branch below.
			postData = (PlayResponseData) GenericHttpClient.getPostData(
					(String) params[0], (List) params[1],
					PlayResponseData.class, this.activity);
		} catch (Exception e) {
			// The exception's message becomes the response message and may be null, but the
			// activity still gets a response marked STATUS_HTTP_CONNECTION_ERROR.
			postData = new PlayResponseData();
			postData.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}

		return postData;
	}

	@Override
	protected void onPostExecute(PlayResponseData result) {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		activity.postCallPlay(result, this.sessionId, this.action,
				this.gridCardinality, this.loginOpponent);
	}

	public void removeProgressDialog() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}
}
