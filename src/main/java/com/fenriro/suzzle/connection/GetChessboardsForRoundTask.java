/*
 * Fetches the boards for one round with a POST while a loading dialog is shown. It then dismisses
 * the dialog and gives the PlayResponseData, together with the round number fixed at construction,
 * to the match detail activity's play-round callback. The execute arguments are the URL followed
 * by the form parameter list.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.OnlineGameMatchDetailActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.PlayResponseData;

import java.util.List;

import org.apache.http.NameValuePair;

public class GetChessboardsForRoundTask extends AsyncTask<Object, Void, PlayResponseData> {
	private OnlineGameMatchDetailActivity activity = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Never sent to the server by this class; it only travels to postCallPlayRound so the callback
	 * knows which round the boards belong to.
	 */
	private int roundNumber = 0;

	public GetChessboardsForRoundTask(OnlineGameMatchDetailActivity activity, int roundNumber) {
		super();
		this.activity = activity;
		this.roundNumber = roundNumber;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.dialog_loading));
	}

	@Override
	protected PlayResponseData doInBackground(Object... params) {
		PlayResponseData result = null;
		try {
			result = (PlayResponseData)GenericHttpClient.getPostData((String)params[0], (List<NameValuePair>)params[1], PlayResponseData.class, activity);
		} catch (Exception e) {
			// On any exception the callback still gets a PlayResponseData, marked with the
			// connection-error status and carrying the exception message.
			result = new PlayResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(PlayResponseData result) {
		if (progressDialog != null) progressDialog.dismiss();
		activity.postCallPlayRound(result, roundNumber);				
	}	
	
	/**
	 * Dismisses the dialog on demand, and is harmless before onPreExecute because the field is
	 * still null then.
	 */
	public void removeProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();				
	}	
}
