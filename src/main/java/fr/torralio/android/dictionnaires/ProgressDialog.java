/*
 * Shows a modal progress dialog with a message, an optional ad banner and a Cancel button, and
 * keeps the screen on while it is up. The bar starts indeterminate. A message set before the
 * dialog is created is held in a field and applied once the view exists. Progress updates are
 * dropped until onCreate has built the bar, and dismiss hides the banner before closing.
 */
package fr.torralio.android.dictionnaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.res.R;

public class ProgressDialog extends AlertDialog {

    /**
     * Holds a message set before onCreate so it can be applied when the view is built.
     */
    private String message = null;
    private TextView messageView = null;
    private ProgressBar progressBar = null;
    private final Activity activity;
    private View adView = null;

    public ProgressDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.progress_dlg, null);
        messageView = (TextView) v.findViewById(R.id.message);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        if (message != null) {
            messageView.setText(message);
        }
        progressBar.setIndeterminate(true);

        adView = AdManager.createBanner(activity, true, AdManager.AdPlacement.PROGRESS);
        // The banner can be null, in which case the holder is collapsed with GONE so no empty
        // space is left.
        if (adView == null) {
            v.findViewById(R.id.ad_holder).setVisibility(View.GONE);
        } else {
            ((LinearLayout) v.findViewById(R.id.ad_holder)).addView(adView, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // AlertDialog builds its content and buttons in its own onCreate, so the view and the
        // button must be set before the super call at the end.
        setView(v);
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        v.setKeepScreenOn(true);
        super.onCreate(savedInstanceState);
    }

    public final void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void dismiss() {
        AdManager.hideView(adView);
        super.dismiss();
    }

    /**
     * A positive count switches the bar to determinate: setProgress(50, 200) sets max 200 and
     * shows 50, while setProgress(0, 200) goes back to indeterminate. A totalCount of zero or less
     * keeps the previous max.
     */
    public final void setProgress(int count, int totalCount) {
        // Null until onCreate runs, so earlier calls do nothing.
        if (progressBar != null) {
            if (count > 0) {
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                if (totalCount > 0) {
                    if (progressBar.getMax() != totalCount) {
                        progressBar.setMax(totalCount);
                    }
                }
                progressBar.setProgress(count);
            } else {
                progressBar.setIndeterminate(true);
            }
        }
    }
}
