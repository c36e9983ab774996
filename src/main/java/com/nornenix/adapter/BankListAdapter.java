package com.nornenix.adapter;

import android.content.Context;

import com.nornenix.data.BankItem;

import java.util.ArrayList;

/** The agent's saved bank accounts, one row each. */
public class BankListAdapter extends TextRowAdapter<BankItem> {

    /**
     * Each row shows the account's toString, which is its bank name.
     */
    public BankListAdapter(Context context, ArrayList<BankItem> banks) {
        super(context, banks);
    }
}
