/*
 * Sends a password change POST while a modal progress dialog is shown. It then dismisses the
 * dialog and passes the RegistrationResponseData, with the login and new password it was built
 * with, to FirstActivity. onPreExecute and onPostExecute run on the UI thread around the
 * background request, and execute takes the URL and the form parameter list.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.FirstActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.RegistrationResponseData;

import java.util.List;

import org.apache.http.NameValuePair;

public class ChangeSuzzlePasswordTask extends AsyncTask<Object, Void, RegistrationResponseData> {
	private FirstActivity activity = null;
	private String login = null;
	private String newPassword = null;
	private ProgressDialog progressDialog = null;

	public ChangeSuzzlePasswordTask(FirstActivity activity, String login, String newPassword) {
		super();
		this.activity = activity;
		this.login = login;
		this.newPassword = newPassword;
	}

	@Override
	protected void onPreExecute() {
		// The dialog reuses the registration message string and stays up until onPostExecute or
		// removeProgressDialog dismisses it.
		progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.dialog_registration));
	}
	
	@Override
	protected RegistrationResponseData doInBackground(Object... params) {
		RegistrationResponseData result = null;
		try {
			result = (RegistrationResponseData)GenericHttpClient.getPostData((String)params[0], (List<NameValuePair>)params[1], RegistrationResponseData.class, activity);
		} catch (Exception e) {
			// On any exception the callback still gets a RegistrationResponseData, marked with the
			// connection-error status and holding the exception message.
			result = new RegistrationResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	@Override
	protected void onPostExecute(RegistrationResponseData result) {
		if (progressDialog != null) progressDialog.dismiss();
		activity.postChangeSuzzlePassword(result, login, newPassword);		
	}	
	
	/**
	 * Lets the activity close the dialog outside normal completion. It does nothing before
	 * onPreExecute has assigned the dialog.
	 */
	public void removeProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();				
	}
}
