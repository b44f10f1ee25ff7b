/*
 * Lets the user pick a dictionary and returns a home-screen shortcut to it as the activity result.
 * The list shows every loaded dictionary, each labelled by its DictionaryInfo toString(). A tap
 * builds the shortcut intents and finishes the activity. The shortcut launches the search screen
 * with the chosen dictionary's id.
 */
package fr.torralio.android.dictionnaires;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.lib.R;

public class ShortcutCreator
	extends
		ListActivity
{
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppUtils.applyTheme(this);

		super.onCreate(savedInstanceState);
                
        DictionaryManager manager = DictionaryApp.loadDictionaries(this);
        
        // Copies each entry's info in manager order, so list positions match manager indices.
        DictionaryInfo[] infos=new DictionaryInfo[manager.getEntryCount()];
        for (int i = 0 ; i < manager.getEntryCount(); i++)
        {
        	infos[i]=manager.getEntry(i).getInfo();
        }
        
        ListView lv = getListView();
        lv.setAdapter(new ArrayAdapter<DictionaryInfo>(this, android.R.layout.simple_list_item_1, infos));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				DictionaryInfo di = (DictionaryInfo) parent.getItemAtPosition(position);
				if (di != null)
				{
					createShortcut(di);
					finish();
				}
			}
        });
	}

	private void createShortcut(DictionaryInfo di)
	{
		Intent shortcutIntent = new Intent(this, getLauncherClass());
		// A launcher-style intent; SINGLE_TOP reuses the search screen when it is already on top
		// of its task.
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Carries the chosen dictionary's id as the dicID extra.
		shortcutIntent.putExtra("dicID", di.getId());
		
		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, di.getName());
		
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,	R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		// Returned in the EXTRA_SHORTCUT_* format expected from shortcut-creation activities.
		setResult(RESULT_OK, shortcut);
	}

	/**
	 * Prefers the Search class of the paid package, then DSearch. Returns null when neither class
	 * is present.
	 */
	private Class<?> getLauncherClass()
	{
		Class<?> cls;
		try
		{
			cls = Class.forName("fr.torralio.android.paid.dictionnaires.Search");
		}
		catch (ClassNotFoundException e)
		{
			try
			{
				cls = Class.forName("fr.torralio.android.dictionnaires.DSearch");
			}
			catch (ClassNotFoundException e2)
			{
				cls = null;
			}
		}
		return cls;
	}
}
