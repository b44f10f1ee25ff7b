package fr.torralio.android.dictionnaires;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.util.HtmlUtils;
import fr.torralio.android.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CopyrightLinkHandler implements DialogInterface.OnClickListener, View.OnClickListener {
  /**
   * Matches http, https, ftp or ftps followed by "://" and every non-whitespace character after
   * it.
   */
  private static final Pattern linkPattern = Pattern.compile("(ht|f)tp(s?)\\:\\/\\/(\\S+)");
  private final SearchActivity activity;
  private final TextView copyrightView;
  private String copyrightText;
  private ArrayAdapter<String> linkAdapter;

  CopyrightLinkHandler(SearchActivity activity) {
    this.activity = activity;
    linkAdapter = null;

    copyrightView = (TextView) activity.findViewById(R.id.copyright);
    copyrightView.setVisibility(View.GONE);
    copyrightView.setOnClickListener(this);
  }

  final void hideCopyright() {
    linkAdapter = null;
    copyrightView.setVisibility(View.GONE);
  }

  final void showCopyright(final String copy) {
    linkAdapter = null;
    copyrightText = StringUtils.nullToEmpty(copy);
    copyrightView.setText(copyrightText.replace("http://", ""));
    copyrightView.setVisibility(View.VISIBLE);
  }

  final Typeface getCopyrightTypeface() {
    return copyrightView.getTypeface();
  }

  @Override
  public void onClick(View v) {
    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        final View ret = super.getView(position, convertView, parent);
        if (position == 0) {
          ((TextView) ret.findViewById(android.R.id.text1)).setText(HtmlUtils.toSpanned(getItem(position)));
        }
        return ret;
      }
    };
    linkAdapter = adapter;
    adapter.add("<small><b>" + copyrightView.getText().toString().replace("\n", "<br>") + "</b></small>");
    final Matcher m = linkPattern.matcher(copyrightText);
    // Each match becomes one row, in order, so a text with two URLs gives three rows.
    while (m.find())
      adapter.add(m.group());
    new AlertDialog.Builder(activity).setAdapter(adapter, this)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    try {
      // Row 0 is the header, so only rows 1 and up open a link and dismiss the dialog; tapping the
      // header leaves the dialog open.
      if (which > 0) {  //ignore click on text
        if (linkAdapter != null && which >= 0 && which < linkAdapter.getCount())
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkAdapter.getItem(which))));
        dialog.dismiss();
      }
    }
    catch (Exception e) {
      Log.d("NGHS_DICO", "cd", e);
    }
  }
}
