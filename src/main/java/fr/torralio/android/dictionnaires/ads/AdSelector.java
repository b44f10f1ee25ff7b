/*
 * Chooses which app from a fixed set to promote in place of a failed ad. The constructor registers
 * each app with its icon, launcher activity and weight, and checks whether it is installed. It
 * then fills a rotation list in which every app that is not installed appears as many times as its
 * weight. pickAd draws one entry from that list, so the odds follow the weights. createView then
 * turns the chosen entry into a view inside a given parent.
 */
package fr.torralio.android.dictionnaires.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.torralio.android.dictionnaires.R;
import fr.torralio.android.util.FastRandom;

import java.util.List;
import java.util.Vector;

public class AdSelector {

    public static class AdNetwork {
        public int iconRes;
        public String packageName, activityName;
        public int weight;
        public boolean installed;
    }

    /**
     * The rotation capacity of 21 is the sum of all weights, 10+4+4+1+1+1, which is the list's
     * size when no app is installed.
     */
    private final Vector<AdNetwork> networks = new Vector<AdNetwork>(6), rotation = new Vector<AdNetwork>(21);

    public AdSelector(Context ctx) {
        addNetwork(ctx, R.drawable.icon, "fr.torralio.android.paid.dictionnaires", ".Search", 10);
        addNetwork(ctx, R.drawable.ad_cw, "fr.torralio.android.crosswords", ".GridSelectionActivity", 4);
        addNetwork(ctx, R.drawable.ad_avr, "fr.torralio.android.miser", ".MainActivity", 4);
        addNetwork(ctx, R.drawable.ad_dog_vision, "fr.torralio.android.cbs.dogvision", ".CBSMain", 1);
        final AdNetwork cb_enhancer = addNetwork(ctx, R.drawable.ad_cbe, "fr.torralio.android.cbs.enhancer", ".CBSMain", 1);
        final AdNetwork cbs = addNetwork(ctx, R.drawable.ad_cbs, "fr.torralio.android.cbs", ".CBSMain", 1);
        // An installed enhancer also removes the cbs entry from the rotation, even when cbs itself
        // is missing.
        if(cb_enhancer.installed) {
            cbs.installed = true;
        }
        // Example: with only the crosswords app installed, the rotation holds 17 entries, so the
        // first app is picked with odds 10/17.
        for(AdNetwork ad : networks) {
            if(!ad.installed) {
                rotation.ensureCapacity(rotation.size() + ad.weight);
                for(int i = 1; i <= ad.weight; ++i) {
                    rotation.add(ad);
                }
            }
        }
    }

    private AdNetwork addNetwork(Context ctx, int icon, String packageName, String activityName, int weight) {
        final AdNetwork ad = new AdNetwork();
        ad.iconRes = icon;
        ad.packageName = packageName;
        ad.activityName = activityName;
        ad.weight = weight;
        ad.installed = isInstalled(ctx, ad);
        networks.add(ad);
        return ad;
    }

    public static boolean isInstalled(Context ctx, AdNetwork network) {
        final PackageManager pm = ctx.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Set the component to be launched
        intent.setComponent(ComponentName.unflattenFromString(network.packageName + "/" + network.activityName));
        final List<?> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Installed means at least one activity matched that exact launcher component.
        return list.size() > 0;
    }

    public AdNetwork pickAd() {
        // Null when every app is installed; callers must handle it.
        if(rotation.size() == 0) {
            return null;
        }
        return rotation.elementAt(FastRandom.nextInt(rotation.size()));
    }

    /**
     * Returns the live list, not a copy.
     */
    public Vector<AdNetwork> getNetworks() {
        return networks;
    }

    public static View createView(Context ctx, AdNetwork selected, ViewGroup root, boolean fill) {
        // The entry whose icon is R.drawable.icon gets the no_ads_ad layout instead of a plain
        // image.
        if(selected.iconRes == R.drawable.icon) {
            return createNoAdsView(ctx, root);
        } else {
            return createImageView(ctx, selected.iconRes, root, fill);
        }
    }

    private static View createImageView(Context ctx, int resId, ViewGroup root, boolean fill) {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Without fill, the image is a 320x50 dp banner converted to pixels and truncated; at
        // density 2.0 that gives 640x100 px.
        final int width = (fill) ? ViewGroup.LayoutParams.FILL_PARENT : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, dm);
        final int height = (!fill) ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm) : ViewGroup.LayoutParams.FILL_PARENT;
        final ImageView img = new ImageView(ctx);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        root.addView(img, width, height);
        img.setImageResource(resId);
        return img;
    }

    public static View createNoAdsView(Context ctx, ViewGroup root) {
        final LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so that the parent's layout params apply, then added
        // explicitly at full width and wrapped height.
        final View vg = li.inflate(R.layout.no_ads_ad, root, false);
        root.addView(vg, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return vg;
    }
}
