/*
 * Posts a status change request in the background and reports the parsed AccessResponseData to
 * PlayOnlineActivity, together with the status string given at construction. The execute arguments
 * are the URL, then the list of form parameters.
 */
package com.fenriro.suzzle.connection;

import android.os.AsyncTask;

import com.fenriro.suzzle.PlayOnlineActivity;
import com.fenriro.suzzle.datastore.AccessResponseData;

import java.util.List;

import org.apache.http.NameValuePair;

public class ChangeStatusUserTask extends AsyncTask<Object, Void, AccessResponseData> {
	private PlayOnlineActivity activity = null;
	private String status = null;

	public ChangeStatusUserTask(PlayOnlineActivity activity, String status) {
		super();
		this.activity = activity;
		// Kept so the callback can tell which requested status this response answers, since the
		// response is passed on unchanged.
		this.status = status;
	}

	@Override
	protected AccessResponseData doInBackground(Object... params) {
		AccessResponseData result = null;
		try {
			result = (AccessResponseData)GenericHttpClient.getPostData((String)params[0], (List<NameValuePair>)params[1], AccessResponseData.class, activity);
		} catch (Exception e) {
			// Network errors and casting errors on bad arguments both turn into a connection-error
			// response that carries the exception message.
			result = new AccessResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}
	

	@Override
	protected void onPostExecute(AccessResponseData result) {
		activity.postChangeStatusUser(result, status);				
	}	
}
