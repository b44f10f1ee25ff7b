package fr.torralio.android.dictionnaires.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.util.FastRandom;

import java.util.Random;

/**
 * Compteurs conservés dans les préférences.
 * <p>
 * Total = Primaire + Secondaire + Tertiaire + Excédent + 2
 * <p>
 * Chaque valeur est stockée sur 32 bits: les 16 bits de poids faibles valent la constante 39940,
 * la valeur se trouve dans les 16 bits de poids forts, et le tout est masqué par un générateur
 * initialisé avec l'identifiant de l'appareil. Une valeur mal encodée est lue comme zéro.
 */
public class UsageCounter {
    private final Random random = new Random();
    private long seed;
    private boolean unlimited;
    private int primary;
    private int secondary;
    private int tertiary;
    private int overflow;
    private int threshold;

    private static final String SP = "slm";
    /**
     * Key B holds the tertiary counter and key E the secondary one.
     */
    private static final String A = "a", B = "b", C = "c", D = "d", E = "e";


    // region // CYCLE DE VIE
    /**
     * Utilisable qu'une fois chargée une instance du contexte Android.
     *
     * @param context Contexte de l'application.
     */
    UsageCounter(Context context) {
        try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID is parsed as hexadecimal. A null value, non-hex text, or a 16-digit value
            // starting with 8 to f throws, and the fixed seed is used instead.
            seed = Long.parseLong(androidId, 16);
        } catch (Exception e) {
            seed = -6306769096830357292L;
        }
        unlimited = AdManager.getProvider() == null;

        loadState(context);
    }


    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }


    private void loadState(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        // Reseeding before reading reproduces the mask sequence of saveState. Keys must therefore
        // be read in the order they are written: A, B, C, D, E.
        random.setSeed(seed);
        // les nombres sont codés avec l'identifiant de l'appareil comme clé: des préférences
        // importées d'un autre appareil sont ramenées à zéro.
        primary = decodeValue(prefs.getInt(A, 0));
        tertiary = decodeValue(prefs.getInt(B, 0));
        overflow = decodeValue(prefs.getInt(C, 0));
        threshold = decodeValue(prefs.getInt(D, 0));
        secondary = decodeValue(prefs.getInt(E, 0));
    }


    private void saveState(Context context) {
        // This must use the same reseed and the same key order as loadState. Changing either makes
        // every stored value decode to zero.
        random.setSeed(seed);
        final SharedPreferences prefs = getPrefs(context);
        prefs.edit()
            .putInt(A, encodeValue(primary))
            .putInt(B, encodeValue(tertiary))
            .putInt(C, encodeValue(overflow))
            .putInt(D, encodeValue(threshold))
            .putInt(E, encodeValue(secondary))
            .apply();
    }


    private int decodeValue(int raw) {
        int result = random.nextInt() ^ raw;
        // 0x9c04 equals the 39940 written by encodeValue. Any other low half means the mask did
        // not match, and the value is read as zero.
        if ((0xffff & result) == 0x9c04) {
            // The unsigned shift keeps the result in 0..65535.
            return result >>> 16;
        } else {
            return 0;
        }
    }


    private int encodeValue(int raw) {
        // Only the low 16 bits of raw survive the shift, so values are stored modulo 65536. For
        // example, 5 becomes 5 << 16 | 39940 = 367620 before masking.
        return random.nextInt() ^ (raw << 16 | 39940);
    }
    // endregion


    // region // ACCESSEURS
    public final int getTertiary() {
        return tertiary;
    }


    public final int getSecondary() {
        return secondary;
    }


    /**
     * Somme des compteurs plus 2.
     *
     * @return Total, Integer.MAX_VALUE si sans limite.
     */
    public final int getTotal() {
        // With every counter at zero the total is 2.
        return unlimited ? Integer.MAX_VALUE : primary + secondary + tertiary + overflow + 2;
    }


    public final boolean isUnlimited() {
        return unlimited;
    }
    // endregion


    // region // MODIFICATEURS
    /**
     * Ajoute une valeur au compteur primaire.
     *
     * @param context Context Android.
     */
    public final void addPrimary(Context context, int value) {
        primary += value;
        saveState(context);
    }


    /**
     * Définit la valeur du compteur secondaire.
     *
     * @param context Context Android.
     * @param value   La nouvelle valeur.
     */
    public final void setSecondary(Context context, int value) {
        secondary = value;
        saveState(context);
    }


    /**
     * Définit la valeur du compteur tertiaire.
     *
     * @param context Context Android.
     * @param value   La nouvelle valeur.
     */
    public final void setTertiary(Context context, int value) {
        tertiary = value;
        saveState(context);
    }


    /**
     * Retourne le seuil enregistré.
     *
     * @return Seuil.
     */
    public final int getThreshold() {
        return threshold;
    }


    /**
     * Retourne l'écart restant entre le total et le seuil.
     *
     * @return Le reste du compteur, Integer.MAX_VALUE si sans limite.
     */
    public final int getRemaining() {
        // Unlimited returns before getTotal() - threshold is computed.
        return unlimited ? Integer.MAX_VALUE : FastRandom.maxInt(0, getTotal() - threshold);
    }


    /**
     * Définit le seuil.
     *
     * @param context Context d'enregistrement.
     * @param value   Seuil.
     */
    public final void setThreshold(Context context, int value) {
        threshold = value;

        // la valeur excédentaire est calculée à la première définition
        final int total = getTotal();
        // Overflow is only set while it is still zero. For example, total 10 and threshold 15 give
        // overflow 5, so the total then equals the threshold. Later thresholds leave it unchanged,
        // and when unlimited the condition never holds.
        if (overflow == 0 && threshold > total) {
            overflow = threshold - total;
        }

        saveState(context);
    }
    // endregion
}
