/*
 * Two-step directory selection: build an intent to launch a picker, then turn its result intent
 * into a filesystem path.
 */
package fr.torralio.android.dictionnaires.f;

import android.app.Activity;
import android.content.Intent;

public interface DirectoryPicker
{
	public Intent createIntent(Activity a, String startPath);
	public String parseResult(Activity a, Intent data);
}
