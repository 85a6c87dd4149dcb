/*
 * Shows ringtone entries as single-choice rows and passes taps to an optional listener. The
 * adapter holds the caller's list itself, not a copy. Each row's check mark reflects the entry's
 * selected flag at bind time, so after changing the selection the caller must notify the adapter
 * before the marks redraw. Each row is one CheckedTextView inflated from the platform's
 * single-choice layout.
 */
package com.drariro.ds01.main;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.drariro.ds01.utils.ItemSubClickListener;

import java.util.List;

/**
 * The ringtone sheet's rows: each row's title, checked when it is the selected one.
 */
public class AdapterRingtone extends RecyclerView.Adapter<AdapterRingtone.ViewHolder> {
    private final Context context;
    private final List<AccountFragment.Ringtone> list;
    /**
     * Optional, and may be set after rows are bound, because each click reads it at the moment it
     * happens.
     */
    private ItemSubClickListener<AccountFragment.Ringtone> itemClick;

    public AdapterRingtone(Context context, List<AccountFragment.Ringtone> list) {
        this.context = context;
        this.list = list;
    }

    public void setItemClick(ItemSubClickListener<AccountFragment.Ringtone> itemClick) {
        this.itemClick = itemClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast holds because the root view of this platform layout is a CheckedTextView.
        return new ViewHolder((CheckedTextView) LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final AccountFragment.Ringtone row = list.get(position);
        holder.title.setText(row.title);
        holder.title.setChecked(row.selected);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClick != null) {
                    // getAdapterPosition gives the row's current position rather than the one it
                    // was bound at, which may be stale after inserts or removals.
                    itemClick.onItemClick(row, v.getId(), holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView title;

        ViewHolder(CheckedTextView title) {
            super(title);
            this.title = title;
        }
    }
}
