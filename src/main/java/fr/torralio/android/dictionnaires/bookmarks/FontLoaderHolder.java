/*
 * Lazily creates one shared FontLoader; only the first call's context is used.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.content.Context;

public class FontLoaderHolder {
    private static FontLoader instance = null;

    public static FontLoader getInstance(Context context) {
        if (instance == null)
            instance = new FontLoader(context);
        return instance;
    }
}
