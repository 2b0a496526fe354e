/*
 * Checks a login and password against the server with a POST while a sign-in dialog is shown. It
 * then dismisses the dialog and passes the AccessResponseData, plus the credentials it was built
 * with, to FirstActivity. execute takes the URL and the form parameter list, and the stored login
 * and password are only handed to the callback.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.FirstActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;

import java.util.List;

import org.apache.http.NameValuePair;

public class CheckSuzzleUserTask extends AsyncTask<Object, Void, AccessResponseData> {
	private FirstActivity activity = null;
	private String login = null;
	private String password = null;
	private ProgressDialog progressDialog = null;

	public CheckSuzzleUserTask(FirstActivity activity, String login, String password) {
		super();
		this.activity = activity;
		this.login = login;
		this.password = password;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.dialog_signin));		
	}

	@Override
	protected AccessResponseData doInBackground(Object... params) {
		AccessResponseData result = null;
		try {
			result = (AccessResponseData)GenericHttpClient.getPostData((String)params[0], (List<NameValuePair>)params[1], AccessResponseData.class, activity);
		} catch (Exception e) {
			// A failed request still yields an AccessResponseData with the connection-error status
			// and the exception message. Only a non-200 reply or an empty body leads to null.
			result = new AccessResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}
	

	@Override
	protected void onPostExecute(AccessResponseData result) {
		if (progressDialog != null) progressDialog.dismiss();
		activity.postCheckSuzzleUser(result, login, password);				
	}	
	
	/**
	 * Allows the dialog to be dismissed outside onPostExecute, and does nothing if no dialog has
	 * been shown yet.
	 */
	public void removeProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();				
	}
}
