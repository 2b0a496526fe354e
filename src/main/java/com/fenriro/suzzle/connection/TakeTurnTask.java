/*
 * Sends a take-turn request on a background thread and hands the reply, with the round's points,
 * to OnlineGameActivity.postCallTakeTurn. Unlike the other tasks it shows no progress dialog:
 * onPreExecute is empty and onPostExecute only forwards the result.
 */
package com.fenriro.suzzle.connection;

import android.os.AsyncTask;

import com.fenriro.suzzle.OnlineGameActivity;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.TakeTurnResponseData;

import java.util.List;

/**
 * Description : Task to perform TakeTurn Request
 */
public class TakeTurnTask extends
		AsyncTask<Object, Void, TakeTurnResponseData> {

	private OnlineGameActivity activity = null;
	/**
	 * The -1 default is always replaced by the constructor. The value is not sent by this class
	 * and only goes back to postCallTakeTurn.
	 */
	private long roundPoints = -1;

	public TakeTurnTask(OnlineGameActivity activity, long roundPoints) {
		this.activity = activity;
		this.roundPoints = roundPoints;
	}

	@Override
	protected void onPreExecute() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TakeTurnResponseData doInBackground(Object... params) {
		TakeTurnResponseData postData = null;

		try {
			postData = (TakeTurnResponseData) GenericHttpClient.getPostData(
					(String) params[0], (List) params[1],
					TakeTurnResponseData.class, this.activity);
		} catch (Exception e) {
			// Any exception, including a wrong execute argument, becomes a response marked
			// STATUS_HTTP_CONNECTION_ERROR with the exception's message.
			postData = new TakeTurnResponseData();
			postData.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}

		return postData;
	}

	@Override
	protected void onPostExecute(TakeTurnResponseData result) {
		activity.postCallTakeTurn(result, roundPoints);
	}

}
