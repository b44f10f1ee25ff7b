/*
 * Connects Google Sign-In to an activity or fragment and to AuthSession. The constructor builds an
 * auto-managed client that asks for the email. signIn launches the sign-in screen under request
 * code 3578, and the host must pass results to onActivityResult. A success stores the account, may
 * fill the contributor name, and schedules a sync. confirmSignOut asks before clearing both the
 * Google and the local session, and each flow reports to the last callback given.
 */
package fr.torralio.android.dictionnaires.contribs.auth;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import fr.torralio.android.util.StringUtils;
import fr.torralio.android.dictionnaires.Settings;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;

public class SignInHelper implements DialogInterface.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
	private final AuthSession session;
	private final FragmentActivity activity;
	private Fragment fragment = null;
	/**
	 * Shared by sign-in and sign-out, and replaced on each call; it may be null.
	 */
	private SignInCallback callback;
	private GoogleApiClient apiClient;

	public interface SignInCallback {
		void onSignInResult(AuthSession session, boolean success);
	}

	/**
	 * The fragment's activity must be a FragmentActivity. Setting fragment makes signIn start the
	 * request from the fragment.
	 */
	public SignInHelper(Fragment fragment) {
		this((FragmentActivity) fragment.getActivity());
		this.fragment = fragment;
	}

	public SignInHelper(FragmentActivity activity) {
		this.activity = activity;
		session = AuthSession.getInstance();
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
		// enableAutoManage ties the client to the activity's lifecycle and sends unresolved
		// failures to onConnectionFailed.
		apiClient = new GoogleApiClient.Builder(this.activity).enableAutoManage(this.activity, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
	}

	public void signIn(SignInCallback callback) {
		this.callback = callback;
		// If building or launching the intent throws, a toast is shown and the callback is not
		// called.
		try {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
			if (fragment != null) {
				// 3578 must match the check in onActivityResult.
				fragment.startActivityForResult(signInIntent, 3578);
			} else {
				this.activity.startActivityForResult(signInIntent, 3578);
			}
		} catch (Throwable t) {
			Toast.makeText(this.activity, R.string.connection_error, Toast.LENGTH_LONG).show();
			Log.d("NGHS_DICO", "si", t);
		}
	}

	public boolean isSignedIn() {
		return session.isSignedIn();
	}

	public void confirmSignOut(SignInCallback callback) {
		this.callback = callback;
		(new AlertDialog.Builder(this.activity)).setTitle(R.string.disconnect).setMessage(R.string.ask_sure).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, null).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			Auth.GoogleSignInApi.signOut(apiClient);
		} catch (Throwable t) {
			Log.d("NGHS_DICO", "so", t);
		}
		session.signOut();
		if (callback != null) {
			callback.onSignInResult(session, true);
		}
	}

	private void handleSignInResult(GoogleSignInResult result) {
		Log.d("NGHS", "handleSignInResult " + result);
		boolean success = result.isSuccess();
		if (success) {
			GoogleSignInAccount account = result.getSignInAccount();
			// The account is stored first, so getDisplayName below reads the new name.
			session.storeAccount(account);
			// A contributor name the user already set is kept.
			if (StringUtils.isEmpty(Settings.getContribName(activity))) {
				Settings.setContribName(activity, session.getDisplayName());
			}
			ContribSyncHolder.getInstance().scheduleSync(activity, true);
		} else {
			Toast.makeText(this.activity, R.string.connection_error, Toast.LENGTH_LONG).show();
		}
		if (callback != null) {
			callback.onSignInResult(session, success);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("NGHS_DICO", "confailed " + connectionResult);
		if (callback != null) {
			callback.onSignInResult(session, false);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, so the host can forward every result here.
		if (requestCode == 3578) {
			handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
		}
	}
}
