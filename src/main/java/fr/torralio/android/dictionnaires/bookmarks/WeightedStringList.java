/*
 * Holds strings with integer weights and draws them at random in proportion to weight through
 * pickIndex and pickRandom, with pickRandom also removing the drawn entry. Each add and removal
 * path, including the iterator's remove, keeps totalWeight equal to the sum of entry weights, and
 * pickIndex uses it as the range of its random draw. Plain add gives weight 1, and duplicate
 * strings are kept as separate entries.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import fr.torralio.android.util.FastRandom;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Vector;

public class WeightedStringList extends AbstractCollection<String> {
    private final Vector<WeightedEntry> entries;
    private int totalWeight;

    private static class WeightedEntry {
        int weight;
        String text;

        @Override
        public String toString() {
            return "|P(\"" + text + "\") = " + weight;
        }
    }

    @Override
    public boolean add(String text) {
        return addText(text);
    }

    public WeightedStringList() {
        entries = new Vector<>(2);
        totalWeight = 0;
    }

    /**
     * Copies the list of entries but shares the entry objects with the model. The two lists can
     * still change independently, since entries are never modified after being added.
     */
    public WeightedStringList(WeightedStringList model) {
        entries = new Vector<>(model.entries.size());
        entries.addAll(model.entries);
        totalWeight = model.totalWeight;
    }

    @Override
    public Iterator<String> iterator() {
        return new Iterator() {
            final Iterator<WeightedEntry> delegate = entries.iterator();
            WeightedEntry current = null;

            @Override
            public String next() {
                return nextText();
            }

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            public String nextText() {
                current = delegate.next();
                return current.text;
            }

            @Override
            public void remove() {
                // Keeps totalWeight in step when an entry is dropped during iteration.
                totalWeight -= current.weight;
                delegate.remove();
            }
        };
    }

    @Override
    public int size() {
        return entries.size();
    }

    public boolean addText(String text) {
        return addWeighted(text, 1);
    }

    public boolean addWeighted(String text, int weight) {
        WeightedEntry e = new WeightedEntry();
        e.weight = weight;
        e.text = text;
        totalWeight += weight;
        return entries.add(e);
    }

    public String textAt(int ix) {
        return entries.elementAt(ix).text;
    }

    public String removeAt(int ix) {
        WeightedEntry e = entries.elementAt(ix);
        totalWeight -= e.weight;
        entries.remove(ix);
        return e.text;
    }

    /**
     * Returns null on an empty list. Otherwise the picked string is removed, so repeated calls
     * draw without replacement.
     */
    public String pickRandom() {
        int ix = pickIndex();
        if (ix < 0)
            return null;
        return removeAt(ix);
    }

    /**
     * If FastRandom.nextInt(n) gives 0 to n-1, the draw walks the running sums of weights and
     * picks the first entry whose sum exceeds it. Weights 2, 1, 3 give a total of 6: draws 0–1
     * pick index 0, 2 picks index 1, and 3–5 pick index 2. Entries of weight 0 are never picked
     * while the total is positive. With a total of 0 or less but entries present, the pick is
     * uniform, and an empty list gives -1.
     */
    public final int pickIndex() {
        int total = entries.size(), ix = -1;

        if (totalWeight > 0) {
            int rn = FastRandom.nextInt(totalWeight), sw = 0;
            for (int ii = 0; ii < total; ++ii) {
                sw += entries.elementAt(ii).weight;
                if (rn < sw) {
                    ix = ii;
                    break;
                }
            }
            // Falls back to the last entry when no running sum passes the draw, which negative
            // weights can cause.
            if (ix < 0 && total > 0)
                ix = total - 1;
        } else if (total != 0) {
            ix = FastRandom.nextInt(total);
        }

        return ix;
    }

    @Override
    public void clear() {
        entries.clear();
        totalWeight = 0;
    }
}
