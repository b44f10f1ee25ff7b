/*
 * Settings screen that loads the preference XML and wires listeners for the alternate font
 * download, the custom dictionary folder, clearing history or bookmarks, contribution sync options
 * and Google sign-in. The custom folder is chosen from a dialog of detected storage locations or
 * through a DirectoryPicker activity whose result returns in onActivityResult under request code
 * 1234. Both paths end in setCustomDicPath, which stores the value under "custom_dic_path" and
 * keeps the two folder preferences consistent. The fragment also acts as the FontDownloadListener,
 * showing one progress dialog from onStarted until onSuccess or onError dismisses it.
 */
package fr.torralio.android.dictionnaires.f;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import fr.torralio.android.dictionnaires.ProgressDialog;
import fr.torralio.android.dictionnaires.bookmarks.BookmarkManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager.StorageLocation;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager.StorageType;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryServer;
import fr.torralio.android.dictionnaires.bookmarks.FontLoader;
import fr.torralio.android.dictionnaires.bookmarks.FontLoaderHolder;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.contribs.auth.AuthSession;
import fr.torralio.android.dictionnaires.contribs.auth.SignInHelper;
import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.util.HtmlUtils;
import fr.torralio.android.util.StringUtils;

import java.io.File;
import java.util.Vector;

/**
 * A shared preferences fragment, with some listeners, for some specific preferences.
 *
 */
public class DictionaryPreferences extends PreferenceFragment implements FontLoader.FontDownloadListener
{
	/**
	 * Picker launched by the storage chooser; onActivityResult reads the result only while this is
	 * non-null, then clears it.
	 */
	private DirectoryPicker picker;
	protected Preference customDicPathPref;

	protected CheckBoxPreference altFontPref;

	protected CheckBoxPreference useCustomDicPathPref;
	/**
	 * Download progress dialog; it is created in onStarted and is null again after onSuccess.
	 */
	protected ProgressDialog progressDialog;
	private SignInHelper signIn;

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		// Load the preferences from an XML resource
		this.addPreferencesFromResource(R.xml.prefs);

		// Kept as a field because onActivityResult forwards every result to it, and the sign-in
		// preference calls it.
		this.signIn = new SignInHelper(this);
		
