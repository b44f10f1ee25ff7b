/*
 * Builds, on a background thread, the list of locales whose country is supported by a TextToSpeech
 * engine, and keeps it in a static field that getLocale indexes. The class lock is held from the
 * reset to the end of collection, so getLocale waits for a load already under way; collectLocales
 * skips work when the list is set, which is why loadLocales clears it first.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.Vector;

/**
 * Helper loading TTS locales.
 */
public class LocaleLoader {
    private static Vector<Locale> locales = null;

    public static interface LocaleCallback{
        void onLoaded(Vector<Locale> locs);
        void onError(String error);
    }

    // Waits for a load under way, which holds the class lock from its reset to its result.
    public static synchronized Locale getLocale(int id){
        // id is an index into the list from the last completed load.
        return locales.elementAt(id);
    }

    public static void loadLocales(final TextToSpeech tts, final LocaleCallback callback){
        new Thread(){
            @Override
            public void run() {
                try{
                    final Vector<Locale> loaded;
                    synchronized (LocaleLoader.class) {
                        locales = null;
                        collectLocales(tts);
                        loaded = locales;
                    }
                    if(callback != null){
                        // Runs on the loader thread, not the UI thread; with a null engine the
                        // list stays null and null is passed.
                        callback.onLoaded(loaded);
                    }
                }catch(final Throwable er){
                    if(callback != null){
                        callback.onError(er.getMessage());
                    }
                }
            }
        }.start();
    }

    private static synchronized void collectLocales(TextToSpeech tts) {
        if(locales == null && tts != null){
            Locale[] locs = Locale.getAvailableLocales();
            Vector<Locale> tmp = new Vector<Locale>();
            for(Locale l : locs){
                try{
                    int ret = tts.isLanguageAvailable(l);
                    // Only locales supported down to country or variant are kept; a language-only
                    // match is dropped.
                    if(ret == TextToSpeech.LANG_COUNTRY_AVAILABLE || ret == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE){
                        tmp.add(l);
                    }
                }catch(Throwable er){
                }
            }
            locales = tmp;
        }
    }

}
