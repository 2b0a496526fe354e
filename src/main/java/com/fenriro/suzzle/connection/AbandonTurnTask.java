/*
 * Runs one POST request off the UI thread and hands the parsed TakeTurnResponseData to the match
 * detail activity's abandon-round callback. Callers must pass the URL as the first execute
 * argument and the form parameter list as the second.
 */
package com.fenriro.suzzle.connection;

import android.os.AsyncTask;

import com.fenriro.suzzle.OnlineGameMatchDetailActivity;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.TakeTurnResponseData;

import java.util.List;

import org.apache.http.NameValuePair;

public class AbandonTurnTask extends AsyncTask<Object, Void, TakeTurnResponseData> {
	private OnlineGameMatchDetailActivity activity = null;

	public AbandonTurnTask(OnlineGameMatchDetailActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected TakeTurnResponseData doInBackground(Object... params) {
		TakeTurnResponseData result = null;
		try {
			result = (TakeTurnResponseData)GenericHttpClient.getPostData((String)params[0], (List<NameValuePair>)params[1], TakeTurnResponseData.class, activity);
		} catch (Exception e) {
			// Any failure, including a wrong argument type or count caught by the casts, becomes a
			// response with the connection-error status and the exception message. A null result
			// still reaches the callback when the server answers with a status other than 200 or
			// sends no body.
			result = new TakeTurnResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}
	

	@Override
	protected void onPostExecute(TakeTurnResponseData result) {
		activity.postCallAbandonRound(result);				
	}	
}
