/*
 * Settings screen that shows the DictionaryPreferences fragment in place of the content view, with
 * an up button that simply finishes. Static helpers read and write contribution preferences in the
 * default SharedPreferences. Each helper logs any Exception and falls back to a default instead of
 * throwing.
 */
package fr.torralio.android.dictionnaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import fr.torralio.android.dictionnaires.lib.R;
import fr.torralio.android.dictionnaires.f.DictionaryPreferences;

public class Settings
	extends
		AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppUtils.applyTheme(this);

		super.onCreate(savedInstanceState);
        // replace() on android.R.id.content leaves only one preferences fragment in the content
        // area.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new DictionaryPreferences()).commit();

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.settings);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public static String getContribName(Context ctx)
	{
	    // Returns null when no name was saved or when reading fails.
	    String userName = null;
	    
		try
		{
		    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		    userName = pref.getString("contrib_name", null);
		}
		catch (Exception e)
		{
			Log.d("NGHS_DICO", "prf", e);
		}
		
		return userName;
	}

    public static void setContribName(Context ctx, String userName)
    {
        try
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            // apply() writes asynchronously, and a null name clears the key.
            pref.edit().putString("contrib_name", userName).apply();
        }
        catch (Exception e)
        {
            Log.d("NGHS_DICO", "prf", e);
        }
        
    }
        
    public static int getContribFrequency(Context ctx)
    {
        int freq = 0;
        
        try
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            // The frequency is stored as a string and parsed. A missing key gives 0, and a
            // non-numeric value also ends as 0 through the catch.
            freq = Integer.parseInt(pref.getString("contrib_freq", Integer.toString(0)));
        }
        catch (Exception e)
        {
            Log.d("NGHS_DICO", "prf", e);
        }
        
        return freq;
    }
	
	public static boolean isContribShown(Context ctx)
	{
        boolean shown = true;
        
		try
		{
		    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		    // Defaults to true when the key is unset or unreadable.
		    shown = pref.getBoolean("contrib_shown", true);
		}
		catch (Exception e)
		{
			Log.d("NGHS_DICO", "prf", e);
		}
		return shown;
	}

	/**
	 * Sent to the contribution server as the client id: the contributor name (null when unset).
	 */
	public static String getClientId(Context ctx)
	{
		return getContribName(ctx);
	}

	/**
	 * Sent to the contribution server as the client info: the notification frequency, as a number.
	 */
	public static String getClientInfo(Context ctx)
	{
		return Integer.toString(getContribFrequency(ctx));
	}

}
