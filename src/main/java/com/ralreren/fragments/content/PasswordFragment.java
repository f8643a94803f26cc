/*
 * Asks for the password of the account already stored as logged in and runs login again with it.
 * On ok, an empty field only shows an error; otherwise the stored email and Firebase token are
 * combined with the password into a ReqLogin, sent through NetworkManager with this fragment as
 * receiver, and the screen closes without waiting for the reply. When a reply arrives, receive
 * signals DownloadService and UploadService with false.
 */
package com.ralreren.fragments.content;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.interfaces.INetworkReceiver;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.network.req.ReqLogin;
import com.ralreren.services.DownloadService;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.network.NetworkManager;
import com.ralreren.utilities.persistent.AppState;

public final class PasswordFragment extends FragmentWrapper implements View.OnClickListener, INetworkReceiver {

	public static PasswordFragment newInstance() {
		PasswordFragment fragment = new PasswordFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}


	// The application, kept for receive: the reply arrives after this screen has closed and
	// onDetach has cleared controller.
	private Application application;

	/** layout **/


	@Override
	protected final void createLayout() {
		View v = controller.getInflater().inflate(R.layout.fragment_content_password, layout_wrapper, false);
		v.findViewById(R.id.ok).setOnClickListener(this);
		v.findViewById(R.id.cancel).setOnClickListener(this);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(v);
	}


	/** events **/


	@Override
	public final void onClick(final View v) {
		switch(v.getId()) {

			case R.id.cancel: {
				controller.onBackPressed();
				break;
			}

			case R.id.ok: {
				final TextInputLayout input_layout = layout_wrapper.findViewById(R.id.password);
				final String password = input_layout.getEditText().getText().toString();

				// Empty input stops here with an inline error and leaves the screen open; a later
				// non-empty input clears that error before sending.
				if(password.length() == 0) {
					input_layout.setError(SC.res.getString(R.string.mandatory_field));
					return;
				}
				else {
					input_layout.setErrorEnabled(false);
				}


				/** login **/


				final String username = AppState.getLoggedEmail(controller);
				final String firebase_token = AppState.getFirebaseToken(controller);
				final ReqLogin req = new ReqLogin(username, password, firebase_token);

				// Assigned in the same step as the send, so it is set before any reply can reach
				// receive.
				application = controller.getApplication();
				NetworkManager.send(application, req, this);
				HideKeyboardListener.hideKeyboard(input_layout.getEditText());
				// The screen closes right after send returns, so the user never waits on the
				// network here.
				controller.onBackPressed();
				break;
			}
		}
	}


	/** receiver **/


	@Override
	public final void receive(final RZResponse data) {
		// Both services get the same signal on every reply that reaches receive; the response data
		// itself is not read.
		DownloadService.signal(application, false);
		UploadService.signal(application, false);
	}

	@Override
	public final void receiveError(final RZResponse data) {

	}


	/** app **/


	@Override
	public String tag() {
		return SC.FragmentTag.PASSWORD;
	}
}
