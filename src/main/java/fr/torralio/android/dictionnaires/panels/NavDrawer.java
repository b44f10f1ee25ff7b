/*
 * Runs a left navigation drawer for an AppCompat activity: it finds the drawer layout, the menu
 * list and the name and email header views, wires the action bar toggle, and handles sign-in from
 * the header. Taps on the header start sign-in or ask to confirm sign-out, and the sign-in result
 * refreshes the header. The owning activity must forward onPostCreate, configuration changes,
 * options menu selections and activity results to the matching methods, which pass them on to the
 * toggle or the sign-in helper. Subclasses add menu behaviour by overriding onItemClick,
 * refreshHeader and the onDrawerClosed hook.
 */
package fr.torralio.android.dictionnaires.panels;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.auth.AuthSession;
import fr.torralio.android.dictionnaires.contribs.auth.SignInHelper;

public class NavDrawer implements View.OnClickListener, AdapterView.OnItemClickListener, SignInHelper.SignInCallback {
	protected final android.support.v7.app.AppCompatActivity activity;
	protected final DrawerLayout drawer;
	protected final ListView drawerList;
	protected final TextView nameView;
	protected final TextView emailView;
	protected final android.support.v7.app.ActionBarDrawerToggle drawerToggle;
	protected final SignInHelper signInHelper;

	public NavDrawer(final android.support.v7.app.AppCompatActivity activity) {
		this.activity = activity;
		this.signInHelper = new SignInHelper(activity);
		this.drawer = (DrawerLayout) this.activity.findViewById(R.id.drawer_layout);
		this.drawerList = (ListView) this.activity.findViewById(R.id.left_drawer_list);
		this.nameView = (TextView) this.activity.findViewById(R.id.drawer_name);
		this.emailView = (TextView) this.activity.findViewById(R.id.drawer_email);
		this.nameView.setOnClickListener(this);
		this.emailView.setOnClickListener(this);
		// Menu taps come back to onItemClick, which does nothing in this class.
		this.drawerList.setOnItemClickListener(this);
		// Each overridden toggle callback calls the activity after the superclass handling. The
		// override of onDrawerClosed(...) also runs the onDrawerClosed hook.
		this.drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
				this.activity, drawer, R.string.open, R.string.close) {
			@Override public void onDrawerOpened(final View drawerView) {
				super.onDrawerOpened(drawerView);
				NavDrawer.this.activity.supportInvalidateOptionsMenu();
			}
			@Override public void onDrawerClosed(final View drawerView) {
				super.onDrawerClosed(drawerView);
				NavDrawer.this.activity.supportInvalidateOptionsMenu();
				NavDrawer.this.onDrawerClosed();
			}
		};
		this.drawer.addDrawerListener(this.drawerToggle);
		final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
		// The activity must have a support action bar, since it is used without a null check;
		// these calls show the toggle icon and let it receive taps.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	/**
	 * Empty hook. It runs only from the toggle's onDrawerClosed(...) override, and HomePanel overrides it.
	 */
	protected void onDrawerClosed() {
	}

	public void openDrawer() {
		this.drawer.openDrawer(Gravity.START);
	}

	public void closeDrawer() {
		this.drawer.closeDrawer(Gravity.START);
	}

	public boolean isDrawerOpen() {
		return this.drawer.isDrawerOpen(Gravity.START);
	}

	@Override public void onClick(final View v) {
		if ( v == this.emailView || v == this.nameView) {
			// Signed in asks to confirm sign-out, and signed out starts sign-in; both receive this
			// object as their callback.
			if (signInHelper.isSignedIn()) signInHelper.confirmSignOut(this);
			else signInHelper.signIn(this);
		}
	}

	@Override public void onSignInResult(final AuthSession session, final boolean success) {
		// The header is refreshed whether or not sign-in succeeded, so it shows the current
		// session either way.
		refreshHeader();
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	protected void refreshHeader() {
		// The email line then shows the account email when signed in, otherwise the
		// sync_with_google prompt.
		this.nameView.setText(AppUtils.getContribName(activity));
		AuthSession acc = AuthSession.getInstance();
		if(acc.isSignedIn()) {
			this.emailView.setText(acc.getEmail());
		} else {
			this.emailView.setText(this.activity.getString(R.string.sync_with_google));
		}
	}

	public void refresh() {
		refreshHeader();
	}

	public void onPostCreate(Bundle savedInstanceState) {
		// Sets the toggle icon to match the drawer's current open or closed state.
		drawerToggle.syncState();
	}

	public void onConfigChanged(Configuration newConfig) {
		drawerToggle.onConfigurationChanged(newConfig);
	}

	public boolean onMenuItemSelected(MenuItem item) {
		// True when the toggle handled the item, so the caller can stop handling it.
		return drawerToggle.onOptionsItemSelected(item);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result goes to the sign-in helper without filtering here.
		signInHelper.onActivityResult(requestCode, resultCode, data);
	}
}
