/*
 * Handles taps on result text by reading the URLSpan at the current selection and acting on its
 * prefix. "see:" starts a search for the rest of the URL, and "rep:" asks for confirmation before
 * reporting a note on the numbered dictionary. Failures anywhere in the click path are logged.
 */
package fr.torralio.android.dictionnaires;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fr.torralio.android.dictionnaires.bookmarks.ServerFactory;
import fr.torralio.android.dictionnaires.res.R;

public class ReportLinkListener implements View.OnClickListener {
  private final SearchActivity activity;

  ReportLinkListener(SearchActivity searchActivity) {
    activity = searchActivity;
  }

  @Override
  public void onClick(View v) {
    try {
      if (v instanceof TextView) {
        final TextView tv = (TextView) v;
        final CharSequence text = tv.getText();
        if (text instanceof Spanned) {
          // The selection bounds locate the tapped span, and only the first span found is used.
          final int selStart = tv.getSelectionStart(), selEnd = tv.getSelectionEnd();
          final URLSpan[] spans = ((Spanned) text).getSpans(selStart, selEnd, URLSpan.class);
          if (spans != null && spans.length > 0) {
            final String url = spans[0].getURL();
            if (url.startsWith("see:")) {
              activity.postSearchText(url.substring("see:".length()));
            }
            else if (url.startsWith("rep:")) {
              // For example, "rep:12" reports dictionary 12. A non-numeric suffix throws
              // NumberFormatException, which the catch below logs.
              showReportDialog(Integer.parseInt(url.substring("rep:".length())));
            }
          }
        }
      }
    }
    catch (Throwable t) {
      Log.d("NGHS_DICO", "oc", t);
    }
  }

  void showReportDialog(final int dicId) {
    new AlertDialog.Builder(activity)
            .setTitle(R.string.contrib_report_title)
            .setMessage(R.string.contrib_report_confirm)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The thanks toast is shown as soon as reportNote returns.
                ServerFactory.create(activity).reportNote(dicId);
                Toast.makeText(activity, R.string.thanks, Toast.LENGTH_SHORT).show();
              }
            })
            .setNegativeButton(R.string.no, null)
            .show();
  }
}
