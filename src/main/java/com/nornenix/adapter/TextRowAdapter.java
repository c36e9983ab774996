/*
 * Shows any list as RecyclerView rows of text. Each row inflates np_listview_raw and sets its desc
 * TextView to text(item), which defaults to the item's toString. Subclasses such as
 * AepsReportAdapter override text to add lines. The adapter keeps the caller's list and reads its
 * current contents on every count and bind.
 */
package com.nornenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.R;

import java.util.List;

/** A RecyclerView adapter that shows each item's text in an np_listview_raw row. */
public class TextRowAdapter<T> extends RecyclerView.Adapter<TextRowAdapter.Holder> {
    private final Context context;
    /**
     * This is the caller's list itself, not a copy, so a change to it appears once the adapter is
     * notified.
     */
    private final List<T> items;

    public TextRowAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    protected String text(T item) {
        return item.toString();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing attachToRoot as false lets the RecyclerView attach the row itself.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.np_listview_raw, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView.findViewById(R.id.desc)).setText(text(items.get(position)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
