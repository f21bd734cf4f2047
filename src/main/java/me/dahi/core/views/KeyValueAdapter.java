/*
 * An ArrayAdapter whose displayed items are the values, with a parallel list or array of keys
 * matched to them by position. getItemKey returns the key at a position. When no key source was
 * given, it returns the displayed item itself.
 */
package me.dahi.core.views;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class KeyValueAdapter extends ArrayAdapter {
    /**
     * Each constructor sets at most one of keylist and keyarray; both stay null for the
     * constructors that take no keys.
     */
    private List keylist = null;
    private Object[] keyarray = null;

    public KeyValueAdapter(Context context, int resource) {
        super(context, resource);
    }

    public KeyValueAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public KeyValueAdapter(Context context, int resource, int textViewResourceId, List keyobjects, List valueobjects) {
        super(context, resource, textViewResourceId, valueobjects);
        keylist = keyobjects;
    }

    public KeyValueAdapter(Context context, int resource, int textViewResourceId, Object[] keyobjects, Object[] valueobjects) {
        super(context, resource, textViewResourceId, valueobjects);
        keyarray = keyobjects;
    }

    public KeyValueAdapter(Context context, int resource, List keyobjects, List valueobjects) {
        super(context, resource, valueobjects);
        keylist = keyobjects;
    }

    public KeyValueAdapter(Context context, int resource, Object[] keyobjects, Object[] valueobjects) {
        super(context, resource, valueobjects);
        keyarray = keyobjects;
    }

    /**
     * Checks keyarray first, then keylist. An out-of-range position returns null rather than
     * throwing: with three keys, position 5 gives null. Key and value lengths are never compared.
     */
    public Object getItemKey(int position) {
        Object o = null;
        if (keyarray != null) {
            if (position >= 0 && position < keyarray.length)
                o = keyarray[position];
        } else if(keylist != null) {
            if (position >= 0 && position < keylist.size())
                o = keylist.get(position);
        }
        else
            o = super.getItem(position);
        return o;
    }
}
