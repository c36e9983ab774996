/*
 * Shows utility report rows with TextRowAdapter's default text, which is each UtilityReportItem's
 * toString.
 */
package com.nornenix;

import android.content.Context;

import com.nornenix.adapter.TextRowAdapter;
import com.nornenix.data.UtilityReportItem;

import java.util.ArrayList;

/** Utility transaction report rows. */
public class UtilityReportAdapter extends TextRowAdapter<UtilityReportItem> {

    /**
     * The arguments come in the reverse order of the superclass constructor.
     */
    public UtilityReportAdapter(ArrayList<UtilityReportItem> rows, Context context) {
        super(context, rows);
    }
}
