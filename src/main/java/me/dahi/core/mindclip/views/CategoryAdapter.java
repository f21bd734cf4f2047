/*
 * Feeds RecyclerView rows of row_category from a list of category JSON strings, with one
 * CategoryViewHolder per row. addData appends and clearData empties the list; both redraw every
 * row. A recycled row's holder is cleared so it keeps no old label or click action.
 */
package me.dahi.core.mindclip.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.dahi.core.R;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    private List<String> data;

    public CategoryAdapter() {
        data = new ArrayList<>();
    }

    public void addData(List<String> categories) {
        data.addAll(categories);
        this.notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false);
        return new CategoryViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        holder.bind(data.get(position));
    }

    @Override
    public void onViewRecycled(CategoryViewHolder holder) {
        super.onViewRecycled(holder);
        holder.clear();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
