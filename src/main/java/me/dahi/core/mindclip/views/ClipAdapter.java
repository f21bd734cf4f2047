/*
 * Feeds RecyclerView rows of card_clip from a list of clip JSON strings, with one ClipViewHolder
 * per row. addData and clearData change the list and then redraw every row. When a row is
 * recycled, its holder is cleared so it keeps no old click handlers or delete spinner.
 */
package me.dahi.core.mindclip.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.dahi.core.R;

public class ClipAdapter extends RecyclerView.Adapter<ClipViewHolder> {

    private List<String> data;

    public ClipAdapter() {
        data = new ArrayList<>();
    }

    /**
     * Appends to the current list rather than replacing it; call clearData first to reload, or
     * rows will appear twice.
     */
    public void addData(List<String> notifications) {
        data.addAll(notifications);
        // notifyDataSetChanged redraws every row, which is needed because the new items go in at
        // the end in one batch.
        this.notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_clip, parent, false);
        ClipViewHolder viewHolder = new ClipViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ClipViewHolder holder, int position) {
        holder.bind(data.get(position));
    }

    @Override
    public void onViewRecycled(ClipViewHolder holder) {
        super.onViewRecycled(holder);
        // Without clear, a recycled row could keep an old delete spinner and listeners that act on
        // the wrong clip.
        holder.clear();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
