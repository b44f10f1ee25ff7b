package fr.torralio.android.dictionnaires.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;

import fr.torralio.android.dictionnaires.bookmarks.DicoGroup;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.util.StringUtils;
import fr.torralio.android.util.ViewUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Générateur d'icones pour la représentation des dictionnaires.
 */
public class IconRenderer {
    /**
     * Shared by all instances. A stroke width of 0 draws a one-pixel hairline at any scale, so
     * borders stay thin on dense screens.
     */
    private static final Paint strokePaint = new Paint();
    /**
     * The limit is 4 MiB counted in bytes, not entries. For example, a 164x122 ARGB_8888 bitmap
     * counts 80,032 bytes.
     */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return BitmapCompat.getAllocationByteCount(value);
        }
    };


    static {
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(0f);
        strokePaint.setStyle(Paint.Style.STROKE);
    }


    IconRenderer() {
    }


    // region // API PUBLIC
    public Drawable createEntryDrawable(Context context, DictionaryInfo entry, boolean reduced) {
        // Wraps the cached bitmap itself, so drawables for the same pair share one Bitmap.
        return new BitmapDrawable(context.getResources(), renderEntryBitmap(context, entry, reduced));
    }


    public Drawable createDictionaryDrawable(Context context, DicoGroup group) {
        return new BitmapDrawable(context.getResources(), renderDictionaryBitmap(context, group));
    }


    public Bitmap renderEntryBitmap(Context context, DictionaryInfo entry, boolean reduced) {
        return renderFlagPair(context, entry.getLangFrom(), entry.getLangTo(), reduced);
    }


    /**
     * Crée un bitmap contenant un seul drapeau quand les deux langues sont identiques,
     * et deux drapeaux partiellement superposés sinon.
     * <p>
     * Les bitmaps seront retaillés pour correspondre à la résolution de l'appareil.
     *
     * @param from            Code de la langue source.
     * @param to              Code de la langue cible.
     * @param reduced Vrai pour une vignette réduite, faux pour la taille normale.
     *
     * @return Bitmap directement prête à dessiner, ou null si un des codes manque.
     */
    public Bitmap renderFlagPair(Context context, String from, String to, boolean reduced) {
        // The key separates reduced and full sizes and keeps the order of the codes, so "en:fr"
        // and "fr:en" are cached apart.
        final String cacheKey = (reduced ? "SD" : "BD") + from + ":" + to;

        Bitmap result = bitmapCache.get(cacheKey);
        if (result == null) {
            // Checked after the cache lookup, so nothing is ever cached for a missing code.
            if (to == null || from == null) {
                return null;
            }
            // facteur d'échelle: vignette réduite ou taille normale, selon la densité de l'écran
            final float unit = (reduced ? 0.29268292f : 1f) * context.getResources().getDisplayMetrics().density;

            // On créé le bitmap final
            result = Bitmap.createBitmap(
                (int) (82 * unit),
                (int) (61 * unit),
                Bitmap.Config.ARGB_8888
            );

            // Canvas pour le dessin
            final Canvas canvas = new Canvas(result);
            // Clears to fully transparent so that areas outside the flags show whatever is behind
            // the icon.
            canvas.drawColor(Color.TRANSPARENT);

            // on pose les drapeaux
            final float top = 2 * unit;
            // Offsets are in units. At density 2 and full size, the canvas is 164x122 px and the
            // first flag starts at (6, 4) px.
            final float left = 3 * unit;
            if (to.equals(from)) {
                // les 2 langues sont identiques, dessin simple
                drawBitmapWithBorder(canvas, scaleToWidth(loadFlag(context, from), (int) (76 * unit)), left, top);
            } else {
                // deux drapeaux
                drawBitmapWithBorder(canvas, scaleToWidth(loadFlag(context, from), (int) (56 * unit)), left, top);
                // The second flag starts at (23, 17) units and is 56 units wide. Both layouts
                // therefore end at 79 of the 82-unit width.
                drawBitmapWithBorder(canvas, scaleToWidth(loadFlag(context, to), (int) (56 * unit)), 26 * unit - left, 19 * unit - top);
            }

            // Callers receive this cached instance and share it with later calls.
            bitmapCache.put(cacheKey, result);
        }

        return result;
    }


    /**
     * Créé une icone générique pour le groupe indiqué.
     *
     * @param context Contexte de travail.
     * @param group   Groupe à afficher.
     *
     * @return Bitmap correspondant au groupe, ou null si aucune langue n'est connue.
     */
    public Bitmap renderDictionaryBitmap(Context context, DicoGroup group) {
        // The main language wins, and the language common to the group is only the fallback.
        String code = group.getMainLang();
        if (StringUtils.isEmpty(code)) {
            code = group.commonLanguage();
        }
        if (!StringUtils.isEmpty(code)) {
            // Passing the same code twice yields a single, reduced flag.
            return renderFlagPair(context, code, code, true);
        } else {
            return null;
        }
    }
    // endregion


    // region // SUPPORT
    /**
     * Dessine une bitmap avec un trait noir autour.
     *
     * @param canvas Canvas de travail.
     * @param bitmap Bitmap à superposer.
     * @param x      Coordonnées.
     * @param y      Coordonnées.
     */
    private static void drawBitmapWithBorder(Canvas canvas, Bitmap bitmap, float x, float y) {
        canvas.drawBitmap(bitmap, x, y, null);
        // The border is drawn after the bitmap so it sits over the flag's edge. For the second
        // flag it also outlines it where it overlaps the first.
        canvas.drawRect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight(), strokePaint);
    }


    /**
     * Redimensionne une image en largeur si besoin.
     *
     * @param source Image d'origine (null générera null).
     * @param width  Nouvelle largeur.
     *
     * @return Image à la bonne taille, ou null si source était null.
     */
    private static Bitmap scaleToWidth(Bitmap source, int width) {
        if (source == null) {
            return null;
        } else if (source.getWidth() == width) {
            // Returns the same instance when the width already matches, avoiding a scaled copy.
            return source;
        } else {
            return ViewUtils.scaleBitmap(source, width);
        }
    }


    /**
     * Charge une image de drapeau à partir des assets et du code de la langue demandée.
     * <ul> En cas d'échec, utilise un drapeau par défaut.</ul>
     * <ul> Si le drapeau par défaut n'est pas trouvé, renvoie null.</ul>
     *
     * @param isoCode Code de la langue.
     *
     * @return drapeau, ou null si aucun n'a pu être chargé.
     */
    private static Bitmap loadFlag(Context context, String isoCode) {
        Bitmap result;

        // Essaie de charger le drapeau demandé
        try {
            result = openFlagBitmap(context, isoCode);
        } catch (Exception e) {
            // En cas d'échec, on charge le drapeau par défaut
            try {
                // Any exception on the requested code, such as an unknown asset, falls back to the
                // "un" flag.
                result = openFlagBitmap(context, "un");
            } catch (Exception e2) {
                result = null;
            }
        }

        return result;
    }


    /**
     * Ouvre un drapeau depuis le canal Asset.
     *
     * @param isoCode Code du drapeau.
     *
     * @return Le bitmap du drapeau.
     *
     * @throws IOException en cas d'échec de lecture depuis les assets.
     */
    private static Bitmap openFlagBitmap(Context context, String isoCode) throws IOException {
        // Flags are read from assets at bitmap/<code>.png, so the code must match the file name
        // exactly.
        InputStream in = context.getAssets().open("bitmap/" + isoCode + ".png");
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
    // endregion
}
