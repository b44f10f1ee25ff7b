/*
 * Tracks the contributions shown for the current entry and drives the edit button that opens
 * ContribEditor. resetContribs clears the state, and each addContrib call collects contributor
 * names for the licence line and remembers the user's own last definition. bindDictionary or
 * restoreState record the dictionary and word, and openEditor sends them with request code 501.
 * When the editor returns OK, onEditorResult re-runs the same search.
 */
package fr.torralio.android.dictionnaires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.contribs.PendingContribDatabase;
import fr.torralio.android.dictionnaires.panels.HomePanel;
import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.util.ListUtils;
import fr.torralio.android.util.StringUtils;

import java.util.HashSet;

public class ContribEditHandler implements View.OnClickListener {
  private final SearchActivity activity;
  private final ImageButton editButton;
  /**
   * A set, so a contributor named on several definitions appears once in the licence text; the
   * joined order follows HashSet iteration.
   */
  private final HashSet<String> selectedContribs = new HashSet<String>();
  private String lastContrib;
  private int dictionaryId;
  private String currentWord;

  public ContribEditHandler(final SearchActivity activity) {
    this.activity = activity;

    editButton = (ImageButton) activity.findViewById(R.id.edit_btn);
    editButton.setOnClickListener(this);
  }

  /**
   * The db argument is not used; only the last definition and the collected names are cleared.
   */
  void resetContribs(DictionaryDatabase db) {
    lastContrib = null;
    selectedContribs.clear();
  }

  void addContrib(DictionaryDatabase db, String word, String def, final String contribKey) {
    final String contrib;
    // Key "::la" stores def as lastContrib, later passed to the editor as "def", and credits the
    // user's own contributor name. "::ba" credits nobody, and any other key is used as the
    // contributor's name, or the default name if empty.
    if ("::la".equals(contribKey)) {
      lastContrib = def;
      contrib = AppUtils.getContribName(activity);
    }
    else if ("::ba".equals(contribKey))
      contrib = null;
    else {
      contrib = AppUtils.nameOrDefault(activity, contribKey);
    }
    // The null from "::ba" and any empty name are skipped here.
    if (!StringUtils.isEmpty(contrib))
      selectedContribs.add(contrib);
  }

  public String getLicenseText() {
    return selectedContribs.isEmpty() ? "" : activity.getString(R.string.contrib_lic, ListUtils.join(selectedContribs, ", "));
  }

  void bindDictionary(DictionaryInfo currentDictionary, String q) {
    updateEditButtonVisibility(q);
    dictionaryId = currentDictionary.getId();
    currentWord = q;
  }

  /**
   * Only lastContrib is saved; the caller of restoreState passes the dictionary id and word back
   * in.
   */
  public void saveState(Bundle state) {
    state.putString("cdh_lastContrib", lastContrib);
  }

  public void restoreState(int dicId, String query, Bundle s) {
    // With a null query nothing is restored and the fields keep their earlier values. Otherwise
    // the bundle must be non-null.
    if (query != null) {
      updateEditButtonVisibility(query);
      dictionaryId = dicId;
      currentWord = query;
      lastContrib = s.getString("cdh_lastContrib");
    }
  }

  void hideEditButton() {
    editButton.setVisibility(View.GONE);
  }

  private void updateEditButtonVisibility(String q) {
    // Queries with wildcards, as judged by DictionaryDatabase.hasWildcards, hide the button.
    editButton.setVisibility(DictionaryDatabase.hasWildcards(q) ? View.GONE : View.VISIBLE);
  }

  public void openEditor() {
    // The pending store is opened on demand. An open failure is only logged, and the isOpen check
    // that follows then shows contrib_error.
    final PendingContribDatabase store = ContribSyncHolder.getStore();
    try {
      if (!store.isOpen())
        store.open(activity);
    }
    catch (Exception e) {
      Log.d("NGHS_DICO", "ew", e);
    }
    if (!store.isOpen())
      Toast.makeText(activity, R.string.contrib_error, Toast.LENGTH_SHORT).show();
    else if (!StringUtils.isEmpty(currentWord) && currentWord.length() <= 64) {
      final Intent i = new Intent(activity, ContribEditor.class);
      i.putExtra("dicid", dictionaryId);
      i.putExtra("dicname", DictionaryManagerHolder.dicNameOf(dictionaryId));
      i.putExtra("word", currentWord);
      i.putExtra("def", lastContrib);
      // 501 is the request code that onEditorResult checks.
      activity.startActivityForResult(i, 501);
    }
    else
      Toast.makeText(activity, R.string.contrib_invalid_entry, Toast.LENGTH_SHORT).show();
  }

  public void onEditorResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 501 && resultCode == Activity.RESULT_OK) {
      // The history skip is requested first, so it is already in place when
      // selectDictionaryWithQuery runs.
      final HomePanel drawer = activity.getDrawerHelper();
      if (drawer != null)
        drawer.skipNextHistory();
      activity.selectDictionaryWithQuery(dictionaryId, currentWord);
    }
  }

  @Override
  public void onClick(View v) {
    openEditor();
  }
}
