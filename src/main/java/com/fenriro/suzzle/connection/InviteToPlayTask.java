/*
 * Sends an invitation to play while a loading dialog is on screen. It then dismisses the dialog
 * and passes the PlayResponseData and the invited opponent's login to PlayersActivity. execute
 * expects the URL and the form parameter list, in that order.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.PlayersActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.PlayResponseData;

import java.util.List;

import org.apache.http.NameValuePair;

public class InviteToPlayTask extends AsyncTask<Object, Void, PlayResponseData> {
	private PlayersActivity activity = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Only echoed back to postCallInviteToPlay; the request itself is built entirely from the
	 * execute arguments.
	 */
	private String loginOpponent = null; 

	public InviteToPlayTask(PlayersActivity activity, String loginOpponent) {
		super();
		this.activity = activity;
		this.loginOpponent = loginOpponent;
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
			// Exceptions, including bad argument types caught by the casts, become a
			// connection-error response with the exception message.
			result = new PlayResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(PlayResponseData result) {
		if (progressDialog != null) progressDialog.dismiss();        
		activity.postCallInviteToPlay(result, loginOpponent);				
	}	
	
	/**
	 * Lets the activity close the dialog outside onPostExecute, and does nothing before a dialog
	 * has been shown.
	 */
	public void removeProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();				
	}	
}