		this.altFontPref = (CheckBoxPreference) this.findPreference("use_alt_font");
		this.altFontPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference p)
			{
				// on click, download the font if it is missing
				FontLoader fontLoader = FontLoaderHolder.getInstance(getActivity());
				if (!fontLoader.hasFont())
				{
					// download it !
					fontLoader.downloadFont(getActivity(), DictionaryPreferences.this);
				}
				return true;
			}

		});
		// On creation the checkbox is unchecked whenever the font file is missing, so a stored
		// true cannot outlive a missing font.
		if (!FontLoaderHolder.getInstance(this.getActivity()).hasFont())
		{
			// no font, turn off
			this.altFontPref.setChecked(false);
		}

		this.customDicPathPref = this.findPreference("custom_dic_path");
		this.customDicPathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference p)
			{
				showStorageChooser();
				return true;
			}

		});
		this.customDicPathPref.setSummary(getCustomDicPath());

		this.useCustomDicPathPref = (CheckBoxPreference) this.findPreference("use_custom_dic_path");
		// The folder entry is clickable only while the checkbox is checked; the click listener
		// below keeps this in sync.
		customDicPathPref.setEnabled(this.useCustomDicPathPref.isChecked());
		this.useCustomDicPathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference p)
			{
				CheckBoxPreference cbp = (CheckBoxPreference) p;
				// The checkbox has already toggled when this listener runs, so isChecked is the
				// new state.
				boolean activate = cbp.isChecked();
				DictionaryPreferences.this.customDicPathPref.setEnabled(activate);
				if (activate)
				{
					String path = getCustomDicPath();
					// An empty stored path opens the chooser at once; cancelling it calls
					// setCustomDicPath(null), which unchecks the box again.
					if (path.equals(""))
					{
						// no path, autodetect
						showStorageChooser();
					}
				}
				return true;
			}
		});
		// Each listener asks for confirmation and then clears BookmarkManager entries under its
		// key, "hist" or "bm".
		this.findPreference("ena_hist_clr").setOnPreferenceClickListener(new ClearDataPreferenceListener("hist"));
		this.findPreference("ena_bm_clr").setOnPreferenceClickListener(new ClearDataPreferenceListener("bm"));

		final EditTextPreference etp = (EditTextPreference) this.findPreference("contrib_name");
		etp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				etp.setSummary(newValue.toString());
				
				ContribSyncHolder.getInstance().runSync(getActivity(), true);
				
				return true;
			}
		});
		// Change listeners fire only on later edits, so the summary is set here from the stored
		// value.
		etp.setSummary(etp.getText());

		final ListPreference lp = (ListPreference) this.findPreference("contrib_freq");
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				String v = newValue.toString();
				ListPreference list = (ListPreference) preference;
				CharSequence[] entries = list.getEntries();
				int idx = list.findIndexOfValue(v);
				// The summary shows the human label, not the stored value; for example, if the
				// value is at index 2 of the entry values, entries[2] is shown, and an unknown
				// value is shown as is.
				v = (idx >= 0 && idx < entries.length) ? entries[idx].toString() : v;
				list.setSummary(v);
				
				ContribSyncHolder.getInstance().runSync(getActivity(), true);
				
				return true;
			}
		});
		lp.setSummary(lp.getEntry());
		
		final CheckBoxPreference chk = (CheckBoxPreference) this.findPreference("contrib_shown");
		chk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The new value arrives before it is stored, so sync runs only when the box is
				// being checked.
				boolean shown = (Boolean) newValue;
				
				if (shown)
				{
					ContribSyncHolder.getInstance().runSync(getActivity(), true);
				}

				return true;
			}
		});
		
		// The helper registers itself as the click listener in its constructor, so no reference
		// needs to be kept.
		new GoogleSyncPreference(findPreference("connect_gg"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1234 is the request code used by startActivityForResult in showStorageChooser.
		if (requestCode == 1234)
		{
			boolean set = false;
			if (this.picker != null)
			{
				// anything but RESULT_OK resets the custom path
				if (resultCode == Activity.RESULT_OK)
				{
					String path = this.picker.parseResult(this.getActivity(), data);
					if (path != null)
					{
						File f = new File(path);
						if (f.canWrite())
						{
							// Picking a writable folder stores a "DictionariesNGHS" subfolder
							// inside it; picking /sdcard stores /sdcard/DictionariesNGHS, while a
							// folder already named so is stored unchanged.
							if (!"DictionariesNGHS".equals(f.getName()))
							{
								f = new File(f, "DictionariesNGHS");
							}
							setCustomDicPath(f.getAbsolutePath());
							set = true;
						}
						else
						{
							Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
							set = false;
						}
					}
				}
				// A cancelled picker, a null parse result or an unwritable folder all reach here
				// and clear the path, which also unchecks the custom path option.
				if (!set)
				{
					setCustomDicPath(null);
				}
				this.picker = null;
			}
		}
		// Every result, including request code 1234, is also passed to the sign-in helper, which
		// handles its own codes.
		signIn.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showStorageChooser()
	{
		String browse = this.getString(R.string.browse);
		String browseSaf = this.getString(R.string.storage_saf);
		String browseFile = this.getString(R.string.storage_folder_picker);
		String external = this.getString(R.string.storage_external);
		String internal = this.getString(R.string.storage_internal);
		String internal_shared = this.getString(R.string.storage_internal_shared);
		String external_shared = this.getString(R.string.storage_external_shared);

		boolean saf = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

		// detect storage locations
		final Vector<StorageLocation> locations = DictionaryManager.findStorageLocations(this.getActivity(), true);

		// One row per detected location, one for the file picker, and one more for SAF on Lollipop
		// and later; the click handler relies on this order.
		CharSequence[] storages = new CharSequence[(saf ? 1 : 0) + locations.size() + 1];
		int i = 0;
		for (StorageLocation loc : locations)
		{
			String label = (loc.type == StorageType.INTERNAL) ? internal : (loc.type == StorageType.INTERNAL_SHARED) ? internal_shared : (loc.type == StorageType.EXTERNAL) ? external : (loc.type == StorageType.EXTERNAL_SHARED) ? external_shared : "?";
			// A location whose folder is "DictionariesNGHS" is shown by its parent path.
			String loc_path = "DictionariesNGHS".equals(loc.dir.getName()) ? loc.dir.getParentFile().getAbsolutePath() : loc.dir.getAbsolutePath();
			storages[i++] = HtmlUtils.toSpanned("<b>" + label + "</b> - " + StringUtils.formatSize(loc.freeSpace) + "<br><small>" + loc_path + "</small>");
		}
		storages[i++] = HtmlUtils.toSpanned("<b>" + browse + "</b><br><small>" + browseFile + "</small>");
		if (saf)
		{
			storages[i++] = HtmlUtils.toSpanned("<b>" + browse + "</b><br><small>" + browseSaf + "</small>");
		}
		final boolean useBrowseSaf = (saf);

		AlertDialog.Builder dlg = new AlertDialog.Builder(this.getActivity());

		dlg.setItems(storages, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int i)
			{
				// Index mapping example: with 2 locations and SAF available, rows 0 and 1 store
				// that location directly, row 2 opens the file picker and row 3 opens the SAF
				// picker.
				if (i < locations.size())
				{
					setCustomDicPath(locations.elementAt(i).dir.getAbsolutePath());
				}
				else
				{
					if (useBrowseSaf && i == locations.size() + 1)
					{
						// SAF version
						picker = new SafDirectoryPicker();
					}
					else
					{
						picker = new FilePickerDirectoryPicker();
					}
					String def = getCustomDicPath();
					if ("".equals(def))
					{
						def = null;
					}
					else
					{
						File parent = new File(def);
						// A stored dictionary subfolder that does not exist yet makes the picker
						// start from its parent instead.
						if (!parent.exists() && "DictionariesNGHS".equals(parent.getName()))
						{
							// then reset path to parent
							def = parent.getParentFile().getAbsolutePath();
						}
					}
					startActivityForResult(picker.createIntent(DictionaryPreferences.this.getActivity(), def), 1234);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			// Dismissing the list without a choice clears the path, the same as a cancelled
			// picker.
			@Override
			public void onCancel(DialogInterface dialog)
			{
				setCustomDicPath(null);
			}
		}).setTitle(R.string.custom_dic_path).show();
	}

	private String getCustomDicPath()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// An empty string means no custom path; setCustomDicPath stores "" for null or empty
		// input.
		return sp.getString("custom_dic_path", "");
	}

	private void setCustomDicPath(String path)
	{
		// Null or empty input turns off both folder preferences so the checkbox never stays on
		// with no path.
		if (StringUtils.isEmpty(path))
		{
			this.customDicPathPref.setEnabled(false);
			this.useCustomDicPathPref.setChecked(false);
			path = "";
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		sp.edit().putString("custom_dic_path", path).apply();

		this.customDicPathPref.setSummary(path);
	}

	// FontDownloadListener
	
	@Override
	public void onError(String error)
	{
		// An error reuses onSuccess to dismiss the dialog and resync the checkbox with the font's
		// real presence, then shows the message.
		this.onSuccess();
		try
		{
			Toast.makeText(this.getActivity(), error, Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			Log.d("DICO_ACME", "", e);
		}
	}

	@Override
	public void onSuccess()
	{
		// Without a dialog (no onStarted yet, or already finished) nothing happens, including the
		// checkbox update.
		if (this.progressDialog != null)
		{
			try
			{
				this.progressDialog.dismiss();
				this.progressDialog = null;
				FontLoader fontLoader = FontLoaderHolder.getInstance(this.getActivity());
				this.altFontPref.setChecked(fontLoader.hasFont());
			}
			catch (Exception e)
			{
				Log.d("DICO_ACME", "Settings::onInstallationFinished()", e);
			}
		}
	}

	@Override
	public void onProgress(int length, int total)
	{
		try
		{
			// Both values are divided by 256 by the shift, so the ratio is kept; for example 1024
			// of 4096 bytes becomes 4 of 16.
			this.progressDialog.setProgress(length >> 8, total >> 8);
		}
		catch (Exception e)
		{
			Log.d("DICO_ACME", "Settings::onDownloadProgress()", e);
		}
	}

	@Override
	public void onStarted(final DictionaryServer.Cancellable cancelListener)
	{
		try
		{
			// A dialog left from an earlier download is dismissed first, so only one is shown.
			if (this.progressDialog != null)
			{
				this.progressDialog.dismiss();
			}
			this.progressDialog = new ProgressDialog(this.getActivity());
			this.progressDialog.setMessage(getString(R.string.dl));
			this.progressDialog.setCancelable(true);
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Log.d("ACME_DICO", "Settings::onDownloadStarted()::onCancel()");
					// Cancelling the dialog stops the download through the given handle and then
					// tells the user it was cancelled.
					cancelListener.cancel();

					AlertDialog.Builder warning = new AlertDialog.Builder(DictionaryPreferences.this.getActivity());
					warning.setMessage(R.string.warm_canceled).setPositiveButton(android.R.string.ok,
							null).show();
				}
			});
			this.progressDialog.show();
		}
		catch (Exception e)
		{
			Log.d("DICO_ACME", "Settings::onDownloadStarted()", e);
		}
	}

	/**
	 * Toggles the "connect_gg" preference between sign-in and sign-out depending on AuthSession,
	 * and relabels it after each sign-in result.
	 */
	private class GoogleSyncPreference implements Preference.OnPreferenceClickListener, SignInHelper.SignInCallback {

		final Preference connectPref;
		final AuthSession account = AuthSession.getInstance();
		
		
		GoogleSyncPreference(Preference connect) {
			this.connectPref = connect;
			this.connectPref.setOnPreferenceClickListener(this);
			this.refreshLabel();
		}
		
		/**
		 * Signed in shows "disconnect" with the account email; signed out shows the sync title
		 * with an empty summary.
		 */
		private void refreshLabel() {
			if (account.isSignedIn()) {
				connectPref.setTitle(R.string.disconnect);
				connectPref.setSummary(account.getEmail());
			}
			else {
				connectPref.setTitle(R.string.sync_with_google);
				connectPref.setSummary("");
			}
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (account.isSignedIn()) {
				// Sign-out goes through a confirmation in SignInHelper; either outcome comes back
				// through onSignInResult.
				signIn.confirmSignOut(this);
			}
			else {
				signIn.signIn(this);
			}
			return true;
		}

		@Override
		public void onSignInResult(AuthSession session, boolean wasSignin) {
			this.refreshLabel();
		}
	}

	/**
	 * Confirm-then-clear handler; this object is both the preference click listener and the
	 * positive button listener, while "no" has no listener and does nothing.
	 */
	private class ClearDataPreferenceListener implements DialogInterface.OnClickListener, 
			Preference.OnPreferenceClickListener
	{

		private final String targetKey;

		public ClearDataPreferenceListener(String targetKey)
		{
			this.targetKey = targetKey;
		}

		@Override
		public boolean onPreferenceClick(Preference p)
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(DictionaryPreferences.this.getActivity());
			dlg.setTitle(R.string.question).setMessage(R.string.ask_sure).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, null).show();
			return true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// A new manager is opened for each clear and closed right after.
			BookmarkManager bkmngr = new BookmarkManager(DictionaryPreferences.this.getActivity());
			bkmngr.clearEntries(this.targetKey);
			bkmngr.close();
		}

	}

}
