/*
 * Drives the text-to-speech panel of the search activity: it checks for voice data, creates the
 * speech engine, lists its voices in a spinner and reads the selected definition aloud.
 * checkTtsData starts the platform check for a result. onTtsResult then either creates the engine
 * or opens the installer. The engine's init callback runs initTts, which fills the language list
 * and only then marks the controller enabled and shows the panel. Long text is split into chunks
 * held in pendingChunks and spoken one at a time as each utterance completes. initViews must run
 * before initTts fills the spinner.
 */
package fr.torralio.android.dictionnaires;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.dictionnaires.bookmarks.LocaleLoader;
import fr.torralio.android.util.FastRandom;
import fr.torralio.android.util.StringListAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TtsController  {

    /**
     * Group 1 takes the word after the first hyphen; group 2 takes the leading word when there is
     * no hyphen. A word stops at a space, a parenthesis or a hyphen. For example, "French-English
     * (full)" gives "English" and "Latin (classic)" gives "Latin".
     */
    private static final Pattern LANGUAGE_PATTERN = Pattern.compile("(?:[^-]*-([^ \\(-]+).*)|(?:([^ \\(-]+).*)");
    private final SearchActivity activity;
    private boolean enabled = false;
    /**
     * Remaining parts of a long text, taken from the front by the utterance-completed callback.
     */
    private final LinkedList<String> pendingChunks = new LinkedList<>();
    private TextToSpeech tts;
    private Spinner languageSpinner;
    private ImageView ttsButton;
    private StringListAdapter<CharSequence> languageAdapter;

    TtsController(SearchActivity activity){
        this.activity = activity;
    }

    void initViews(Bundle savedInstanceState) {
        ttsButton = (ImageView) activity.findViewById(R.id.ttsbtn);
        languageSpinner = (Spinner) activity.findViewById(R.id.ttslg);
        languageSpinner.setAdapter(languageAdapter = new StringListAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item));
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Always disables and hides the panel first. With userAction it launches the voice-data check
     * for a result under request code 4, which onTtsResult answers; without it the panel simply
     * stays off.
     */
    void checkTtsData(boolean userAction) {
        try {
            enabled = false;
            activity.findViewById(R.id.tts).setVisibility(View.GONE);
            if ( userAction ) {
                Intent checkIntent = new Intent();
                checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");

                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> handlers = pm.queryIntentActivities(checkIntent, 0);
                // When a handler exists, the intent is pointed at the first one found, so it is
                // sent as an explicit intent.
                if (handlers.size() > 0) {
                    ResolveInfo handler = handlers.get(0);
                    checkIntent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
                }

                activity.startActivityForResult(checkIntent, 4);
            }
        } catch ( Throwable ex ) {
            Log.w("NGHS_DICO","showErr",ex);
            activity.showMessageDialog(ex.getMessage());
        }
    }

    /**
     * Reruns the check only when enabled is true, for example after restoreState read true;
     * otherwise it just hides the panel.
     */
    void recheckTtsData() {
        checkTtsData(enabled);
    }

    /**
     * When enabled, this hides and disables the panel. When disabled, it starts the check, and the
     * panel is enabled only after the engine and its locale list load.
     */
    void toggleTts() {
        checkTtsData(!enabled);
    }

    void onTtsResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            // Any other result code is treated as missing data, so the installer is opened
            // instead.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // An engine from an earlier check is released before it is replaced.
                shutdownTts();
                // onInit can arrive later; initTts then uses the engine stored in the tts field
                // here.
                tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            initTts();
                        } else {
                            activity.postErrorDialog(activity.getString(R.string.error_ttsfailed));
                        }
                    }
                });
            } else {
                try {
                    Intent i = new Intent();
                    i.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                    activity.startActivity(i);
                } catch (Throwable ex) {
                    Log.w("NGHS_DICO", "ttsRes", ex);
                    activity.showMessageDialog(activity.getString(R.string.error_ttsfailed));
                }
            }
        }
    }

    private void initTts(){
        try {
            // The callback may come off the UI thread, so the icon update and pendingChunks work
            // are posted to the UI thread.
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty queue means the last chunk has finished, so the play icon
                            // comes back; otherwise the next chunk is spoken.
                            if ( pendingChunks.isEmpty() ) {
                                ttsButton.setImageResource(AppUtils.resolveThemeAttr(activity, R.attr.action_play));
                            } else {
                                speak(pendingChunks.pop());
                            }
                        }
                    });
                }
            });
            LocaleLoader.loadLocales(tts, new LocaleLoader.LocaleCallback() {
                @Override
                public void onError(String message) {
                    activity.postErrorDialog(message);
                }

                @Override
                public void onLoaded(final Vector<Locale> locales) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // With no voices, an error is shown, the panel stays hidden and
                                // enabled stays false.
                                if (locales.size() == 0) {
                                    activity.showMessageDialog(activity.getString(R.string.error_ttsfailed));
                                } else {
                                    languageAdapter.clear();
                                    // Each label is the display name, plus the country if there is
                                    // one, plus the English name when it differs. On a French
                                    // device, German in Germany becomes "allemand (Allemagne,
                                    // German)"; on an English device the label is "English (United
                                    // States)".
                                    for (Locale l : locales) {
                                        String displayLanguage = l.getDisplayLanguage();
                                        String englishLanguage = l.getDisplayLanguage(Locale.ENGLISH);
                                        if (displayLanguage.equalsIgnoreCase(englishLanguage)) {
                                            if (l.getDisplayCountry().length() > 0) {
                                                languageAdapter.add(displayLanguage + " (" + l.getDisplayCountry() + ")");
                                            } else {
                                                languageAdapter.add(displayLanguage);
                                            }
                                        } else {
                                            if (l.getDisplayCountry().length() > 0) {
                                                languageAdapter.add(displayLanguage + " (" + l.getDisplayCountry() + ", " + englishLanguage + ")");
                                            } else {
                                                languageAdapter.add(displayLanguage + " (" + englishLanguage + ")");
                                            }
                                        }
                                    }
                                    ttsButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            togglePlayback();
                                        }
                                    });
                                    activity.findViewById(R.id.tts).setVisibility(View.VISIBLE);
                                    enabled = true;
                                    ttsButton.setImageResource(AppUtils.resolveThemeAttr(activity, R.attr.action_play));
                                    selectBestLanguage();
                                }
                            } catch (NullPointerException ex) {
                                Log.w("NGHS_DICO", "Search::initTTS()", ex);
                            } catch (Throwable ex) {
                                Log.w("NGHS_DICO", "showErr", ex);
                                activity.postErrorDialog(ex.getMessage());
                            }
                        }
                    });
                }
            });
        } catch ( Throwable ex ) {
            Log.w("NGHS_DICO", "showErr", ex);
            activity.postErrorDialog(ex.getMessage());
        }
    }

    /**
     * While speaking, this stops and shows the play icon. Otherwise the current definition is
     * spoken in the chosen language and the icon switches to stop.
     */
    private void togglePlayback() {
        try {
            if ( tts.isSpeaking() ) {
                stopSpeaking();
                ttsButton.setImageResource(AppUtils.resolveThemeAttr(activity, R.attr.action_play));
            } else {
                final CharSequence newText = activity.getSelectedDefinitionText();
                // Relies on spinner positions matching LocaleLoader's order, since the adapter
                // gets one entry per loaded locale in that order.
                final Locale locale = LocaleLoader.getLocale(languageSpinner.getSelectedItemPosition());
                tts.setLanguage(locale);

                // Clears leftover chunks of an earlier text before the new text is queued.
                stopSpeaking();
                speakInChunks(newText.toString());
                ttsButton.setImageResource(AppUtils.resolveThemeAttr(activity, R.attr.action_stop));
            }
        } catch (Throwable t) {
            activity.postErrorDialog(t.getMessage());
        }
    }

    /**
     * Uses 4000 below API 18 or when the platform call throws, then passes 1000 and half that
     * value to FastRandom.minInt.
     */
    private int getMaxInputLength() {
        int maxInputLength = 4000;
        try {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                maxInputLength = TextToSpeech.getMaxSpeechInputLength();
            }
        } catch ( Throwable ignored ) {}
        return FastRandom.minInt(1000, maxInputLength / 2);
    }

    /**
     * The queue is cleared before stop so a later completion callback finds no old chunk to speak.
     */
    private void stopSpeaking() {
        pendingChunks.clear();
        if ( tts != null ) {
            tts.stop();
        }
    }

    /**
     * Text within the limit is spoken whole. Longer text is cut every maxChars, and each cut is
     * pushed forward to the next whitespace so words stay intact; every chunk after the first
     * begins with that whitespace. A run with no whitespace makes a chunk longer than maxChars.
     */
    private void speakInChunks(String txt) {
        final int maxChars = getMaxInputLength();
        final int len = txt.length();
        if ( len > maxChars ) {
            for(int pos = 0; ; ){
                int end = FastRandom.minInt(len, pos + maxChars);
                // need to split at a space
                while(end < len && !Character.isWhitespace(txt.charAt(end))){end++;}
                pendingChunks.add(txt.substring(pos, end));
                if ( end >= len ) {
                    break;
                }
                pos = end;
            }
            // Only the first chunk is spoken now; the rest follow from the completion listener.
            speak(pendingChunks.pop());
        } else {
            speak(txt);
        }
    }

    void speak(String txt) {
        // An utterance id is set because the completion listener is called only for utterances
        // that carry one; QUEUE_FLUSH drops anything still queued in the engine.
        final HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id1");
        tts.speak(txt, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * Selects the first spinner entry whose lower-cased label contains the language word from the
     * dictionary label; for example, "english" matches "English (United States)". With no match
     * the selection is kept, and nothing happens until the panel is enabled.
     */
    void selectBestLanguage() {
        if (enabled) {
            try {
                final Locale l = Locale.getDefault();
                final Matcher m = LANGUAGE_PATTERN.matcher(activity.getCurrentDicLabel());

                if (m.find()) {
                    String language = m.group(1);
                    if (language == null) {
                        language = m.group(2);
                    }
                    String lowerLanguage = language.toLowerCase(l);
                    final int n = languageAdapter.getCount();
                    for (int i = 0; i < n; i++) {
                        if (languageAdapter.getItem(i).toString().toLowerCase(l).contains(lowerLanguage)) {
                            languageSpinner.setSelection(i);
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w("NGHS_DICO", "Search::selectBestTTSForCurrentDic()", t);
            }
        }
    }

    void stopPlayback() {
        try {
            stopSpeaking();
            ttsButton.setImageResource(AppUtils.resolveThemeAttr(activity, R.attr.action_play));
        } catch ( Throwable ex ) {
            Log.w("NGHS_DICO", "stop", ex);
        }
    }

    void shutdownTts() {
        try {
            if(tts != null) {
                tts.shutdown();
            }
        } catch ( Throwable ex ) {
            Log.w("NGHS_DICO", "shutdown", ex);
        }
    }

    /**
     * Only the flag is stored; restoreState does not start the engine, which still needs
     * recheckTtsData.
     */
    void saveState(SharedPreferences.Editor ed) {
        ed.putBoolean("showTTS", enabled);
    }

    void restoreState(SharedPreferences prefs) {
        enabled = prefs.getBoolean("showTTS", false);
    }
}
