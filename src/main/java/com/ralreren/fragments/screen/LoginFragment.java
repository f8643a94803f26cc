/*
 * Logs the user in with email and password. The login button and the password field's Done action
 * both call login(), which checks that both fields are filled and then hands the credentials to a
 * LoginTokenManager. That manager shows the prohibit overlay, fetches a freshly refreshed Firebase
 * installation token, and sends a ReqLogin through NetworkManager with this fragment as the
 * receiver. receive either records the session, subscribes to the company's messaging topic and
 * replaces the first screen with the latest-stores list, or shows a credentials alert. The request
 * id is kept so onDestroyView can release the request.
 */
package com.ralreren.fragments.screen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralreren.ControllerNetworking;
import com.ralreren.R;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.interfaces.INetworkReceiver;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.network.req.ReqLogin;
import com.ralreren.models.network.res.ResLogin;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.services.FirebaseService;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.network.NetworkManager;
import com.ralreren.utilities.persistent.AppState;

public final class LoginFragment extends FragmentScreen implements View.OnClickListener, INetworkReceiver, TextView.OnEditorActionListener {

	// ---------------------------------------------------------------------------------------------
	//
	// NEW INSTANCE
	//
	// ---------------------------------------------------------------------------------------------

	public static final LoginFragment newInstance() {
		final LoginFragment result = new LoginFragment();
		final Bundle args = new Bundle();
		result.setArguments(args);
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	//
	// VARIABLES
	//
	// ---------------------------------------------------------------------------------------------

	private int login_req_id;

	// ---------------------------------------------------------------------------------------------
	//
	// LIFE CYCLE
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void onDestroyView() {
		// Releases the login request by the id that sendProhibit returned. If no login has been
		// attempted, the field still holds its default of 0.
		NetworkManager.destroy(login_req_id);
		// Hides the soft keyboard before the view hierarchy is torn down.
		HideKeyboardListener.hideKeyboard(layout_wrapper);
		super.onDestroyView();
	}

	// ---------------------------------------------------------------------------------------------
	//
	// CREATE LAYOUT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	protected final void createLayout() {
		final View layout = controller.getInflater().inflate(R.layout.fragment_screen_login, layout_wrapper, false);
		// The button and the password field's IME action both lead to the same login() call.
		layout.findViewById(R.id.login).setOnClickListener(this);
		((TextInputLayout) layout.findViewById(R.id.password)).getEditText().setOnEditorActionListener(this);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(layout);
	}

