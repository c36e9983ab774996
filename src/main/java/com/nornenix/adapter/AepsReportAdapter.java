package com.nornenix.adapter;

import android.content.Context;

import com.nornenix.data.AepsReportItem;

import java.util.ArrayList;

/** AEPS report rows; in "aeps" mode a row also shows the customer's Aadhaar, in "matm" mode the mobile. */
public class AepsReportAdapter extends TextRowAdapter<AepsReportItem> {
    private final String mode;

    public AepsReportAdapter(ArrayList<AepsReportItem> rows, Context context, String mode) {
        super(context, rows);
        this.mode = mode;
    }

    @Override
    protected String text(AepsReportItem item) {
        // Any mode other than "aeps", not only "matm", shows the mobile. mode must not be null.
        return item + (mode.equals("aeps") ? "\nAadhaar : " + item.aadhaarNo : "\nMobile : " + item.mobileNo);
    }
}
