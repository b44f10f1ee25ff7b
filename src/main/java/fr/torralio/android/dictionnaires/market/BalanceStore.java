package fr.torralio.android.dictionnaires.market;

import android.content.Context;

/**
 * Détient l'unique compteur d'emplacements de l'application.
 * <p>
 * Créé au premier appel, donc après AdManager.setProvider (le compteur lit alors si les publicités
 * sont actives).
 */
public final class BalanceStore {
    private static UsageCounter instance = null;


    private BalanceStore() {
    }


    public static synchronized UsageCounter getInstance(Context context) {
        if (instance == null) {
            instance = new UsageCounter(context.getApplicationContext());
        }
        return instance;
    }
}
