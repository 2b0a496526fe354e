/*
 * Uploads a profile image change as a form POST while a progress dialog is shown. It then
 * dismisses the dialog and passes the RegistrationResponseData and the login given at construction
 * to FirstActivity's profile image callback. The execute arguments are the URL, followed by the
 * list of form parameters carrying the request data.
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

public class ChangeSuzzleProfileImageTask extends AsyncTask<Object, Void, RegistrationResponseData> {
	private FirstActivity activity = null;
	private String login = null;
	private ProgressDialog progressDialog = null;

	public ChangeSuzzleProfileImageTask(FirstActivity activity, String login) {
		super();
		this.activity = activity;
		// Only handed to the callback; the request body comes solely from the execute arguments.
		this.login = login;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.dialog_registration));
	}
	
	@Override
	protected RegistrationResponseData doInBackground(Object... params) {
		RegistrationResponseData result = null;
		try {
			result = (RegistrationResponseData)GenericHttpClient.getPostData((String)params[0], (List<NameValuePair>)params[1], RegistrationResponseData.class, activity);
		} catch (Exception e) {
			// Exceptions, including bad argument types caught by the casts, become a
			// connection-error response with the exception message instead of escaping the task.
			result = new RegistrationResponseData();
			result.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	@Override
	protected void onPostExecute(RegistrationResponseData result) {
		if (progressDialog != null) progressDialog.dismiss();
		activity.postChangeProfileImageSuzzle(result, login);		
	}	
	
	/**
	 * Dismisses the dialog on demand, and is harmless before onPreExecute because the field is
	 * still null then.
	 */
	public void removeProgressDialog() {
		if (progressDialog != null) progressDialog.dismiss();				
	}
}
