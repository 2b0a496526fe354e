/*
 * Requests the list of matches off the UI thread and delivers the parsed MatchesListResponseData
 * to PlayOnlineActivity via postCallMatchesList. The execute arguments must be the URL string and
 * the list of form parameters.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.PlayOnlineActivity;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.MatchesListResponseData;

import java.util.List;

import org.apache.http.NameValuePair;

public class MatchesListTask extends AsyncTask<Object, Void, MatchesListResponseData> {
	private PlayOnlineActivity activity = null;
	private ProgressDialog progressDialog = null;

	public MatchesListTask(PlayOnlineActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected MatchesListResponseData doInBackground(Object... params) {
		MatchesListResponseData result = null;
		try {
			result = (MatchesListResponseData)GenericHttpClient.getPostData((String)params[0], (List<NameValuePair>)params[1], MatchesListResponseData.class, activity);
		} catch (Exception e) {
			// Connection, casting and parsing failures are turned into a response with the
			// connection-error status and the exception message rather than propagated.
			result = new MatchesListResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	@Override
	protected void onPostExecute(MatchesListResponseData result) {
		if (progressDialog != null) progressDialog.dismiss();
		// Runs on the UI thread, so the activity can update views directly. The result is null
		// when the server answered with a status other than 200 or no body.
		activity.postCallMatchesList(result);				
	}	
	
	public void removeProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();				
	}
}
