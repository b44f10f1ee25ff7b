/*
 * Search screen that adds two menu actions to SearchActivity: opening a store page and showing a
 * dialog of other apps. The dialog is built in code, with one clickable row for each network that
 * AdSelector returns. Each row opens that package's store page. Menu actions and row clicks go to
 * analytics, and activity start and stop are reported to Google Analytics.
 */
package fr.torralio.android.dictionnaires;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import fr.torralio.android.dictionnaires.ads.AdSelector;

public class DSearch
	extends
		SearchActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true; any other item goes to SearchActivity.
		switch (item.getItemId())
		{
			case R.id.rm_ads:
			{
				AppUtils.openMarketPage(this, "fr.torralio.android.paid.dictionnaires");

				trackUiAction("menu_press", "rm_ads");
				
				break;
			}
			case R.id.other_apps:
			{
				showOtherApps();

				trackUiAction("show_dlg", "other_apps");
								
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}
	
	public void showOtherApps()
	{
        try
        {
            LinearLayout linLayout = new LinearLayout(this);
            linLayout.setOrientation(LinearLayout.VERTICAL);
            
            TextView msg = new TextView(this);
            msg.setText(R.string.other_apps_txt);
            linLayout.addView(msg, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Converts 10 dp to pixels for the current screen density; the result is the top
            // margin of each row.
            int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, spacing, 0, 0);
            
            AdSelector ads = new AdSelector(this);            
            // network is final so each click listener keeps its own network.
            for (final AdSelector.AdNetwork network : ads.getNetworks())
            {
            	View networkView = AdSelector.createView(this, network, linLayout, true);
            	networkView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
	                    AppUtils.openMarketPage(DSearch.this, network.packageName);

	                    trackUiAction("other_apps_clk", network.packageName);
					}
				});
            	// re-add the view with the spacing layout params
            	linLayout.removeView(networkView);
            	linLayout.addView(networkView, rowParams);
            }
            
            // The ScrollView keeps a long list of rows reachable inside the dialog.
            ScrollView sv = new ScrollView(this);
            sv.addView(linLayout, ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT);
            
            new AlertDialog.Builder(this)
            	.setView(sv)
            	.setNeutralButton(getString(R.string.close), null)
            	.create()
            	.show();
        }
        catch (Throwable e)
        {
        	// A failure while building the dialog is only logged, and the menu action still
        	// returns true.
        	Log.d("NGHS_DICO", "onReceiveAd", e);
        }
	}
	
	void trackUiAction(String action, String label)
	{
		// The category is always ui_action and no value is sent.
		Analytics.trackEvent(this, "ui_action", action, label, null);
    }
	
    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
        	// A failure here only prints a stack trace, so the activity still starts.
        	GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    	}
    }
    
    @Override
	public void onStop()
	{
	    try
        {
	    	// The stop is reported and pending local hits are sent before super.onStop().
	    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
    		analytics.reportActivityStop(this);
    		analytics.dispatchLocalHits();
        }
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    	}
    	
		super.onStop();
	}
}
