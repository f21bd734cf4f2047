/*
 * A BaseAdapter for the navigation drawer rows. On the first getView call it inflates a row for
 * every NavigationItem, sets its title and icon, and caches it. Later calls return the cached view
 * for the position.
 */
package me.dahi.core.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;
import me.dahi.core.entities.NavigationItem;

public class NavigationAdapter extends BaseAdapter {
    private List<NavigationItem> mList;
    /**
     * Sized once from the list passed to the constructor, with one row view per item.
     */
    private View [] views;
    boolean first;

    public NavigationAdapter(List<NavigationItem> list) {
        mList = list;
        views = new View[list.size()];
        first = true;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds all rows at once, whatever position is asked for. After that, convertView is
        // ignored and each position always gets the same View instance.
        if(first) {
            for(int i=0;i<mList.size();i++) {
                // Uses the shared inflater with a null parent, so the row's own root layout
                // parameters are not resolved against the ListView.
                View v = AppStaticVariables.inflater.inflate(R.layout.row_navigation, null);
                TextView RowText = (TextView) v.findViewById(R.id.text_row);
                ImageView RowImage = (ImageView) v.findViewById(R.id.image_row);
                NavigationItem item = mList.get(i);
                RowText.setText(item.title);
                RowImage.setImageResource(item.resId);
                views[i] = v;
            }
            first = false;
        }
        return views[position];
    }
}