	// ---------------------------------------------------------------------------------------------
	//
	// EVENTS
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// The back-office menu item is the only one handled; anything else returns false.
		if (item.getItemId() == ActionBarMenu.Id.BACKOFFICE) {
			controller.openBackOffice();
			return true;
		} else return false;
	}

	@Override
	public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		// Only the Done action submits the form; for other actions false is returned so the
		// default editor handling applies.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			HideKeyboardListener.hideKeyboard(v);
			login();
			return true;
		} else return false;
	}

	@Override
	public final void onClick(final View view) {
		login();
	}

	private void login() {
		final TextInputLayout email_layout = layout_wrapper.findViewById(R.id.email);
		final TextInputLayout pass_layout = layout_wrapper.findViewById(R.id.password);

		// Fields are checked in order, email first, and the method returns at the first empty one,
		// so at most one error shows at a time; a filled field has its old error cleared. Only the
		// length is tested, so a field holding just spaces passes.
		if (email_layout.getEditText().getText().length() == 0) {
			email_layout.setError(SC.res.getString(R.string.mandatory_field));
			return;
		} else email_layout.setErrorEnabled(false);

		if (pass_layout.getEditText().getText().length() == 0) {
			pass_layout.setError(SC.res.getString(R.string.mandatory_field));
			return;
		} else pass_layout.setErrorEnabled(false);

		final String email = email_layout.getEditText().getText().toString();
		final String pass = pass_layout.getEditText().getText().toString();

		// Closes the keyboard before the token fetch and the network request begin.
		HideKeyboardListener.hideKeyboard(layout_wrapper);
		// Each attempt creates a new manager that holds the credentials until the token callback
		// arrives.
		new LoginTokenManager(email,pass).login();
	}

	@Override
	public final void receive(final RZResponse data) {
		// The cast holds because sendProhibit is given a new ResLogin as the response object.
		final ResLogin res = (ResLogin) data;

		if (res.decoded_response.isValid()) {
			AppState.onLoggedIn(controller, res.decoded_response.obj.id, res.decoded_response.obj.company_id, res.decoded_response.obj.name, res.decoded_response.obj.email, res.decoded_response.obj.profile_img_url);
			// The topic name is TOPIC_UPDATE followed by the company id, so every user of the same
			// company subscribes to the same topic.
			FirebaseMessaging.getInstance().subscribeToTopic(FirebaseService.TOPIC_UPDATE+res.decoded_response.obj.company_id);

			// Replaces the first fragment with the stores list in MODE_LATEST, so the login screen
			// is no longer the first screen.
			controller.replaceFirstFragment(StoresFragment.newInstance(StoresFragment.MODE_LATEST));
			// Refreshes drawer row 0 so it shows the user who just logged in.
			controller.drawer_adapter.notifyItemChanged(0);
		} else SA.alert(controller, SC.res.getString(R.string.ad_error_credentials));
	}

	@Override
	public final void receiveError(final RZResponse data) {
		// Transport failures get a network alert, kept separate from the credentials alert in
		// receive.
		SA.alert(controller, SC.res.getString(R.string.ad_network_error));
	}

	// ---------------------------------------------------------------------------------------------
	//
	// LOGIN TOKEN MANAGER
	//
	// ---------------------------------------------------------------------------------------------

	private class LoginTokenManager implements OnCompleteListener<InstallationTokenResult>, OnCanceledListener {

		/**
		 * Credentials held between login() and the asynchronous token callback.
		 */
		private String email, pass;

		private LoginTokenManager(final String email, final String pass) {
			this.email = email;
			this.pass = pass;
		}

		private void login() {
			// Shows the prohibit overlay with a message while the token and login request are
			// pending; onCanceled clears it by passing null.
			ControllerNetworking.invalidateProhibitFragment(controller, SC.res.getString(R.string.prohibit_msg));
			// getToken(true) forces a token refresh. The same object receives both the completion
			// and the cancellation callbacks.
			FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(this).addOnCanceledListener(this);
		}

		private void makeLoginRequest(final String token) {
			final ReqLogin params = new ReqLogin(email, pass, token);

			// The token is stored before the request is sent, even when it is null.
			AppState.setFirebaseToken(controller, token);
			// The returned id is kept so onDestroyView can release this request.
			login_req_id = NetworkManager.sendProhibit(controller.getApplication(), params, new ResLogin(), LoginFragment.this);
		}

		@Override
		public final void onComplete(@NonNull final Task<InstallationTokenResult> task) {
			// getResult throws when the task failed. The token then stays null, and the login
			// request is still sent, just with a null token.
			String token = null;
			try {
				token = task.getResult().getToken();
			} catch (Exception ignored) {}
			makeLoginRequest(token);
		}

		@Override
		public final void onCanceled() {
			// On cancellation no request is sent; passing null clears the overlay shown in
			// login().
			ControllerNetworking.invalidateProhibitFragment(controller,null);
		}

	}

	// ---------------------------------------------------------------------------------------------
	//
	// FRAGMENT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final int getActionBarType() {
		// Uses no standard action bar type on the login screen.
		return NONE;
	}

	@Override
	public final void refreshActionBarIcons() {
		// Only the back-office icon is offered, matching onOptionsItemSelected.
		controller.menu.backoffice();
	}

	@Override
	public final String getActionBarTitle() {
		return SC.res.getString(R.string.abt_login);
	}

}
