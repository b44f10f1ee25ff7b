/*
 * Keeps one DictionaryManager for the process, created by the first getManager call; later calls
 * only hand it the new context. dicNameOf returns "?" when no manager exists yet or the lookup
 * throws.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.content.Context;
import android.util.Log;

public class DictionaryManagerHolder {
    private static DictionaryManager manager = null;
    public static DictionaryManager getManager(Context context) {
        if (manager == null)
            manager = new DictionaryManager(context);
        else
            manager.setContext(context);
        return manager;
    }

    public static DictionaryManager peekManager() {
        return manager;
    }

    public static String dicNameOf(int id) {
        try {
            if (manager != null)
                return manager.getDicName(id);
        } catch (Exception ex) {
            Log.d("NGHS_DICO", "DMH::gdN", ex);
        }
        return "?";
    }
}
