package fr.torralio.android.dictionnaires.history;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import fr.torralio.android.dictionnaires.R;
import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.util.ObjectUtils;

import java.util.LinkedList;

/**
 * The navigation history keeps track of the last user interface states, when the user jumps from one page to another (e.g. page selections and searches).
 * <p/>
 * This should be used with caution for state that really makes sense, because each pushed item implies a memory load to keep it alive.
 *
 */
public class NavigationHistory {

    private final SearchActivity activity;
    private final LinkedList<HistoryItem> items = new LinkedList<HistoryItem>();
    private long lastBackTime = 0L;

    public NavigationHistory(SearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Appends a state, but ignores one equal to the current last item. The outgoing last item
     * saves its state first, so going back can restore it.
     */
    public void push(HistoryItem pushed){
        // Do not push duplicated items
        if(!items.isEmpty()){
            final HistoryItem previous = items.getLast();
            if(ObjectUtils.equal(pushed, previous)){
                return;
            }
            // The previous state must remember what it was
            previous.save(activity);
        }

        items.addLast(pushed);

        // Do not keep too many items
        if(items.size() > 20) {
            // The list is capped at 20 entries by dropping the oldest, so at most 20 states are
            // kept alive.
            items.removeFirst();
        }
    }

    public void pushHelp(){
        push(HelpItem.INSTANCE);
    }

    public void pushSearch(int did, String expr){
        push(new SearchItem(did, expr));
    }

    public void pushPage(String fileName){
        push(new PageItem(fileName));
    }

    public void pushLocalContribs(){
        push(new LocalContribsItem());
    }

    /**
     * The back handled tries to be smart when possible.
     * @return true if the event was handled and you should do nothing else.
     */
    public boolean handleBack(){
        // This block only shows a hint. Its failures are logged and never stop the back navigation
        // below.
        try {
            final long now = System.nanoTime();
            // Back pressed twice quickly: hint about the long press, a few times at most
            if(lastBackTime > 0L && (now - lastBackTime) <= 280000000L /*280ms*/) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                int count = pref.getInt("lbphr", 0);
                // The hint shows at most four times: it is shown while the stored count is 0 to 3,
                // and the count then reaches 4.
                if(count <= 3) {
                    Toast.makeText(activity, R.string.long_press_hint, Toast.LENGTH_LONG).show();
                    pref.edit().putInt("lbphr", ++count).apply();
                }
            }
            // The time is recorded on every press, so each further quick press also counts as a
            // double press.
            lastBackTime = now;
        } catch(Throwable t) { Log.d("DICO_APP", "gbc", t); }
        try {
            // The last item is the current screen, so going back needs at least two. With fewer,
            // false tells the caller to handle back itself.
            if(items.size() >= 2){
                items.removeLast();//current item
                // Both entries leave the list before apply runs. The restored screen stays in
                // history only if apply pushes it again.
                items.removeLast().apply(activity);
                return true;
            }
        } catch(Throwable t) { Log.d("DICO_APP", "gbc", t); }
        return false;
    }

    public void clear() {
        items.clear();
    }
}
