/*
 * Shows each pending TransactionRecord as one row of text and wires the row's delete button. The
 * adapter keeps the caller's own list, so the count and the rows follow whatever that list holds
 * when the RecyclerView next binds. Deleting does not touch the list here: the button stores the
 * record's id in UserSession and then calls the ListCallback, which must act on that id.
 */
package com.nortalix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allmodulelib.model.TransactionRecord;
import com.allmodulelib.model.UserSession;
import com.nortalix.R;
import com.nortalix.callback.ListCallback;

import java.util.ArrayList;

/** A row per pending transaction; its delete button marks the record and asks for a refresh. */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.Holder> {
    private final ArrayList<TransactionRecord> records;
    private final ListCallback callback;

    public TransactionAdapter(ArrayList<TransactionRecord> records, ListCallback callback) {
        this.records = records;
        this.callback = callback;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TransactionRecord record = records.get(position);
        ((TextView) holder.itemView.findViewById(R.id.tv_trndetail)).setText(record.getTransactionType() + " | "
                + record.getCustomerNumber() + " | " + record.getOperatorCode() + " | Rs. " + record.getAmount());
        // refresh takes no arguments, so the record's id is handed over through UserSession first,
        // and the order of these two calls matters.
        holder.itemView.findViewById(R.id.btn_delete).setOnClickListener(v -> {
            UserSession.setRecordId(String.valueOf(record.getId()));
            callback.refresh();
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
