/*
 * Application object that connects the ad and analytics back ends and starts the third-party SDKs
 * when the process starts. The ad provider and the analytics sink are installed before the base
 * class onCreate runs. Each SDK start after that is wrapped so that a Throwable only prints a
 * stack trace and does not stop startup. The analytics tracker is created once and shared through
 * getTracker.
 */
package fr.torralio.android.dictionnaires;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.MMSDK;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import fr.torralio.android.dictionnaires.ads.AdProviderImpl;

import java.util.Hashtable;

public class DApp extends DictionaryApp
{
    private Tracker analyticsTracker = null;
    
    @Override
    public void onCreate()
    {
    	// init pub providers
    	AdManager.setProvider(new AdProviderImpl());
    	
    	Analytics.setSink(new GoogleAnalyticsSink());
    	
        super.onCreate();
        initTracker();
        connectTapjoy();
        initPlaceholder();
        initBribetra();
        initMillennial();
    }

    @Override
	protected void attachBaseContext(Context base)
    {
		super.attachBaseContext(base);
		// MultiDex has to be installed here, in attachBaseContext, before classes from secondary
		// dex files are used.
		MultiDex.install(this);
	}
    
    private void connectTapjoy()
    {
    	try
    	{
    		Hashtable<String,String> connectFlags=new Hashtable<String,String>();
    		// Turns on SDK logging for the connection.
    		connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
    		
    		// connect to the Tapjoy servers
    		Tapjoy.connect(getApplicationContext(), getString(R.string.TAPJOY_ID), connectFlags, new TJConnectListener() 
    		{
                @Override
                public void onConnectSuccess()
                {
                    Log.d("NGHS_DICO", "tjload ok");
                }
                
                @Override
                public void onConnectFailure()
                {
                    Log.d("NGHS_DICO", "tjload ko");
                }
            });
    	}
        catch (Throwable t)
    	{
    		t.printStackTrace();
    	}
    }
    
    private void initPlaceholder()
    {
    }
    
    private void initTracker()
    {
        try
    	{
            // Builds the tracker eagerly at startup rather than on first use.
            getTracker();
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    	}
    }
    
    private void initBribetra()
	{
    	try
    	{
			com.bribetra.sdk.a_2.a("YOUR_BRIBETRA_APP_KEY");
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    	}
	}
    
    private void initMillennial()
   	{
       	try
       	{
       		// The Millennial SDK is started only on API 16 and later.
       		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
       		{
       			MMSDK.initialize(this);
       		}
       	}
       	catch (Throwable t)
       	{
       		t.printStackTrace();
       	}
   	}
    
    /**
     * Synchronized so that concurrent first calls create a single tracker. Local hits are
     * dispatched every 300 seconds.
     */
    synchronized Tracker getTracker()
    {
        if (analyticsTracker == null)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analyticsTracker = analytics.newTracker(R.xml.ga_tracker);
            analytics.setLocalDispatchPeriod(300);
        }
        return analyticsTracker;
    }
}
