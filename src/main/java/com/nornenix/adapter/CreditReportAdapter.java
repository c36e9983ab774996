/*
 * Shows credit card report rows as text through TextRowAdapter, using each CreditCardItem's
 * toString.
 */
package com.nornenix.adapter;

import android.content.Context;

import com.nornenix.data.CreditCardItem;

import java.util.ArrayList;

/** Credit card report rows. */
public class CreditReportAdapter extends TextRowAdapter<CreditCardItem> {

    public CreditReportAdapter(Context context, ArrayList<CreditCardItem> rows) {
        super(context, rows);
    }
}
