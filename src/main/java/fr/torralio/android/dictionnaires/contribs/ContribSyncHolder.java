/*
 * Creates a single ContribSync on first use and gives access to it and to its pending-contribution
 * store.
 */
package fr.torralio.android.dictionnaires.contribs;

public class ContribSyncHolder {

    private static ContribSync instance;

    public static ContribSync getInstance() {
        if (instance == null) {
            instance = new ContribSync();
        }
        return instance;
    }

    public static PendingContribDatabase getStore() {
        return getInstance().getStore();
    }
}
