/*
 * Submits a registration request on a background thread for FirstActivity, showing a registration
 * dialog meanwhile. The request string and parameter List come from the execute arguments. The
 * login, password and nickname given to the constructor are only returned to
 * postCallRegistrationSuzzle with the result. Failures arrive as a connection-error response.
 */
package com.fenriro.suzzle.connection;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.fenriro.suzzle.FirstActivity;
import com.fenriro.suzzle.R;
import com.fenriro.suzzle.datastore.AccessResponseData;
import com.fenriro.suzzle.datastore.RegistrationResponseData;

import java.util.List;

/**
 * Description : Task to perform Register Request
 */
public class RegisterTask extends
		AsyncTask<Object, Void, RegistrationResponseData> {

	private FirstActivity activity = null;

	/**
	 * These three fields are not used to build the request; they exist only to be handed back to
	 * the callback.
	 */
	private String login = null;
	private String password = null;
	private String nickname = null;

	private ProgressDialog progressDialog = null;

	public RegisterTask(FirstActivity firstActivity, String login,
			String password, String nickname) {
		this.activity = firstActivity;
		this.login = login;
		this.password = password;
		this.nickname = nickname;
	}

	@Override
	protected void onPreExecute() {
		// Shows the registration message rather than the generic loading text.
		progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.dialog_registration));
	}

	@Override
	protected RegistrationResponseData doInBackground(Object... params) {
		RegistrationResponseData postData = null;

		try {
			postData = (RegistrationResponseData) GenericHttpClient.getPostData(
					(String) params[0], (List) params[1],
					RegistrationResponseData.class, this.activity);
		} catch (Exception e) {
			// Any exception, including a bad cast of the execute arguments, yields
			// STATUS_HTTP_CONNECTION_ERROR and the exception's message, which may be null.
			postData = new RegistrationResponseData();
			postData.setStatus(AccessResponseData.STATUS_HTTP_CONNECTION_ERROR);
			postData.setMessage(e.getMessage());
		}

		return postData;
	}

	@Override
	protected void onPostExecute(RegistrationResponseData result) {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		activity.postCallRegistrationSuzzle(result, this.login, this.password,
				this.nickname);
	}

	public void removeProgressDialog() {
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}
}
