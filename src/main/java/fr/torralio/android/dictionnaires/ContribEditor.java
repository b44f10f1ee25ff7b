/*
 * Screen for writing or changing a contributed definition for one word of one dictionary. It is
 * started with the dictionary id, the word, the dictionary name and an optional starting
 * definition as intent extras. The text is edited as styled text and saved as HTML with a public
 * flag into the contribution store. A sync then starts and the activity finishes with RESULT_OK;
 * delete follows the same path. Back and the home button both go through confirmExit, which asks
 * whether to save only once the text has changed.
 */
package fr.torralio.android.dictionnaires;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.lib.R;
import fr.torralio.android.util.HtmlUtils;
import fr.torralio.android.util.StringUtils;

public class ContribEditor 
	extends
		AppCompatActivity
	implements
		TextWatcher,
		View.OnClickListener,
		CompoundButton.OnCheckedChangeListener
{
	private int dicId;
	private String dicName;
	private String word;
	private EditText editText;
	private TextView contextView;
	private CheckBox publicCheckBox;
	
	/**
	 * Set by afterTextChanged; it decides whether leaving the screen asks to save.
	 */
	private boolean edited=false;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppUtils.applyTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contrib_edit);
		
		Intent intent = getIntent();

		// -1 marks a missing id. Without an id, a word and a dictionary name, the screen closes at
		// once and logs the values it got, with * in place of null.
		dicId = intent.getIntExtra("dicid", -1);
		word = intent.getStringExtra("word");
		dicName = intent.getStringExtra("dicname");
		String initDef = StringUtils.nullToEmpty(intent.getStringExtra("def"));
		
		if ((dicId == -1) || (word == null) || (dicName == null))
		{
			finish();
			Analytics.trackEvent(this, "contrib", "err", 
					dicId + "/" + (word == null ? "*" : word) + "/" + (dicName == null ? "*" : dicName), null);
		}
		else
		{
			editText = (EditText) findViewById(R.id.edit);
			// Caps the definition at 4096 characters.
			editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(4096),
				});

			// The text is set before the watcher is attached, so the initial definition does not
			// count as an edit.
			HtmlUtils.setHtmlText(editText, initDef);
			editText.addTextChangedListener(this);
			
			contextView = (TextView) findViewById(R.id.txt_context);
			contextView.setOnClickListener(this);
			
			publicCheckBox = (CheckBox) findViewById(R.id.chk_public);
			publicCheckBox.setChecked(loadPublicFlag());
			publicCheckBox.setOnCheckedChangeListener(this);
			
			// force update for styling
			onCheckedChanged(publicCheckBox, publicCheckBox.isChecked());
			
			// tell the user what word they are editing (or adding, same screen : )
			android.support.v7.app.ActionBar ab = getSupportActionBar();
			ab.setTitle(getString(R.string.contrib_edit) + " " + word);
	        ab.setHomeButtonEnabled(true);
	        ab.setDisplayHomeAsUpEnabled(true);
			

			Analytics.trackEvent(this, "contrib", "edit", Integer.toString(dicId), null);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// style default message according to context
		String hint = getString(R.string.contrib_hint);
		// When checked, the public-contribution note is added under the base hint, after a blank
		// line.
		if (isChecked)
		{
			hint = hint + "<br/><br/>" + getString(R.string.contrib_hint_public); 
		}
		
		HtmlUtils.setHtmlHint(editText, hint);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.edit_mnu, menu);

		return true;
	}
	
	/**
	 * Uses the flag stored for this word. When the store has no entry (null), it falls back to the
	 * flag used last, which defaults to true. Any failure also yields true.
	 */
	private boolean loadPublicFlag()
	{
		boolean contribPub = true;
		try
		{
			Boolean storedFlag = ContribSyncHolder.getStore().isPublic(dicId, word);
			if (storedFlag == null) // new def
			{
				SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
				contribPub = shp.getBoolean("ctedit_lastpublic", true);
			}
			else
				contribPub = storedFlag.booleanValue();
		}
		catch (Throwable t)
		{
			Log.d("NGHS_DICO", "ipe", t);
		}
		return contribPub;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    int itemId = item.getItemId();
        // Home behaves like back through confirmExit. Delete asks for confirmation before removing
        // anything.
        if (itemId == android.R.id.home)
        {
            confirmExit();
        }
        else if (itemId == R.id.ok)
        {
            submit();
        }
        else if (itemId == R.id.del)
        {
            new AlertDialog.Builder(this)
                .setMessage(R.string.ask_sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        delete();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

		return true;
	}

	private void submit()
	{
		boolean isPublic = publicCheckBox.isChecked();
		
		// Saves to the local store first, then starts a sync.
		ContribSyncHolder.getStore().addEntry(dicId, word, getEditedHtml(), isPublic);
		ContribSyncHolder.getInstance().runSync(this, true);
		
		// memorize public flag to apply it as default for new defs
		SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
		shp.edit().putBoolean("ctedit_lastpublic", isPublic).apply();
		
		setResult(Activity.RESULT_OK);
		finish();
		// The analytics value is 1 for a public contribution and 2 for a private one.
		Analytics.trackEvent(this, "contrib", "add", Integer.toString(dicId), isPublic ? 1L : 2L);
	}

	private void delete()
	{
		// Removes the word's entry and syncs, in the same order as submit.
		ContribSyncHolder.getStore().removeEntry(dicId, word);
		ContribSyncHolder.getInstance().runSync(this, true);
		
		setResult(Activity.RESULT_OK);
		finish();
		Analytics.trackEvent(this, "contrib", "del", Integer.toString(dicId), null);
	}

	private void discard()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
		Analytics.trackEvent(this, "contrib", "disc", Integer.toString(dicId), null);
	}

	private void confirmExit()
	{
		// Only changed text triggers the save prompt. The neutral button has no listener, so it
		// just closes the dialog.
		if (edited)
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// save
						submit();
					}
					else if (which == DialogInterface.BUTTON_NEGATIVE)
					{
						// discard
						discard();
					}
					// else: back to edit
				}
			};
			
			new AlertDialog.Builder(ContribEditor.this)
				.setMessage(R.string.ask_save)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener)
				.setNeutralButton(android.R.string.cancel, null)
				.show();
		}
		else
			discard(); // no edit -> no confirmation
	}

	@Override
	public void onBackPressed()
	{
		confirmExit();
	}
	
	@Override
	public void onClick(View v)
	{
		// Tapping the contributor line opens Settings, where the name is changed; onResume then
		// shows the new name.
		if (v.getId() == R.id.txt_context)
		{
			startActivity(new Intent(this, Settings.class));
		}
	}
	
	/**
	 * Converts the editor text to HTML. If that fails, it falls back to the plain text with each
	 * newline turned into <br>.
	 */
	private String getEditedHtml()
	{
		String html;
		try 
		{
			Editable editable = editText.getText();
			// strip underlines
			UnderlineSpan[] underlineSpans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
			// Strips underline spans from the live editor text itself, so Html.toHtml writes no
			// <u> tags for them.
			for (UnderlineSpan toRemove : underlineSpans)
			{
				editable.removeSpan(toRemove);
			}

			html = Html.toHtml(editable);
		}
		catch (Exception e)
		{
			Log.d("NGHS_DICO", "ce", e);
			html = editText.getText().toString().replace("\n", "<br>");
		}
		return html;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Rebuilt on every resume, so a name changed in Settings shows up on return; the name is
		// wrapped in <u>.
		String ctxtText = getString(R.string.contrib_name_inp) + " <u>" + AppUtils.getContribName(this) + "</u>";
		
		HtmlUtils.setHtmlText(contextView, ctxtText);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		
	}
	@Override
	public void afterTextChanged(Editable s)
	{
		// Any change marks the text as edited, even one that is undone later.
		edited = true;
	}
}
