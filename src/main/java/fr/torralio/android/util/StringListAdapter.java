package fr.torralio.android.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * An ArrayAdapter over a growing list of items, shown as text in the given row layout.
 */
public class StringListAdapter<T> extends ArrayAdapter<T> {

    public StringListAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
    }
}
