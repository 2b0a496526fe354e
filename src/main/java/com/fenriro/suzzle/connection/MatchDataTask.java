/*
 * Loads match data in the background with a POST and returns the parsed MatchResponseData to the
 * match detail activity through postCallMatchData. No dialog is shown before the request, and
 * execute takes the URL and then the form parameter list.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.OnlineGameMatchDetailActivity;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.MatchResponseData;

import java.util.List;

import org.apache.http.NameValuePair;

public class MatchDataTask extends AsyncTask<Object, Void, MatchResponseData> {
	private OnlineGameMatchDetailActivity activity = null;
	private ProgressDialog progressDialog = null;

	public MatchDataTask(OnlineGameMatchDetailActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected MatchResponseData doInBackground(Object... params) {
		MatchResponseData result = null;
		try {
			result = (MatchResponseData)GenericHttpClient.getPostData((String)params[0], (List<NameValuePair>)params[1], MatchResponseData.class, activity);
		} catch (Exception e) {
			// A failed request still produces a MatchResponseData with the connection-error status
			// and the exception message. A non-200 reply or a missing body arrives at the callback
			// as null.
			result = new MatchResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(MatchResponseData result) {
		if (progressDialog != null) progressDialog.dismiss();
		activity.postCallMatchData(result);				
	}	
	
	public void removeProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();				
	}	
}
