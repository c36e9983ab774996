package com.nornenix.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.nornenix.R;
import com.nornenix.data.AgentBankItem;

import java.util.ArrayList;

/** Bank choices of an AutoCompleteTextView, filtered by bank name. */
public class BankAdapter extends ArrayAdapter<AgentBankItem> {

    public BankAdapter(Context context, int layout, ArrayList<AgentBankItem> banks) {
        // ArrayAdapter shows and filters by toString, which is the bank name. layout must contain
        // a TextView with id desc.
        super(context, layout, R.id.desc, banks);
    }
}
