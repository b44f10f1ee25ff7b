/*
 * Builds a DictionaryServer from the mirror list and push URL in resources and the shared
 * DictionaryManager.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.content.Context;

import fr.torralio.android.dictionnaires.res.R;

public class ServerFactory {
	public static DictionaryServer create(Context appCtx) {
		final String[] mirrors = appCtx.getResources().getStringArray(R.array.server_dl_mirrors);
		return new DictionaryServer(mirrors, appCtx.getString(R.string.server_push_url), DictionaryManagerHolder.getManager(appCtx));
	}
}
