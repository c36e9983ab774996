/*
 * Puts the agent's bank accounts into an ArrayAdapter, which shows each BankItem by its toString,
 * that is, by the bank name.
 */
package com.nornenix.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.nornenix.R;
import com.nornenix.data.BankItem;

import java.util.ArrayList;

/** The agent's bank accounts in a spinner. */
public class BankSpinnerAdapter extends ArrayAdapter<BankItem> {

    public BankSpinnerAdapter(Context context, int layout, ArrayList<BankItem> banks) {
        // Each item's text goes into the desc view of the given layout, so that layout must
        // contain a view with that id.
        super(context, layout, R.id.desc, banks);
    }
}
