package fr.torralio.android.dictionnaires.market;

/**
 * Détient l'unique générateur d'icones des dictionnaires (son cache est partagé par tous les écrans).
 */
public final class MarketBadgeDrawer {
    private static final IconRenderer iconRenderer = new IconRenderer();


    private MarketBadgeDrawer() {
    }


    public static IconRenderer getIconRenderer() {
        return iconRenderer;
    }
}
